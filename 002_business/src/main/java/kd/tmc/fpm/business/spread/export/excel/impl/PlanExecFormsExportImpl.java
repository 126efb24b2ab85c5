/*
 * Exports the plan execution analysis report as an Excel file through the base class's export
 * flow. The constructor keeps the caller's header and a deep copy of it. getOriginalData loads the
 * planning system and the PLANEXECANALYS report, rejects a report with no exchange rate table id,
 * restores the header's org from the copy and runs the plan execution executor to fill
 * reportModel, with no balance query. exportParamsPrepare then turns each calculation model into a
 * generated Book, puts its sheet into the map and returns the file name.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportBizService;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 计划执行分析 导出
 */
public class PlanExecFormsExportImpl extends AbsReportFormsExportExcel {

    private DimensionRepository dimensionRepository;
    private IAnalysisReportBizService bizService;
    // 维度来源
    private AnalysisHeader headerInfo;
    // 维度原数据拷贝
    private AnalysisHeader copyHeaderInfo;

    private ReportModel reportModel;

    public PlanExecFormsExportImpl(AnalysisHeader headerInfo) {
        this.headerInfo = headerInfo;
        this.dimensionRepository = new DimensionRepository();
        this.bizService = new AnalysisReportBizService();
        // The copy is taken before any service call receives headerInfo, so it preserves the org
        // the caller passed in.
        this.copyHeaderInfo = (AnalysisHeader) FpmSerializeUtil.deepCopy(headerInfo, AnalysisHeader.class);
    }
    @Override
    protected void getOriginalData() {
        // 1.获取报表 - 数据来源信息
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadReport(AnalysisReportType.PLANEXECANALYS, headerInfo, fundPlanSystem);
        Report report = reportFpmOperateResult.getData();
        // 2.判断是否存在数据
        if (report.getExchangeRateTableId() == null) {
            // A report without an exchange rate table id counts as having no data, and this
            // KDBizException leaves export before any workbook is built.
            throw new KDBizException(ResManager.loadKDString("所选编报期间均无编报数据，无数据导出", "PlanExecFormsExportImpl_01", "tmc-fpm-business", new Object[0]));
        }
        // 3.生成报表模型
        ReportModel reportModel = new ReportModel();
        // header Org 从拷贝恢复
        headerInfo.setOrg(copyHeaderInfo.getOrg());
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportPlanExecExecutorOfExport(fundPlanSystem,
                report, headerInfo);
        reportExecutor.executeAction(reportModel);
        // exportParamsPrepare reads this field, so getOriginalData must run first, as export
        // guarantees.
        this.reportModel = reportModel;
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        List<ReportCalcModel> reportCalcModels = reportModel.getReportCalcModelList();
        if (EmptyUtil.isEmpty(reportCalcModels)) {
            // An empty model list leaves the map empty, which makes export return its "no data"
            // failure instead of this name.
            return String.format(ResManager.loadKDString("空报表_%s.xlsx", "PlanExecFormsExportImpl_02", "tmc-fpm-business", new Object[0]), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        // 附件文件名称: tableType_yyyyMMdd.xlsx
        String tebleType = ResManager.loadKDString("计划执行分析表", "PlanExecFormsExportImpl_03", "tmc-fpm-business", new Object[0]);
        // The file name joins the localized table type and today's yyyyMMdd date with an
        // underscore and ends in .xlsx.
        String excelName = String.format("%s_%s.xlsx", tebleType, DateUtils.formatString(new Date(), "yyyyMMdd"));

        for (int i = 0; i < reportCalcModels.size(); ++i) {
            String sheetName;
            ReportCalcModel reportCalcModel = reportCalcModels.get(i);
            new DAGFormulaManager(reportCalcModel, null);
            // The report data generator renders each calculation model into a Book whose sheet is
            // handed to the base class for writing.
            Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
            sheetName = "";
            sheetMap.put(sheetName, book.getSheet());
        }
        return excelName;
    }
}
