/*
 * Checks each body system before save in three independent steps: the required org, currency and
 * rate table, the report type entry rows, and a unique number against fpm_bodysysmanage. Every
 * failed step adds its own message and the loop carries on, so one entity can collect several
 * errors. Only the number check queries the database, once per entity.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 体系管理保存校验器
 * <p>1. 组织、币种、汇率表必填：新增体系时按组织、币种生成默认维度成员，加载体系时也要读这三项；</p>
 * <p>2. 编报类型分录每行须选编报类型，且同一编报类型只能出现一次（期间成员按编报类型归属体系）；</p>
 * <p>3. 体系编码唯一。</p>
 */
public class BodySysMangeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("number");
        selector.add("org");
        selector.add("currency");
        selector.add("ratetype");
        // The entry's report type field is loaded so that the row loop can read it.
        selector.add("applyrereportentry.rerporttype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject model = extendedDataEntity.getDataEntity();
            // 默认维度成员取组织、币种的编码和名称，体系转换时读组织、币种和汇率表
            List<String> emptyFields = new ArrayList<>(3);
            // Missing fields are gathered first so that one message lists them all; with org and
            // rate table both missing, the two labels appear joined by 、.
            if (model.getDynamicObject("org") == null) {
                emptyFields.add(ResManager.loadKDString("组织", "BodySysMangeSaveValidator_0", "tmc-fpm-business"));
            }
            if (model.getDynamicObject("currency") == null) {
                emptyFields.add(ResManager.loadKDString("币种", "BodySysMangeSaveValidator_1", "tmc-fpm-business"));
            }
            if (model.getDynamicObject("ratetype") == null) {
                emptyFields.add(ResManager.loadKDString("汇率表", "BodySysMangeSaveValidator_2", "tmc-fpm-business"));
            }
            if (!emptyFields.isEmpty()) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败，请填写%s。", "BodySysMangeSaveValidator_3",
                        "tmc-fpm-business", String.join("、", emptyFields)));
            }

            // 编报类型分录：每行须有编报类型，且不能重复
            DynamicObjectCollection reportTypeEntry = model.getDynamicObjectCollection("applyrereportentry");
            // The set holds report type primary keys already seen in this entity's entry.
            Set<Object> reportTypeIds = new HashSet<>(reportTypeEntry.size());
            for (DynamicObject row : reportTypeEntry) {
                DynamicObject reportType = row.getDynamicObject("rerporttype");
                // An empty row is reported with its seq and skipped, so no null enters the
                // duplicate set.
                if (reportType == null) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败，编报类型分录第%s行未选择编报类型。", "BodySysMangeSaveValidator_4",
                            "tmc-fpm-business", row.getInt("seq")));
                    continue;
                }
                // add returns false on a repeat, so a type that appears three times yields two
                // messages.
                if (!reportTypeIds.add(reportType.getPkValue())) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败，编报类型“%s”在编报类型分录中重复。", "BodySysMangeSaveValidator_5",
                            "tmc-fpm-business", reportType.getString("name")));
                }
            }

            // 体系编码唯一，排除自身
            String number = model.getString("number");
            // A null or empty number skips the uniqueness check entirely.
            if (number != null && !number.isEmpty()) {
                QFilter filter = new QFilter("number", "=", number);
                // With a primary key, the entity's own stored record is excluded, so re-saving an
                // unchanged number passes; without one, any record with that number counts as a
                // clash.
                if (model.getPkValue() != null) {
                    filter.and(new QFilter("id", "!=", model.getPkValue()));
                }
                if (QueryServiceHelper.exists("fpm_bodysysmanage", new QFilter[]{filter})) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败，体系编码“%s”已存在。", "BodySysMangeSaveValidator_6",
                            "tmc-fpm-business", number));
                }
            }
        }
    }
}
