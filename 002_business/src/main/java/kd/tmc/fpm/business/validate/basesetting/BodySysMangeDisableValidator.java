/*
 * Checks each body system in a disable batch: the system must currently be enabled, and no enabled
 * template (fpm_template) or enabled report preparation (fpm_reportpreparation) may still point to
 * it. Two queries cover the whole batch, and their results are grouped into maps from system id to
 * template names and to preparation numbers. The per-entity loop then only does map lookups.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.Map;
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
 * 体系管理停用校验器
 * <p>1. 已停用的体系不能再停用；</p>
 * <p>2. 体系下还有启用的模板或启用的编报准备时不能停用，须先停用它们（与编报类型的停用校验同理）。</p>
 */
public class BodySysMangeDisableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("name");
        selector.add("enable");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // One id list feeds both queries below, and each query fetches only rows whose enable
        // equals "1", so disabled templates and preparations never block.
        List<Object> idList = Stream.of(extendedDataEntities).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
        // 一次查出本批体系下启用的模板和编报准备，按体系分组
        DynamicObjectCollection templateColl = QueryServiceHelper.query("fpm_template", "id,name,model.id",
                new QFilter[]{new QFilter("model.id", "in", idList), new QFilter("enable", "=", "1")});
        // For example, two enabled templates A and B under system 10 give the entry 10 -> [A, B].
        Map<Long, List<String>> templateNameMap = templateColl.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("model.id"), Collectors.mapping(e -> e.getString("name"), Collectors.toList())));
        DynamicObjectCollection preparationColl = QueryServiceHelper.query("fpm_reportpreparation", "id,number,bodysysmanage.id",
                new QFilter[]{new QFilter("bodysysmanage.id", "in", idList), new QFilter("enable", "=", "1")});
        Map<Long, List<String>> preparationNumberMap = preparationColl.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("bodysysmanage.id"), Collectors.mapping(e -> e.getString("number"), Collectors.toList())));

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject model = extendedDataEntity.getDataEntity();
            // An already disabled system gets one error and skips both lookups.
            if (!model.getBoolean("enable")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("体系“%s”已是禁用状态，无需再禁用。", "BodySysMangeDisableValidator_0",
                        "tmc-fpm-business", model.getString("name")));
                continue;
            }
            Long modelId = model.getLong("id");
            List<String> templateNames = templateNameMap.get(modelId);
            // groupingBy creates no empty lists, so a non-null entry means at least one enabled
            // template remains.
            if (templateNames != null) {
                // Names are joined with commas, as in A,B, so one message lists every blocking
                // template.
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("禁用失败，请先禁用体系“%s”下启用的模板【%s】后再操作。", "BodySysMangeDisableValidator_1",
                        "tmc-fpm-business", model.getString("name"), String.join(",", templateNames)));
            }
            List<String> preparationNumbers = preparationNumberMap.get(modelId);
            // This check runs even when the template check has already failed, so one system can
            // receive both messages.
            if (preparationNumbers != null) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("禁用失败，请先禁用体系“%s”下启用的编报准备【%s】后再操作。", "BodySysMangeDisableValidator_2",
                        "tmc-fpm-business", model.getString("name"), String.join(",", preparationNumbers)));
            }
        }
    }
}
