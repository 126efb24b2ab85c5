/*
 * Applies the plan-change editing rules to a report model whose cells are already built, using the
 * system and report source fixed at construction. execute walks each page model: if the source is
 * an audited PlanChangeReport, every cell in the page's data list is disabled. Otherwise each
 * column is mapped to a change reference indicator through PlanChangeFormulaAction.getColReferMap,
 * and data cells outside the ADJUSTAMT column are disabled. For detail templates,
 * lockOriginalRowDims then looks up the report data matching the page's dimension values and
 * disables the dimension cells of rows that hold non-editable data.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * @Description 计划调整单特殊处理：按调整单的规则设置单元格是否可编辑
 * <ul>
 *     <li>调整单只录入本次调整额度，其余参考指标列（当前计划额度、调整后计划额度、预占用额度等）的数据单元格锁定；</li>
 *     <li>明细模板中，来自原计划表的数据行（调整单转换时标记为不可编辑）锁定其维度单元格，
 *     只能调整金额，调整单内新增的行与空行仍可录入维度；</li>
 *     <li>已审核的调整单全部锁定。</li>
 * </ul>
 */
public class PlanChangeSpecialAction implements IReportDataProcessAction {

    private FundPlanSystem system;

    private ReportDataSource report;

    public PlanChangeSpecialAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        ReportTemplate template = report.getTemplate();
        // Only a PlanChangeReport source can count as audited; any other source type goes through
        // the column and row rules instead.
        boolean audited = report instanceof PlanChangeReport
                && ((PlanChangeReport) report).getRecordBillStatus() == BillStatus.AUDITED;
        for (ReportCalcModel reportCalcModel : reportModel.getReportCalcModelList()) {
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            if (audited) {
                dataValList.forEach(item -> item.setEnable(false));
                continue;
            }
            // 只有本次调整额度列可录入
            Map<Integer, PlanChangeReferIndex> colReferMap = PlanChangeFormulaAction.getColReferMap(system, template, reportCalcModel);
            for (ReportCalcVal calcVal : dataValList) {
                PlanChangeReferIndex refer = colReferMap.get(calcVal.getCol());
                // A null refer means the column has no change indicator and is left alone; remark
                // cells stay open even in a locked column, so only amounts in columns such as the
                // current plan column are disabled.
                if (refer != null && refer != PlanChangeReferIndex.ADJUSTAMT && calcVal.isDataCell() && !calcVal.isRemarkCell()) {
                    calcVal.setEnable(false);
                }
            }
            if (template.getTemplateType() == TemplateType.DETAIL) {
                lockOriginalRowDims(reportCalcModel);
            }
        }
    }

    /**
     * 明细模板：当前页中有不可编辑数据的行，锁定该行的维度单元格（金额、备注、合计单元格不变）
     */
    private void lockOriginalRowDims(ReportCalcModel reportCalcModel) {
        List<ReportCalcVal> pageDimValList = reportCalcModel.getPageDimValList();
        List<Long> pageDimList = pageDimValList.stream().map(ReportCalcVal::getDimensionId).collect(Collectors.toList());
        // The id list and the value list are built from the same source in the same order, so
        // index i of one matches index i of the other.
        List<Object> pageDimValueList = pageDimValList.stream().map(ReportCalcVal::getValue).collect(Collectors.toList());
        // 调整单的明细数据已带有所在行（与数据填充步骤按行匹配一致）
        Set<Integer> lockRows = report.getReportDataByDimInfo(pageDimList, pageDimValueList).stream()
                .filter(item -> !item.isEditable())
                .map(ReportData::getRow)
                .collect(Collectors.toSet());
        if (lockRows.isEmpty()) {
            return;
        }
        for (ReportCalcVal calcVal : reportCalcModel.getDataValList()) {
            // The filter keeps cells that are neither data, remark nor summary cells, that is the
            // dimension cells: if row 5 holds non-editable data, its dimension cells close while
            // its amounts stay editable.
            if (lockRows.contains(calcVal.getRow()) && !calcVal.isDataCell() && !calcVal.isRemarkCell() && !calcVal.isSummary()) {
                calcVal.setEnable(false);
            }
        }
    }
}
