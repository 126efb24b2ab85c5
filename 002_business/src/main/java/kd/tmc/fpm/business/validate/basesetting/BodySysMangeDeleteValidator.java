/*
 * Checks each body system in a delete batch: the system must be disabled, and no fpm_report record
 * may reference it. The references for the whole batch are fetched in one query up front, and each
 * entity is then checked against the resulting id set.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 体系管理删除校验器
 * <p>删除操作会一并删除引用体系的模板、编报准备、维度、成员、成员映射、明细计划字段和匹配规则，
 * 但不删除资金计划编制单据，故：</p>
 * <p>1. 只能删除禁用的体系；</p>
 * <p>2. 已生成资金计划编制单据的体系不能删除。</p>
 */
public class BodySysMangeDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // name and enable are loaded because validate reads them for every entity.
        List<String> selector = super.getSelector();
        selector.add("name");
        selector.add("enable");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        List<Object> idList = Stream.of(extendedDataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        // 一次查出本批体系中已有编制单据的体系
        DynamicObjectCollection reportColl = QueryServiceHelper.query("fpm_report", "id,bodysys.id",
                new QFilter[]{new QFilter("bodysys.id", "in", idList)});
        // Several reports for one system collapse to a single id in the set.
        Set<Long> usedModelIds = reportColl.stream().map(e -> e.getLong("bodysys.id")).collect(Collectors.toSet());

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject model = extendedDataEntity.getDataEntity();
            // An enabled system gets only this error; continue skips the usage check, so a system
            // that is both enabled and used reports just one message.
            if (model.getBoolean("enable")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("体系“%s”为启用状态，只能删除禁用的体系。", "BodySysMangeDeleteValidator_0",
                        "tmc-fpm-business", model.getString("name")));
                continue;
            }
            // The id is compared as a Long with the bodysys.id values collected above.
            if (usedModelIds.contains(model.getLong("id"))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("体系“%s”已生成资金计划编制单据，不允许删除。", "BodySysMangeDeleteValidator_1",
                        "tmc-fpm-business", model.getString("name")));
            }
        }
    }
}
