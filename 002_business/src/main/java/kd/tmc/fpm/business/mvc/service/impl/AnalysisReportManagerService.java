/*
 * Loads the fund plan system named by the header, asks the business service for the report of the
 * chosen analysis type, and turns it into a ReportModel through ReportDataManagerFactory. A report
 * without an exchange rate table id becomes a localized error before any model is built. Only the
 * position type needs a second query, for period-start balances, and if that query fails the load
 * stops with its messages.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.IAnalysisReportService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportService;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IAnalysisReportManageService;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;

public class AnalysisReportManagerService implements IAnalysisReportManageService{
    private static Log logger = LogFactory.getLog(AnalysisReportManagerService.class);
    private IAnalysisReportService analysisReportService = new AnalysisReportService();
    private DimensionRepository dimensionRepository = new DimensionRepository();
    private IAnalysisReportBizService bizService = new AnalysisReportBizService();
    @Override
    public FpmOperateResult<ReportModel> loadAnalysisReport(AnalysisReportType reportType, AnalysisHeader headerInfo) {
        // The system comes from the header's body system id and is passed to every later step, so
        // the report, the balance query and the model all share one dimension setup.
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadReport(reportType, headerInfo, fundPlanSystem);
        Report report = reportFpmOperateResult.getData();
        // A null exchange rate table id is read as the selected periods having no report data.
        if(report.getExchangeRateTableId() == null){
            return FpmOperateResult.error(ResManager.loadKDString("所选编报期间均无编报数据。", "ReportBizService_7", "tmc-fpm-business", new Object[0]));
        }
        ReportModel analysisDataManager = null;
        // Types are matched by their number string, not by enum identity. A type outside these
        // three branches leaves the model null and still returns success.
        if(reportType.getNumber().equals(AnalysisReportType.MULTI.getNumber())){
            analysisDataManager = ReportDataManagerFactory.createAnalysisMuiReportModel(fundPlanSystem, report);
        }else if(reportType.getNumber().equals(AnalysisReportType.POSITION.getNumber())){

            // Only the position model needs opening balances. If their query fails, its messages
            // are passed back unchanged instead of building a model.
            FpmOperateResult<PeriodStartBalance> amountResult = bizService.queryStartPeriodAmount(report, headerInfo, fundPlanSystem);
            if(!amountResult.isSuccess()){
                return FpmOperateResult.error(amountResult.getMessageList());
            }
            PeriodStartBalance balanceResult = amountResult.getData();
            analysisDataManager = ReportDataManagerFactory.createAnalysisPositionReportModel(fundPlanSystem, report, balanceResult);
        }else if(reportType.getNumber().equals(AnalysisReportType.PLANEXECANALYS.getNumber())){
            analysisDataManager = ReportDataManagerFactory.createAnalysPlanExecReportModel(fundPlanSystem, report);
        }
        return FpmOperateResult.success(analysisDataManager);
    }

}
