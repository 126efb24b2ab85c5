/*
 * Checks an enable request on report templates. A record that is not yet enabled fails if any
 * sub-template linked in its subject entry is disabled. A main template is also passed to
 * TemplateInfoHelper.uniqueValidator together with the enabled main templates of the same model,
 * which are loaded in one batch and grouped by model id. A conflict reports the name of the
 * clashing template.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;

import org.apache.commons.lang3.tuple.Pair;

public class TemplateInfoEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the fields read here and by the uniqueness helper. The subject entry and its
        // sub-template are needed for the disabled-sub-template check.
        List<String> selector = super.getSelector();
        selector.add("ismaintable");
        selector.add("model");
        selector.add("user");
        selector.add("reporttype");
        selector.add("subjectmember");
        selector.add("currencymember");
        selector.add("subject");
        selector.add("subjecttentry");
        selector.add("subjecttentry.subtemplate");
        selector.add("dimsettingentry.dim");
        selector.add("dimsettingentry.plantemplatemember");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 主表模板所属体系ID
        List<Object> modelIdList =  Stream.of(extendedDataEntities)
                .filter(e -> Boolean.TRUE.equals(e.getDataEntity().get("ismaintable")))
                .map(e -> e.getDataEntity().getDynamicObject("model").getPkValue())
                .collect(Collectors.toList());
        // Only ids are queried here. The full objects are loaded next, so the uniqueness helper
        // compares complete templates, including ones outside this batch.
        DynamicObjectCollection templateColl = QueryServiceHelper.query("fpm_template",
                "id", new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("model.id", "in", modelIdList),
                new QFilter("ismaintable", "=", "1") // 主模板
                });
        // Enabled main templates by model id. Main templates that pass below are added, so the
        // records of one batch are also checked against each other.
        Map<Object, List<DynamicObject>> modelTemplateMap = new HashMap<>();
        if (templateColl.size()>0){
            List<Object> templateIdList = templateColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            DynamicObject[] templateArr = TmcDataServiceHelper.load(templateIdList.toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_template"));
            // HashMap and ArrayList suppliers keep the grouped lists mutable, because records that
            // pass are appended to them later.
            modelTemplateMap = Stream.of(templateArr).collect(Collectors.groupingBy(template -> template.get("model.id"),
                    HashMap::new, Collectors.toCollection(ArrayList::new)));
        }
        // 逐个验证
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // A false flag means the record is being enabled by this operation.
            if(!dataEntity.getBoolean("enable")){
                //主表已启用不需要验证
                DynamicObjectCollection subjectEntry = dataEntity.getDynamicObjectCollection("subjecttentry");
                // Rows without a sub-template are skipped. subtemplate.enable is read from the
                // referenced object, so each linked template that is disabled is collected.
                List<DynamicObject> unEnableSubTemplate = subjectEntry.stream()
                        .filter(item -> item.getDynamicObject("subtemplate") != null && !item.getBoolean("subtemplate.enable"))
                        .map(item -> item.getDynamicObject("subtemplate"))
                        .collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(unEnableSubTemplate)){
                    List<String> name = unEnableSubTemplate.stream().map(item -> item.getString("name")).collect(Collectors.toList());
                    // The same joined names fill both placeholders; for example, disabled
                    // sub-templates S1 and S2 give "S1,S2" in both places.
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前模板关联的子表模板%s已禁用，请先启用关联的子表模板%s",
                            "TemplateInfoEnableValidate_0","tmc-fpm-business",String.join(",",name),String.join(",",name)));
                }
                if (Boolean.TRUE.equals(extendedDataEntity.getValue("ismaintable"))) {
                    // 若为主表才进行验证
                    Object modelId = dataEntity.get("model.id");
                    // Empty when this record's model has no enabled main template yet.
                    List<DynamicObject> currModelTemplate = modelTemplateMap.computeIfAbsent(modelId, key -> new ArrayList<>());
                    // The left side is true when the template is unique; when it is false, the
                    // right side holds the conflicting template.
                    Pair<Boolean, DynamicObject> booleanDynamicObjectPair =
                            TemplateInfoHelper.uniqueValidator(dataEntity, currModelTemplate);
                    if (!booleanDynamicObjectPair.getLeft()) {
                        DynamicObject right = booleanDynamicObjectPair.getRight();
                        this.addErrorMessage(extendedDataEntity
                                , ResManager.loadKDString("当前模板与%s模板的唯一性校验冲突，即同一个编报组织在同一个编报类型下可用状态下的主表模板“科目+币别”不唯一",
                                        "TemplateInfoEnableValidate_1",
                                        "tmc-fpm-business",
                                        right.get("name")));
                    } else if (CollectionUtils.isEmpty(unEnableSubTemplate)) {
                        // A template with a disabled sub-template is not added, so only records
                        // that got no error here can clash with later records of the batch.
                        currModelTemplate.add(dataEntity);
                    }
                }
            }
        }
    }



}
