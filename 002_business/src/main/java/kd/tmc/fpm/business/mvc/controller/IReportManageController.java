package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * description: 报表管理控制器接口定义
 *
 */
public interface IReportManageController {

    /**
     * description: 加载报表
     *
     * @param sceneId
     * @param reportBillId
     * @param showDecimalDigits
     * @return void
     */
    void loadReport(long sceneId, String reportBillId, boolean showDecimalDigits);

    /**
     * 保存报表
     */
    void saveReport();

    /**
     * 报表提交
     */
    void submitReport();

    /**
     * 刷新页面，即刷新报表
     *
     * @param pageDimValList 页面维度数据集合
     * @param smart
     */
    void refreshReport(List<Long> pageDimValList, String smart, boolean isFirstLoad);

    /**
     * 更新数据（用户在swf中修改后触发）
     *
     * @param reportCalcValList
     * @return void
     */
    void updateReportData(List<Cell> reportCalcValList);

    /**
     * 审核
     */
    void audit();

    /**
     * 反审核
     */
    void unAudit();

    /**
     * 撤销提交
     */
    void unSubmit();

    /**
     * 复制
     * @param cells
     * @return void
     */
    void copyDataHandle(List<Cell> cells);

    /**
     * 释放资源
     */
    void release();

    /**
     * 删除行
     * @param askExecuteEvent
     */
    void deleteRows(AskExecuteEvent askExecuteEvent);

    /**
     * 智能取数
     * @param showSmartVal
     */
    void smartGetVal(boolean showSmartVal);

}
