/*
 * Reads report templates from "fpm_template", saves them there, and copies them into
 * "fpm_template_bak". Loading always runs through TmcDataServiceHelper and then
 * TemplatePOConverter.convertToTemplate, and saving fills a persisted object through
 * TemplatePOConverter.convertIntoTemplatePO. Backup saves in two batches, sub templates first,
 * because main templates refer to sub templates through their account settings. Those references
 * must point at the new backup ids, which only exist after the first pass. The methods share no
 * state.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;

/**
 * @Description 报表模板仓储相关接口
 */
public class TemplateRepository implements ITemplateRepository {


    /**
     * 加载独立报表模板
     *
     * @param templateId
     * @return
     */
    @Override
    public ReportTemplate loadTemplate(long templateId) {
        DynamicObject template = TmcDataServiceHelper.loadSingle(templateId, EntityMetadataCache.getDataEntityType("fpm_template"));
        return TemplatePOConverter.convertToTemplate(template);
    }

    @Override
    public List<ReportTemplate> backupTemplateList(List<Long> templateIdList) {
        // The loaded domain objects are changed in place below: their id, copy id and child
        // template ids are overwritten before conversion.
        List<ReportTemplate> reportTemplates = loadTemplate(templateIdList);
        //暂未处理
        List<ReportTemplate> unBakTemplates = new ArrayList<>(10);
        //<子模板原id,子模板备份id>
        Map<Long, Long> subTemplateIdMap = new HashMap<>();
        List<DynamicObject> needSaveDataList = new ArrayList<>(reportTemplates.size());
        //首先备份子模板表 子模板不会有关联的子模板
        for (ReportTemplate reportTemplate : reportTemplates) {
            // Only sub templates are copied in this first pass; main templates are set aside until
            // every sub template has a backup id.
            if (!reportTemplate.isMainTable()) {
                DynamicObject templateDO = TmcDataServiceHelper.newDynamicObject("fpm_template_bak");
                long id = DB.genLongId("fpm_template_bak");
                // Records the original-to-backup id pair, e.g. sub template 100 copied under new
                // id 900 stores 100→900. A main template's setting that points at 100 is then
                // redirected to 900.
                subTemplateIdMap.put(reportTemplate.getId(), id);
                // The copy id must take the source id before setId replaces it with the generated
                // backup id; swapping these two calls would lose the source id.
                reportTemplate.setCopyId(reportTemplate.getId());
                reportTemplate.setId(id);
                TemplatePOConverter.convertIntoTemplatePO(templateDO, reportTemplate);
                needSaveDataList.add(templateDO);
                continue;
            }
            unBakTemplates.add(reportTemplate);
        }
        // Saves the first batch, so the sub template backups are stored before any main template
        // that refers to them.
        DynamicObject[] bakDataArr = SaveServiceHelper.save(needSaveDataList.toArray(new DynamicObject[0]));
        List<DynamicObject> resultList = new ArrayList(Arrays.asList(bakDataArr));
        //备份主模板表 首先先替换主表关联子表id 再进行对象保存
        needSaveDataList = new ArrayList(unBakTemplates.size());
        for (ReportTemplate reportTemplate : unBakTemplates) {
            List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();
            for (TemplateAccountSetting accountSetting : accountSettings) {
                Long childTemplateId = accountSetting.getChildTemplateId();
                // A child id missing from the map becomes null, because Map.get returns null. This
                // covers a setting without a child and a sub template that was not in the input
                // list.
                accountSetting.setChildTemplateId(subTemplateIdMap.get(childTemplateId));
            }
            DynamicObject templateDO = TmcDataServiceHelper.newDynamicObject("fpm_template_bak");
            long id = DB.genLongId("fpm_template_bak");
            reportTemplate.setCopyId(reportTemplate.getId());
            reportTemplate.setId(id);
            TemplatePOConverter.convertIntoTemplatePO(templateDO, reportTemplate);
            needSaveDataList.add(templateDO);
        }
        // Saves the second batch, the main template backups, whose child references now use backup
        // ids.
        DynamicObject[] bakMainDataArr = SaveServiceHelper.save(needSaveDataList.toArray(new DynamicObject[0]));
        resultList.addAll(new ArrayList<>(Arrays.asList(bakMainDataArr)));
        // Collects the primary keys of both batches so the backups can be reloaded from storage as
        // one set.
        List<Object> idList = resultList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Reloads from "fpm_template_bak" rather than returning the in-memory objects, so the
        // result reflects what was actually stored.
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template_bak"));
        List<ReportTemplate> result = new ArrayList<>(resultList.size());
        for (DynamicObject bakData : dbDataArr) {
            ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(bakData);
            result.add(reportTemplate);
        }
        return result;
    }

    @Override
    public ReportTemplate saveTemplate(ReportTemplate template) {
        long templateId = template.getId();
        // The existence check decides between updating the stored record and creating a new one.
        boolean templateExists = TmcDataServiceHelper.exists("fpm_template", new QFilter[]{new QFilter("id", "=", templateId)});
        DynamicObject templatePO;
        if (templateExists) {
            templatePO = TmcDataServiceHelper.loadSingle(templateId, "fpm_template");
        } else {
            templatePO = TmcDataServiceHelper.newDynamicObject("fpm_template");
        }
        TemplatePOConverter.convertIntoTemplatePO(templatePO, template);
        OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", "fpm_template", new DynamicObject[]{templatePO}, OperateOption.create());
        // Takes the id reported by the save operation and then reloads, so the returned model
        // matches the stored record.
        templateId = (Long) saveResult.getSuccessPkIds().get(0);
        templatePO = TmcDataServiceHelper.loadSingle(templateId, "fpm_template");
        return TemplatePOConverter.convertToTemplate(templatePO);
    }

    /**
     * 根据报表类型加载报表
     *
     * @param systemId     系统id
     * @param periodTypeId 报表类型id
     * @return
     */
    @Override
    public List<ReportTemplate> loadTemplateByPeriodType(long systemId, long periodTypeId) {
        List<ReportTemplate> result = new ArrayList<>(10);
        // Selects only template ids. A template matches if it is in the given system and the
        // period type appears either in the multi-value "reporttype" field or in any
        // "reporttypeentry" row. The two type conditions are ORed, and that result is ANDed with
        // the system filter.
        DynamicObjectCollection templateColl = QueryServiceHelper.query("fpm_template", "id",
                new QFilter[]{
                        new QFilter("model", "=", systemId),
                        new QFilter(String.join(".", "reporttype", "fbasedataid", "id"), "in", periodTypeId).or(
                                new QFilter(String.join(".", "reporttypeentry", "e_reporttype", "id"), "in", periodTypeId)
                        )
                });
        List<Object> pkList = templateColl.stream().map(item -> item.get("id")).collect(Collectors.toList());
        // A second load brings in the full template objects for the matched ids.
        DynamicObject[] templateArr = TmcDataServiceHelper.load(pkList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
        for (DynamicObject templateObj : templateArr) {
            result.add(TemplatePOConverter.convertToTemplate(templateObj));
        }
        return result;
    }

    /**
     * 根据报表id集合 加载报表模板
     *
     * @param templateIdList 模板id集合
     * @return 模板
     */
    @Override
    public List<ReportTemplate> loadTemplate(List<Long> templateIdList) {
        List<ReportTemplate> result = new ArrayList<>(templateIdList.size());
        DynamicObject[] templateArr = TmcDataServiceHelper.load(templateIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_template"));
        // With no matching records the array is empty, and an empty list is returned.
        if (templateArr.length > 0) {
            for (DynamicObject template : templateArr) {
                result.add(TemplatePOConverter.convertToTemplate(template));
            }
        }
        return result;
    }

}
