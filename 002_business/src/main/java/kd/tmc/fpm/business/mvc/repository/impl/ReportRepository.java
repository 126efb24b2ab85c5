/*
 * Reads and writes fpm_report records and converts them to and from the Report domain model,
 * resolving each report's template from its fpm_template_bak snapshot. Batch loaders collect the
 * linked template and body-system ids first, load each set in one query, and join them back to
 * each report through id-keyed maps. Saves and workflow steps (submit, audit, unaudit, unsubmit)
 * go through named platform operations, with the workflow steps tagged as service calls.
 * Parent/child lookups pair reports that share organisation and period and whose template and
 * parent-template fields point at each other.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.property.ReportProp;

/**
 * Stateless repository; every method queries or saves through the platform helpers, so instances
 * hold nothing between calls.
 */
public class ReportRepository implements IReportRepository {

    /**
     * 按组织、模板、期间（及上级模板）分批查询报表是否已生成
     */
    @Override
    public Map<ReportUniqueCondition, Boolean> loadReportGenInfo(List<ReportUniqueCondition> conditionList) {
        // Insertion-ordered, so the answer lists conditions in the order the caller passed them.
        Map<ReportUniqueCondition, Boolean> result = new LinkedHashMap<>();
        int size = conditionList.size();
        int startIndex = 0;
        //每批最多800个条件
        int endIndex = size > 800 ? 800 : size;
        // Collects the hits from all batches; matching against the conditions waits until the last
        // batch is loaded.
        List<DynamicObject> findBdDataList = new ArrayList<>(size);
        while (true) {
            // An always-false seed, so OR-ing the per-condition filters onto it matches only those
            // conditions; an empty batch therefore loads nothing instead of every report.
            QFilter mainQFilter = new QFilter("1", "!=", 1);
            conditionList.subList(startIndex, endIndex).stream().forEach(item -> {
                QFilter qFilter = new QFilter("reportorg.id", "=", item.getReportOrgId());
                qFilter.and("template.id", "=", item.getTemplateId());
                qFilter.and("reportperiod.id", "=", item.getReportPeriodId());
                // Without a parent template id the filter ignores the parent template column, but
                // the key built below still tells rows with and without one apart.
                if (item.getParentTemplateId() != null) {
                    qFilter.and("parenttemplate.id", "=", item.getParentTemplateId());
                }
                mainQFilter.or(qFilter);
            });
            // Loads only the id and the four fields needed to rebuild the matching key.
            DynamicObject[] findBdDataArr = TmcDataServiceHelper.load("fpm_report",
                    String.join(",", "id", "reportorg","template","reportperiod","parenttemplate"),
                    new QFilter[] {mainQFilter});
            findBdDataList.addAll(Arrays.asList(findBdDataArr));
            // The loop ends only once a batch reaches the end of the list. For example, 1000
            // conditions give the batches [0,800) and [800,1000), and 0 conditions give one empty
            // batch followed by an all-false (empty) result.
            if (endIndex == size) {
                // Key is org#template#period, plus #parentTemplate when the row has one. Only
                // presence matters, so duplicate rows under one key are harmless.
                Map<String, List<DynamicObject>> groupDataMap = findBdDataList.stream().collect(Collectors.groupingBy(item -> {
                    String key1 = String.join("#", item.getString("reportorg.id"), item.getString("template.id"),item.getString("reportperiod.id"));
                    if(item.get("parenttemplate")!=null){
                        key1 = String.join("#", key1, item.getString("parenttemplate.id"));
                    }
                    return key1;
                }));
                // A condition counts as generated only when its key, built the same way, exactly
                // equals a row's key. A condition with no parent template therefore does not match
                // a row that has one, and the reverse also holds.
                for (ReportUniqueCondition reportUniqueCondition : conditionList) {
                    String key = String.join("#", reportUniqueCondition.getReportOrgId().toString(), reportUniqueCondition.getTemplateId().toString(), reportUniqueCondition.getReportPeriodId().toString());
                    if(reportUniqueCondition.getParentTemplateId()!=null){
                        key = String.join("#", key, reportUniqueCondition.getParentTemplateId().toString());
                    }
                    result.put(reportUniqueCondition, groupDataMap.get(key) != null);
                }
                return result;
            }
            // Next window starts where the last one ended and is capped at size. With 1000
            // conditions, endIndex goes 800 → 1600 → 1000.
            startIndex = endIndex;
            endIndex = endIndex + 800;
            endIndex = size > endIndex ? endIndex : size;
        }
    }

    @Override
    public ReportPrepare loadReportPrepare(Long prepareId) {
        // Loads the full preparation record by primary key, then hands it to the converter.
        DynamicObject reportPrepare = TmcDataServiceHelper.loadSingle(prepareId, EntityMetadataCache.getDataEntityType("fpm_reportpreparation"));
        return ReportPoConverter.convertToReportPrepare(reportPrepare);
    }

    @Override
    public Report loadReport(long reportId) {
        StopWatchWithSummary createStarted = StopWatchWithSummary.createStarted("加载报表DynamicObject");
        // Only the bill-head properties are read; the template comes from the backup snapshot
        // linked in templatebak, not from the live template.
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle("fpm_report", String.join(",", ReportProp.getBillHeadProp()), new QFilter[]{new QFilter("id", "=", reportId)});
        DynamicObject templatebak = TmcDataServiceHelper.loadSingle(reportDy.getLong("templatebak.id"), EntityMetadataCache.getDataEntityType("fpm_template_bak"));
        ReportTemplate template = TemplatePOConverter.convertToTemplate(templatebak);
        Report report = ReportPoConverter.convertToReport(reportDy, template);
        return report;
    }

    @Override
    public List<Report> loadReport(Set<Long> reportIdS) {
        // Output follows the order the store returns, not the iteration order of the id set. Ids
        // with no stored report are absent.
        List<Report> result = new ArrayList<>(reportIdS.size());
        // 报表dy
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_report", String.join(",", ReportProp.getBillHeadProp()), new QFilter[]{new QFilter("id", "in", reportIdS)});
        // 模板业务id
        List<Long> templateIdList = Arrays.stream(load).map(item -> item.getLong("templatebak.id")).collect(Collectors.toList());
        // One query for all template snapshots; several reports may share one.
        DynamicObject[] templateArr = TmcDataServiceHelper.load(templateIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_template_bak"));
        // Duplicate ids keep the first object, so reports sharing a snapshot reuse one loaded
        // template record.
        Map<Long, DynamicObject> templateMap = Arrays.stream(templateArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));
        // Each report converts its own template from the shared record.
        for (DynamicObject reportDy : load) {
            DynamicObject templateBak = templateMap.get(reportDy.getLong("templatebak.id"));
            ReportTemplate template = TemplatePOConverter.convertToTemplate(templateBak);
            Report report = ReportPoConverter.convertToReport(reportDy, template);
            result.add(report);
        }
        return result;
    }

    @Override
    public List<Report> loadSimpleReport(Set<Long> reportIdS, ReportNeedPropDTO needProp) {
        List<Report> result = new ArrayList<>(reportIdS.size());
        // 报表dy
        DynamicObject[] load = TmcDataServiceHelper.load(reportIdS.toArray(), EntityMetadataCache.getDataEntityType("fpm_report"));
        List<Long> templateIdList = Arrays.stream(load).map(item -> item.getLong(String.join(".", "templatebak", "id"))).collect(Collectors.toList());
        DynamicObject[] templateArr = TmcDataServiceHelper.load(templateIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_template_bak"));
        Map<Long, DynamicObject> templateMap = Arrays.stream(templateArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));
        // Body-system ids are collected so all body systems load in one query.
        List<Object> bodySysIdList = Arrays.stream(load).map(item -> item.getDynamicObject("bodysys").getPkValue()).collect(Collectors.toList());
        DynamicObject[] bodySysArr = TmcDataServiceHelper.load(bodySysIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
        Map<Long, DynamicObject> bodySysMap = Arrays.stream(bodySysArr).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (k1, k2) -> k1));
        for (DynamicObject reportDy : load) {
            // Replaces the shallow bodysys reference with the fully loaded record before
            // conversion, so the converter sees all of its fields.
            DynamicObject bodySys = bodySysMap.get(reportDy.getDynamicObject("bodysys").getLong("id"));
            //报表上需要填充组织体系
            reportDy.set("bodysys", bodySys);
            DynamicObject templateBak = templateMap.get(reportDy.getDynamicObject("templatebak").getLong("id"));
            ReportTemplate template = TemplatePOConverter.convertToTemplate(templateBak);
            // needProp is passed through to convertToSimpleReport to choose which report parts are
            // filled.
            Report report = ReportPoConverter.convertToSimpleReport(reportDy, template, needProp);
            //存在上级模板时，设置上级模板及其金额单位
            if (reportDy.get("parenttemplate") != null) {
                report.setParentTemplateId(reportDy.getLong("parenttemplate.id"));
                // The parent template's amount unit overrides the unit on the template converted
                // for this report.
                template.setAmountUnit(AmountUnit.getByNumber(reportDy.getString("parenttemplate.amountunit")));
            }
            result.add(report);
        }
        return result;
    }

    @Override
    public Report saveReport(Report report) {
        StopWatchWithSummary createUnstarted = StopWatchWithSummary.createUnstarted();
        long reportId = report.getId();
        // Decides between editing the stored record and creating a new one, so a new id inserts
        // and an existing id updates through the same save operation.
        boolean reportExists = TmcDataServiceHelper.exists("fpm_report", new QFilter[]{new QFilter("id", "=", reportId)});
        DynamicObject reportPO;
        if (reportExists) {
            reportPO = TmcDataServiceHelper.loadSingle(reportId, "fpm_report");
        } else {
            reportPO = TmcDataServiceHelper.newDynamicObject("fpm_report");
        }
        // Copies the domain model onto the loaded or new entity, so fields the converter does not
        // write keep their stored values.
        ReportPoConverter.convertToReportPo(report, reportPO);
        TmcOperateServiceHelper.execOperate("save", "fpm_report", new DynamicObject[]{reportPO}, OperateOption.create());
        // Returns the caller's object.
        return report;
    }

    @Override
    public void updateReport(List<Report> reportList) {
        List<Long> idList = reportList.stream().map(Report::getId).collect(Collectors.toList());
        // Ids missing from the store are not loaded, so their reports are skipped silently.
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
        for (DynamicObject dbData : dbDataArr) {
            // The row was loaded by one of these ids, so a match is expected. With duplicate ids
            // the first report in the list wins.
            Report report = reportList.stream().filter(item -> dbData.getPkValue().equals(item.getId())).findFirst().get();
            ReportPoConverter.convertToReportPo(report, dbData);
        }
        // Written through SaveServiceHelper instead of the "save" operation that saveReport runs.
        SaveServiceHelper.save(dbDataArr);
    }

    @Override
    public void submit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        // Tags the operation as a service call through the ReportOpType variable; audit, unAudit
        // and unSubmit set the same flag.
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        DynamicObject reportPO = TmcDataServiceHelper.loadSingle(reportId, "fpm_report");
        TmcOperateServiceHelper.execOperate("submitop", "fpm_report", new DynamicObject[]{reportPO}, operateOption);
    }

    @Override
    public void audit(long reportId) {
        DynamicObject reportPO = TmcDataServiceHelper.loadSingle(reportId, "fpm_report");
        OperateOption operateOption = OperateOption.create();
        // 如果调用的是服务方法
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("audit", "fpm_report", new DynamicObject[]{reportPO}, operateOption);
    }

    @Override
    public void unAudit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        DynamicObject reportPO = TmcDataServiceHelper.loadSingle(reportId, "fpm_report");
        TmcOperateServiceHelper.execOperate("unaudit", "fpm_report", new DynamicObject[]{reportPO}, operateOption);
    }

    @Override
    public void unSubmit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        DynamicObject reportPO = TmcDataServiceHelper.loadSingle(reportId, "fpm_report");
        TmcOperateServiceHelper.execOperate("unsubmit", "fpm_report", new DynamicObject[]{reportPO}, operateOption);
    }

    @Override
    public List<Long> saveReportWithoutData(List<Report> reportList) {
        StopWatchWithSummary createUnstarted = StopWatchWithSummary.createUnstarted();
        List<DynamicObject> saveDataList = new ArrayList<>(reportList.size());
        // Links each new entity to its report so the batch converter can fill all of them in one
        // call.
        Map<Report, DynamicObject> reportMap = new HashMap<>(reportList.size());
        for (Report report : reportList) {
            DynamicObject reportDO = TmcDataServiceHelper.newDynamicObject("fpm_report");
            saveDataList.add(reportDO);
            reportMap.put(report, reportDO);
        }
        // The converter runs before numbering, so the code rule gets fully populated entities.
        ReportPoConverter.batchConvertToReportPo(reportMap);
        for (DynamicObject reportDO : saveDataList) {
            // Each new report gets a number from the fpm_report code rule, saved status and an
            // ineffective plan status, whatever the converter set.
            String number = CodeRuleHelper.generateNumber("fpm_report", reportDO, null, null);
            reportDO.set("billno", number);
            reportDO.set("billstatus", BillStatusEnum.SAVE.getValue());
            reportDO.set("planstatus", ReportPlanStatusEnum.INEFFECTIVE.getValue());
        }
        OperationResult save = TmcOperateServiceHelper.execOperate("save", "fpm_report", saveDataList.toArray(new DynamicObject[0]), OperateOption.create());
        // Only the ids that saved successfully are returned. The list may be shorter than the
        // input and does not line up with it by index.
        List<Object> successPkIds = save.getSuccessPkIds();
        List<Long> result = successPkIds.stream().map(item -> (Long) item).collect(Collectors.toList());
        return result;
    }

    /**
     * 查询对应的远报表
     *
     * @param reportOrgId  组织id
     * @param reportPeriodId 期间ID
     * @param templateId   远报模板ID
     */
    @Override
    public Report queryParentReport(Long reportOrgId, Long reportPeriodId, Long templateId) {
        // The three filters are ANDed.
        List<QFilter> qFilterList = new ArrayList<>(3);
        qFilterList.add(new QFilter("reportorg.id", "=", reportOrgId));
        qFilterList.add(new QFilter("reportperiod.id", "=", reportPeriodId));
        qFilterList.add(new QFilter("template.id", "=", templateId));
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", qFilterList.toArray(new QFilter[0]));
        // Zero matches and several matches both give null, so a caller cannot tell them apart.
        if (ids.length != 1) {
            return null;
        }
        return this.loadReport(ids[0].getLong("id"));
    }


    /**
     * 查询对应的远报表ID
     *
     */
    @Override
    public Long queryParentReportId(Long reportId) {
        // Reads the current report's parent template, which becomes the template to look for in
        // the parent report.
        DynamicObject currReportObj = QueryServiceHelper.queryOne("fpm_report", "reportorg.id,parenttemplate.id,reportperiod.id",
                new QFilter[]{new QFilter("id", "=", reportId)});

        List<QFilter> qFilterList = new ArrayList<>(3);
        qFilterList.add(new QFilter("reportorg.id", "=", currReportObj.get("reportorg.id")));
        qFilterList.add(new QFilter("reportperiod.id", "=", currReportObj.get("reportperiod.id")));
        qFilterList.add(new QFilter("template.id", "=", currReportObj.get("parenttemplate.id")));
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", qFilterList.toArray(new QFilter[0]));
        // Null unless exactly one report has this org, period and the parent template as its own
        // template.
        if (ids.length != 1) {
            return null;
        }
        return ids[0].getLong("id");
    }

    /**
     * 查询对应的下级报表
     *
     * @param reportId 上级报表ID
     */
    @Override
    public List<Report> querySubReport(Long reportId) {
        Report report = this.loadReport(reportId);
        ReportTemplate template = report.getTemplate();
        // Uses the template copy id, compared against the children's parenttemplate field.
        long templateId = template.getCopyId();
        List<OrgMember> companyMemberList = report.getCompanyMemberList();
        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        // Only the first period and first company member are used as the org and period to match.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", new QFilter[]{new QFilter("parenttemplate.id", "=", templateId), new QFilter("reportperiod", "=",
                periodMemberList.get(0).getId()), new QFilter("reportorg", "=", companyMemberList.get(0).getId())});
        Set<Long> idSet = Arrays.stream(ids).map(item -> item.getLong("id")).collect(Collectors.toSet());
        // Loads the matched child reports in full; no match gives an empty list.
        return this.loadReport(idSet);
    }


    /**
     * 查询对应的下级报表ID
     *
     */
    @Override
    public List<Long> querySubReportId(Long reportId) {
        DynamicObject currReportObj = QueryServiceHelper.queryOne("fpm_report", "reportorg.id,template.id,reportperiod.id",
                new QFilter[]{new QFilter("id", "=", reportId)});

        // This method filters on the template id, while querySubReport filters on the template
        // copy id.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "id", new QFilter[]{new QFilter("parenttemplate.id", "=", currReportObj.get("template.id")), new QFilter("reportperiod", "=",
                currReportObj.get("reportperiod.id")), new QFilter("reportorg", "=", currReportObj.get("reportorg.id"))});

        // Returns every match, possibly none; unlike the parent lookup, several children are
        // allowed.
        return Arrays.stream(ids).map(item -> item.getLong("id")).collect(Collectors.toList());
    }

    @Override
    public void updateBaseInfo(List<ReportUpdateDTO> updateDTOList) {
        // Loads only the id and the change status, the only field this method updates.
        List<String> queryPropList = new ArrayList<>(16);
        queryPropList.add("id");
        if (CollectionUtils.isEmpty(updateDTOList)) {
            return;
        }
        queryPropList.add("changestatus");
        // Keyed by report id; duplicate ids keep the first DTO.
        Map<Long, ReportUpdateDTO> updateDTOMap = updateDTOList.stream().collect(Collectors.toMap(ReportUpdateDTO::getId, Function.identity(), (a, b) -> a));

        DynamicObject[] dbDataArr = TmcDataServiceHelper.load("fpm_report", String.join(",", queryPropList), new QFilter[]{new QFilter("id", "in", updateDTOMap.keySet())});
        for (DynamicObject dbData : dbDataArr) {
            ReportUpdateDTO updateDTO = updateDTOMap.get(dbData.getLong("id"));
            // A null change status leaves the stored value alone. Otherwise the DTO's enum is
            // mapped by constant name to ReportPlanChangeStatusEnum and its stored value is
            // written.
            if (updateDTO.getChangeStatus() != null) {
                dbData.set("changestatus", ReportPlanChangeStatusEnum.valueOf(updateDTO.getChangeStatus().name()).getValue());
            }
        }
        // Every loaded row is saved, including rows whose DTO had no change status.
        TmcDataServiceHelper.save(dbDataArr);
    }


}
