package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * <p>预算调整相关接口</p>
 *
 */
public interface IPlanChangeManageService {

    /**
     * 获取调整单数据
     * @param changeBillId 预算调整单id
     * @param bizObjectId 上层维度集id
     * @param entityNumber 实体编码
     * @param planChangeHeader 预算调整单头部信息
     * @return
     */
    FpmOperateResult<IReportDataManager> load(Long changeBillId, Long bizObjectId, String entityNumber, PlanChangeHeader planChangeHeader);

    /**
     * 获取调整单数据
     * @param changeBillId 预算调整单id
     * @param bizObjectId 上层维度集id
     * @param entityNumber 实体编码
     * @param planChangeHeader 预算调整单头部信息
     * @return
     */
    FpmOperateResult<IReportDataManager> load(Long changeBillId, Long bizObjectId, List<Long> bizObjectIds, String entityNumber, PlanChangeHeader planChangeHeader);

    /**
     * 暂存单据
     * @param planChangeReportDataManager 预算调整单数据操控
     * @param planChangeRecord 预算调整记录
     * 暂存后，太大太复杂，直接返回调整单操作层
     * @return
     */
    FpmOperateResult<IReportDataManager> save(IReportDataManager planChangeReportDataManager, PlanChangeRecord planChangeRecord);

    /**
     * 更新数据
     * @param planChangeReportDataManager 预算调整单数据操控
     * @param dataUpdateList 需要更新的单元格信息
     * 后续暂存，提交等操作数据更新以后需要保存，直接调用保存的接口就可
     * @return
     */
    FpmOperateResult<List<ReportCalcVal>> updateCellData(IReportDataManager planChangeReportDataManager, List<CellDataUpdateInfo> dataUpdateList);

    /**
     * 审核
     * @param planChangeReportDataManager 预算调整单数据操控
     * @return
     */
    FpmOperateResult<IReportDataManager> audit(IReportDataManager planChangeReportDataManager);

    /**
     * 调整单更新数据
     * @param planChangeReportDataManager 预算调整单数据操控
     * @param updateInfoList 需要更新的单元格信息
     * 用于前端预算调整单操作服务端返回数据的处理
     * @return
     */
    FpmOperateResult<List<ReportCalcVal>> update(IReportDataManager planChangeReportDataManager, List<CellDataUpdateInfo> updateInfoList);

    /**
     * 复制数据
     * @param planChangeReportDataManager 预算调整单数据操控
     * @param copyDataInfoList 复制的数据信息
     * 用于前端预算调整单复制分录
     * @return
     */
    FpmOperateResult<List<ReportCalcVal>> copy(IReportDataManager planChangeReportDataManager, List<CopyDataInfo> copyDataInfoList);

    /**
     * 删除行
     * @param planChangeReportDataManager 预算调整单数据操控
     * @param firstSelectedRows 第一个选中的行号
     * 用于前端预算调整单删除分录
     * 数据回滚，数据清除在操作层处理，由于前端目前单表不太好确定需要响应的数据，返回可删除后操作层根据分录区域返回客户端
     * @return
     */
    FpmOperateResult<List<Cell>> deleteRows(IReportDataManager planChangeReportDataManager, List<Integer> firstSelectedRows);

    /**
     * f7过滤条件
     * @param planChangeReportDataManager 调整单数据操控
     * @param row 行号
     * @param col 列号
     * @param f7CtrlNumber 维度字段编码
     * @return
     */
    FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManager planChangeReportDataManager, int row, int col, String f7CtrlNumber);

}
