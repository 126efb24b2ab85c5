/*
 * Checks a release request on report templates. Each selected template is reloaded from the
 * database along with every sub-template its subject entry links. Both are converted to
 * ReportTemplate objects and passed to TemplateService.checkTemplate with the fund plan system of
 * the record's model and the "releaseop" operation. Messages from a failed check are joined into
 * one error, and an already released template gets a further error.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.impl.TemplateService;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;

/**
 * 模板发布校验
 */
public class TemplateReleaseValidator extends AbstractTmcBizOppValidator {

    /**
     * Both are created once per validator instance and shared by every record in a batch.
     */
    private TemplateService service = new TemplateService();
    private DimensionRepository repository = new DimensionRepository();

    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("releasestatus");
        selectors.add("model");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        List<Long> idList = Arrays.stream(extendedDataEntities)
                .map(item -> item.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // Records are re-read by id so the check sees the stored subject entry and status, not
        // only the selector fields.
        Map<Object, DynamicObject> dbDataMap = Arrays.stream(TmcDataServiceHelper.load(idList.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_template")))
                .collect(Collectors.toMap(item -> item.get("id"), Function.identity()));
        // The fund plan system is taken from each record's own model and cached by model id.
        Map<Long, FundPlanSystem> systemMap = new HashMap<>();

        // 准备子表模板数据
        List<Object> subTemplateIdS = dbDataMap.values().stream()
                .map(item -> item.getDynamicObjectCollection("subjecttentry")).flatMap(Collection::stream) // 子表分录
                .map(o -> o.get("subtemplate.id")).filter(o -> o != null && !o.equals(0L)) // 子表模板
                .collect(Collectors.toList());
        // All sub-templates of every selected template are loaded in one call; entry rows with a
        // null or 0 sub-template id are dropped before it.
        Map<Object, DynamicObject> subTplDataMap = Arrays.stream(TmcDataServiceHelper.load(subTemplateIdS.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_template")))
                .collect(Collectors.toMap(item -> item.get("id"), Function.identity()));

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject template = dataEntity.getDataEntity();
            // From here on, template is the database copy, so the releasestatus read below is the
            // stored value.
            template = dbDataMap.get(template.getLong("id"));
            DynamicObjectCollection subjectSetEntry = template.getDynamicObjectCollection("subjecttentry");
            List<Long> subTplIdList = subjectSetEntry.stream()
                    .map(item -> item.getLong("subtemplate.id")) // 关联子表
                    .filter(o -> o != null && !o.equals(0L)).collect(Collectors.toList());
            List<ReportTemplate> subTplList = new ArrayList<>(subTplIdList.size());
            // Sub-templates keep their entry-row order, and one linked in several rows is
            // converted once per row.
            for (Long subTplId : subTplIdList) {
                DynamicObject subTpl = subTplDataMap.get(subTplId);
                subTplList.add(TemplatePOConverter.convertToTemplate(subTpl));
            }
            ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(template);
            // The model id is read from the submitted record, not from the database copy.
            long systemId = dataEntity.getDataEntity().getLong("model.id");
            FundPlanSystem system = systemMap.computeIfAbsent(systemId, id -> repository.loadSystem(id));
            FpmOperateResult fpmOperateResult = service.checkTemplate(system, reportTemplate, subTplList, "releaseop");
            if(!fpmOperateResult.isSuccess()) {
                // All messages from the check are joined with semicolons into one error, e.g.
                // "A;B".
                this.addErrorMessage(dataEntity, String.join(";", fpmOperateResult.getMessageList()));
            }
            // This check runs after checkTemplate, so an already released template can get both
            // the check's error and this one.
            Boolean isRelease = template.getBoolean("releasestatus");
            if(isRelease){
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "已发布的模板不能再发布。", "TemplateReleaseValidator_1", "tmc_fpm_business", new Object[0]));
            }
        }

    }
}
