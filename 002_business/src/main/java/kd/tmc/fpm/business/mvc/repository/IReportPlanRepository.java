/*
 * Holds the working state of one report during calculation: calc models, cell values, the formula
 * manager, the template and the plan system, each behind a getter and a matching save method. The
 * whole state can be written to a string and rebuilt from one through deserialize, which returns a
 * repository. releaseCache is a separate call from the save methods.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.spread.formula.IFormulaManager;

/**
 * @Description 报告只读交互数据仓储
 */
public interface IReportPlanRepository {

    /**
     * Finds the calc model matching a list of page dimension member ids.
     */
    ReportCalcModel getReportCalcModelByPageDim(List<Long> pageMemberIdList);

    List<ReportCalcModel> getAllCalcModel();

    void updateReportCalcVal(List<ReportCalcVal> calcVal);

    /**
     * Returns every calc value in the given row.
     */
    List<ReportCalcVal> getCurrRowData(int row);

    /**
     * Returns the single calc value at a row and column.
     */
    ReportCalcVal getCurrRowColData(int row, int col);

    IFormulaManager getFormulaManager();

    ReportTemplate getReportTemplate();

    FundPlanSystem getSystem();

    /**
     * 保存计算模型
     */
    void saveReportCalcModel(ReportCalcModel reportCalcModel);

    void saveFormulaManger(IFormulaManager formulaManager);

    void saveReportTemplate(ReportTemplate reportTemplate);

    void saveSystem(FundPlanSystem fundPlanSystem);

    /**
     * 序列化
     */
    String serialize();

    /**
     * 反序列化
     */
    IReportPlanRepository deserialize(String argStr);

    void releaseCache();

    //获取当前列维度的数据
    List<ReportCalcVal> getCurrColDimData();

    //获取当前页维度的数据
    List<ReportCalcVal> getCurrPageDimData();
}
