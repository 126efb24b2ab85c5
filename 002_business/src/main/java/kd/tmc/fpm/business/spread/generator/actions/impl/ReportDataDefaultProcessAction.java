/*
 * Fills missing amounts with zero on every page of a report model, so empty amount cells show 0.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * 报表默认数据的填充
 *
 */
public class ReportDataDefaultProcessAction implements IReportDataProcessAction{

    /**
     * Each data cell must carry a value type, because its cell type is read without a null check.
     */
    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();

            dataValList.stream().forEach(item -> {
                ReportValueType valueType = item.getValueType();
                ReportCellType reportCellType = valueType.getReportCellType();
                // Only AMOUNT cells with a null value change: they get BigDecimal zero and the
                // display text '0'; cells that already hold a value, and cells of other types, are
                // left as they are.
                if (reportCellType == ReportCellType.AMOUNT && item.getValue() == null){
                    item.setValue(new BigDecimal(0));
                    item.setDisplayVal(new BigDecimal(0).toString());
                }
            });
        }
    }
}
