/*
 * Exports a multi-period summary analysis report to one workbook. getOriginalData loads the system
 * and the report for the analysis header and restores the header's org from a deep copy. It then
 * runs the export executor into reportModel. exportParamsPrepare turns each calc model into a
 * sheet named by its position and returns the file name. getOriginalData must run first because
 * exportParamsPrepare reads reportModel.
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
 * description: 汇总报表方案导出
 *
 */
public class SummaryFormsExportImpl extends AbsReportFormsExportExcel {

    private DimensionRepository dimensionRepository ;
    private IAnalysisReportBizService bizService ;
    private AnalysisHeader headerInfo ;
    /**
     * This deep copy is taken at construction time. The org restored from it is the org the header
     * held then, whatever later calls do to headerInfo.
     */
    private AnalysisHeader copyHeaderInfo ;
    private ReportModel reportModel ;

    public SummaryFormsExportImpl (AnalysisHeader headerInfo){
        this.headerInfo = headerInfo ;
        this.dimensionRepository = new DimensionRepository() ;
        this.bizService = new AnalysisReportBizService() ;
        this.copyHeaderInfo = (AnalysisHeader)FpmSerializeUtil.deepCopy(headerInfo,AnalysisHeader.class);
    }

    @Override
    protected void getOriginalData() {
        FundPlanSystem fundPlanSystem = this.dimensionRepository.loadSystem(this.headerInfo.getBodySystemId()) ;
        FpmOperateResult<Report> reportFpmOperateResult  = this.bizService.loadReport(AnalysisReportType.MULTI,this.headerInfo, fundPlanSystem);
        Report report = reportFpmOperateResult.getData();
        // A null exchange rate table id is treated as no reported data in any selected period. The
        // export then stops with a business exception instead of producing an empty file.
        if(report.getExchangeRateTableId() == null){
            throw new KDBizException(ResManager.loadKDString("所选编报期间均无编报数据，无数据导出","SummaryFormsExportImpl_01","tmc-fpm-business",new Object[0]));
        }
        ReportModel reportModel = new ReportModel();
        // The org is put back on headerInfo before the executor is created, so the executor sees
        // the org as it was at construction.
        this.headerInfo.setOrg(this.copyHeaderInfo.getOrg());
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportMuiExecutorOfExport(fundPlanSystem, report, headerInfo);
        reportExecutor.executeAction(reportModel);
        this.reportModel = reportModel ;
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        List<ReportCalcModel> reportCalcModels = this.reportModel.getReportCalcModelList();
        // With no calc models, only a dated "empty report" file name is returned and no sheets are
        // added.
        if (EmptyUtil.isEmpty(reportCalcModels)) {
            return String.format(ResManager.loadKDString("空报表_%s.xlsx", "SummaryFormsExportImpl_02", "tmc-fpm-business", new Object[0]), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        String tebleType = ResManager.loadKDString("资金计划汇总表", "SummaryFormsExportImpl_03", "tmc-fpm-business", new Object[0]);
        // The name is the localized summary table title followed by today's date as yyyyMMdd.
        String excelName = String.format("%s_%s.xlsx", tebleType , DateUtils.formatString(new Date(), "yyyyMMdd"));
        for(int i = 0; i < reportCalcModels.size(); ++i) {
            // Sheets are named by one-based position, such as sheet_1 and sheet_2, so names never
            // collide within one export.
            String sheetName = String.format("sheet_%s", i + 1);
            ReportCalcModel reportCalcModel = reportCalcModels.get(i);
            // built only for its effect on the calc model
            new DAGFormulaManager(reportCalcModel, null);
            Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
            sheetMap.put(sheetName, book.getSheet());
        }
        return excelName;
    }
}
