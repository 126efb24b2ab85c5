package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 报表管理接口
 */
public interface IReportManageService {

    /**
     * 加载报表
     *
     * @param reportId     报表id
     * @param entityNumber 实体标识
     * @param isBrowse     是否查看
     * @return 报表数据
     */
    FpmOperateResult<IReportDataManager> loadReport(Long reportId, String entityNumber, boolean isBrowse);

    /**
     * 根据报表数据管理类获取报表的表样模型
     *
     * @param reportDataManager 报表数据管理类
     * @param classifyDimIds    分类集id
     * @param isBrowse          是否查看
     * @return 报表的表样模型
     */
    FpmOperateResult<ReportCalcModel> loadReportCalcModelByPageDim(IReportDataManager reportDataManager, List<Long> classifyDimIds, boolean isBrowse);

    /**
     * 保存报表
     *
     * @param reportDataManager 报表数据管理类
     * @return
     */
    FpmOperateResult<IReportDataManager> saveReport(IReportDataManager reportDataManager);

    /**
     * 更新报表数据
     *
     * @param reportDataManager 报表数据
     * @param dataUpdateList    需要更新的单元格信息
     * @return 报表数据
     */
    FpmOperateResult<List<ReportCalcVal>> updateReportData(IReportDataManager reportDataManager, List<CellDataUpdateInfo> dataUpdateList);

    /**
     * 复制数据
     *
     * @param reportDataManager 报表数据管理类
     * @param copyDataInfoList  复制数据的请求对象
     * @return 复制结果
     */
    FpmOperateResult<List<ReportCalcVal>> copyDataHandle(IReportDataManager reportDataManager, List<CopyDataInfo> copyDataInfoList);

    /**
     * 获取F7过滤条件
     *
     * @param reportDataManager 报表数据管理类
     * @param row               行号
     * @param col               列号
     * @param f7CtrlNumber      f7对应的编码
     * @return F7过滤条件
     */
    FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManager reportDataManager, int row, int col, String f7CtrlNumber);

    /**
     * 审核报表
     *
     * @param reportDataManager 报表数据管理类
     * @return 审核结果
     */
    FpmOperateResult<IReportDataManager> audit(IReportDataManager reportDataManager);

    /**
     * 反审核报表
     *
     * @param reportDataManager 报表数据管理类
     * @return
     */
    FpmOperateResult<IReportDataManager> unAudit(IReportDataManager reportDataManager);

    /**
     * 预算单提交，提交时，需要检查下向上汇总预算准备里该提交单据是否有未提交的 有则进行提醒
     *
     * @param reportDataManager 报表数据管理类
     * @return 提交结果
     */
    FpmOperateResult<IReportDataManager> submit(IReportDataManager reportDataManager);

    /**
     * 预算单撤回，撤回时，需要检查下向上汇总预算准备里的下级单据是否有存在汇总执行 新准则需要取消汇总执行后再撤回
     *
     * @param reportDataManager 报表数据管理类
     * @return 提交结果
     */
    FpmOperateResult<IReportDataManager> unSubmit(IReportDataManager reportDataManager);

    /**
     * 关闭计划
     *
     * @param reportDataManager 报表数据管理类
     * @return 关闭结果
     */
    FpmOperateResult<Void> closeReportPlan(IReportDataManager reportDataManager);


    /**
     * 删除行
     *
     * @param reportDataManager 报表数据管理类
     * @param event             删除行事件
     * @return 删除结果
     */
    FpmOperateResult<List<Cell>> deleteRows(IReportDataManager reportDataManager, AskExecuteEvent event);

    /**
     * 智能取数
     * @param reportDataManager 报表数据管理器
     * @param isImportData 是否是导入数据
     * @return 智能取数的结果（汇总或科目）
     */
    FpmOperateResult<IReportDataManager> smartGetVal(IReportDataManager reportDataManager, boolean isImportData);
}
