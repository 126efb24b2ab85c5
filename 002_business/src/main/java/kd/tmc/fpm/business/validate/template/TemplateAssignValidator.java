/*
 * Blocks organisation assignment of a template that has no applicable report type, or that has
 * unreleased templates: itself or any sub-template linked through its subject entries. Each entity
 * is checked on its own and gets at most one message.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class TemplateAssignValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds the report-type, subject-entry, release-status and sub-template fields to those loaded
     * for the entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("reporttype");
        selector.add("subjecttentry");
        selector.add("releasestatus");
        selector.add("subtemplate");
        selector.add("reporttypeentry");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject template = extendedDataEntity.getDataEntity();
            //模板的适用编报类型
            DynamicObjectCollection reportTypes = template.getDynamicObjectCollection("reporttype");
            DynamicObjectCollection reportTypeEntry = template.getDynamicObjectCollection("reporttypeentry");
            // Either collection being non-empty is enough to go on to the release check.
            if (!CollectionUtils.isEmpty(reportTypes) || !CollectionUtils.isEmpty(reportTypeEntry)) {
                // A set gathers the names of unreleased templates, so a sub-template linked from
                // several entries, or one sharing the main template's name, is listed once.
                Set<String> sj = new HashSet<>(16);
                //模板的发布状态
                boolean releaseStatus = template.getBoolean("releasestatus");
                if (!releaseStatus) {
                    sj.add(template.getString("name"));
                }
                //模板科目引用设置关联的子表
                DynamicObjectCollection subjecttEntrys = template.getDynamicObjectCollection("subjecttentry");
                for (DynamicObject entry : subjecttEntrys) {
                    DynamicObject subTemplate = entry.getDynamicObject("subtemplate");
                    // Entries without a sub-template are skipped.
                    if (null == subTemplate) {
                        continue;
                    }
                    boolean subStatus = subTemplate.getBoolean("releasestatus");
                    if (!subStatus) {
                        sj.add(subTemplate.getString("name"));
                    }
                }

                // All unreleased names are joined with commas into one message; for example, an
                // unreleased main template with one unreleased sub-template gives both names.
                if (sj.size() > 0) {
                    //存在未发布状态的模板不允许分配
                    addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("模板及其关联子表模板存在未发布状态的模板“%s”，暂不支持分配，请确认所有关联模板均发布后再分配",
                                    "TemplateAssignValidator_1",
                                    "tmc-fpm-business", String.join(",", sj)));
                }
            } else {
                //模板没有设置适用编报类型不允许分配
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("模板适用编报类型为空，暂无法进行组织分配操作", "TemplateAssignValidator_0", "tmc-fpm-business"));
            }
        }
    }
}
