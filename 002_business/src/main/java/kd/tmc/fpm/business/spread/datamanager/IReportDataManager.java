/*
 * Declares the operations on a report's calculation data held for one spreadsheet page: reading
 * values by row, column or page dimension, applying cell updates, and pushing those changes back
 * through an ISpreadDataReceiver. It extends Serializable, and ReportDataManagerFactory restores a
 * ReportDataManager from a serialized string.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public interface IReportDataManager extends Serializable {
    /**
     * @param pageDimList pageDimList
     * @return ReportCalcModel
     */
    ReportCalcModel getReportCalcModelByPageDim(List<Long> pageDimList);

    /**
     * ReportDataManagerFactory.saveDataManagerForReport calls this with calc models rebuilt for a
     * set of page dimensions.
     */
    void saveReportCalcModel(List<ReportCalcModel> calcModelList);

    /**
     * @param colIndexList colIndexList 需要拿的列
     * @return 数据
     */
    List<ReportCalcVal> getCurrRowData(Set<Integer> colIndexList);


    /**
     * 获取当前列维度集合
     *
     * @return
     */
    List<ReportCalcVal> getCurrColDimValList();

    /**
     * 获取当前页维度集合
     *
     * @return
     */
    List<ReportCalcVal> getCurrPageDimValList();

    /**
     * 根据行列拿数据
     *
     * @param rowIndex rowIndex
     * @param colIndex colIndex
     * @return
     */
    ReportCalcVal getCurrData(int rowIndex, int colIndex);


    /**
     * @return 模板
     */
    ReportTemplate getReportTemplate();

    FundPlanSystem getSystem();

    Long getReportId();

    String getPageId();

    void updateCellData(CellDataUpdateInfo updateInfo);

    /**
     * Batch form of the single-update method above, taking the same CellDataUpdateInfo type.
     */
    void updateCellData(List<CellDataUpdateInfo> updateInfoList);

    List<ReportCalcVal> getNeedUpdateValList();

    /**
     * 最底层方法，将修改逆向到真实数据
     */
    void reverseDataToReportDataReceiver(List<ReportCalcModel> reportCalcModelList, ISpreadDataReceiver spreadDataReceiver);

    void destroy();
}
