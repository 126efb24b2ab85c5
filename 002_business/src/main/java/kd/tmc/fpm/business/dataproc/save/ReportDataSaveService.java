/*
 * Saves a new plan amount for one report cell and writes back the formula cells that depend on it.
 * The report is loaded, the cell found by id and updated in memory, and formulas recalculated
 * through the report service. Then every affected row and the edited cell are updated in a single
 * database batch. Validation, lookup and calculation failures all return an error before any row
 * is written.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;

/**
* 描述：此类为 保存报表数据 服务接口的实现类
*/
public class ReportDataSaveService implements IReportDataSaveService {
    private static Log logger = LogFactory.getLog(ReportDataSaveService.class);
    private IReportRepository reportRep = new ReportRepository();
    private IReportService reportService = new ReportService();
    /**
     * Placeholder order is new plan amount first, then row id; each batch parameter array below
     * follows that order.
     */
    private static final String PLANAMOUNT_UPDATE_SQL = "update t_fpm_reportdatamain set fplanamt=? where fentryid=?";
    /**
     * 保存报表数据并重新计算公式操作数据
     */
    @Override
    public FpmOperateResult<Boolean> saveReportData(ReportDataSaveObject saveObject){
        logger.info("保存报表数据");
        Long reportId = saveObject.getReportId();
        Long reportDataId = saveObject.getReportDataId();
        // Checked before loading, so a missing id never triggers a repository read.
        if(reportId == null || reportDataId == null){
            return FpmOperateResult.error("参数必填【reportId,reportDataId】");
        }
        Report report = reportRep.loadReport(reportId);
        // Takes the first cell whose id equals reportDataId; a duplicate id after it is ignored.
        Optional<ReportData> first = report.getReportDataList().stream().filter(item -> item.getId().equals(reportDataId)).findFirst();
        if(!first.isPresent()){
            return FpmOperateResult.error("需要更新的数据不存在");
        }
        ReportData reportData = first.get();
        // The in-memory change must come before recalculation so the formulas read the new amount.
        reportData.setPlanAmt(saveObject.getPlanAmt());
        // The singleton is wrapped in an ArrayList so the list passed in is modifiable.
        FpmOperateResult<List<ReportData>> calcFormulaData = reportService.calcFormulaData(report, new ArrayList<>(Collections.singletonList(reportData)));
        if(!calcFormulaData.isSuccess()){
            return FpmOperateResult.error(calcFormulaData.getMessageList());
        }
        // The edited cell is appended to the recalculated cells so its own new amount is written
        // in the same batch. For example, two dependent formula cells give three updated rows.
        List<ReportData> needUpdateList = calcFormulaData.getData();
        needUpdateList.add(reportData);
        List<Object[]> execParams = new LinkedList<>();
        for (ReportData data : needUpdateList) {
            execParams.add(new Object[]{data.getPlanAmt(), data.getId()});
        }
        DB.executeBatch(DBRouteConst.TMC, PLANAMOUNT_UPDATE_SQL, execParams);
        return FpmOperateResult.success(true);
    }
}
