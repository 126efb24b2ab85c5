/*
 * Drives the plan-adjustment flow through one FormDispatcher per test. Each test loads a scenario,
 * opens the report list with report 1701 selected, invokes list and form operations, and checks
 * the stored entities. The "adjust" operation must run before any step on the adjustment form,
 * because lastView finds that form among the views the dispatcher has opened. The audit test then
 * edits the sheet through a spread event built by cell, saves, fills the reason, submits, confirms
 * and audits, in that order.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Spread;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;

/**
 * 计划调整：在编制表列表上对已审核的报表发起调整（调整单按编码规则编号），在调整单的表格里填本次调整额度，保存、填调整原因后提交、审核，
 * 报表的计划金额随之更新；报表调整中时不能再发起调整，没有调整原因时不能提交；明细模板的报表调整时，调整数据类型这一虚拟维度不占列。
 */
public class ReportPlanAdjustPluginTest {

    /**
     * JUnit Jupiter makes a new instance for each test method by default, so each test gets a
     * fresh dispatcher and views from one test never appear in another.
     */
    private final FormDispatcher dispatcher = new FormDispatcher();

    /**
     * The report list opened in setUp with report 1701 already selected. The first two tests call
     * "adjust" on it without selecting again.
     */
    private FormView reports;

    @BeforeEach
    public void setUp() {
        // Loading resets the store, so an adjustment left unsubmitted by one test cannot make
        // "adjust" fail in the next.
        ScenarioData.load("plan-change.json");
        reports = ScenarioData.openReportList(dispatcher);
        ScenarioData.selectReports(dispatcher, reports, 1701L);
    }

    @Test
    public void auditedChangeUpdatesReportPlanAmounts() {
        dispatcher.invokeOperation(reports, "adjust");
        // lastView searches from the newest view, so it returns the adjustment form this "adjust"
        // just opened.
        FormView change = ScenarioData.lastView(dispatcher, "fpm_reportplan_adjust");
        // 经营收入（第 3 行）的本次调整额度（第 3 列）调增 200
        dispatcher.spreadEvent(change, "spreadap", "updataValue", cell(2, 2, "200"));
        dispatcher.invokeOperation(change, "saveadjustplan");
        // Row index -1 is used throughout these tests for fields outside entry rows, here the
        // bill-level adjustment reason.
        dispatcher.setValue(change, "adjustreason", "一月收入增加", -1);
        dispatcher.invokeOperation(change, "submitadjustplan");
        // Submitting raises a confirmation under the key "submit", and answering Yes lets the flow
        // go on to audit.
        dispatcher.answerConfirm(change, "submit", MessageBoxResult.Yes);
        OperationResult audit = dispatcher.invokeOperation(change, "audit");

        assertTrue(audit.isSuccess(), audit.getMessage());
        // The bill is reread by the id held in its form model; a non-empty bill number shows one
        // was assigned.
        assertFalse(DataStore.load("fpm_reportplan_adjust", change.getModel().getValue("id")).getString("billno").isEmpty());
        DynamicObject report = DataStore.load("fpm_report", 1701L);
        assertEquals("C", report.getString("changestatus"));
        // Plan amounts are keyed by subject member id, and a second row for the same subject would
        // overwrite the first. compareTo is used so that 1200 and 1200.00 count as equal.
        Map<Long, BigDecimal> planAmounts = new HashMap<>();
        report.getDynamicObjectCollection("maindimentry")
                .forEach(row -> planAmounts.put(row.getLong("subjectmem.id"), row.getBigDecimal("planamt")));
        assertEquals(0, new BigDecimal("1200").compareTo(planAmounts.get(1501L)));
        // Subject 1502 is checked too, so a change that spilled into another subject's row would
        // fail the test.
        assertEquals(0, new BigDecimal("800").compareTo(planAmounts.get(1502L)));
    }

    @Test
    public void changeIsRefusedWhileReportIsChangingAndSubmitNeedsReason() {
        dispatcher.invokeOperation(reports, "adjust");
        FormView change = ScenarioData.lastView(dispatcher, "fpm_reportplan_adjust");

        // The first adjustment is still open, so a second "adjust" on the same selection must
        // fail, with the "plan changing" message in its first error entry.
        OperationResult again = dispatcher.invokeOperation(reports, "adjust");
        assertTrue(!again.isSuccess() && again.getAllErrorInfo().get(0).getMessage().contains("“计划调整中”，暂不支持发起调整"),
                again.getMessage());

        // With no reason filled, submitadjustplan returns null instead of a result and the view
        // shows a tip. The stored bill keeps status "A", the status ReportPlanPluginTest sees turn
        // to "B" once a submit goes through.
        assertNull(dispatcher.invokeOperation(change, "submitadjustplan"));
        assertTrue(change.getShown().contains("tip: 请填写调整原因"), String.valueOf(change.getShown()));
        assertEquals("A", DataStore.load("fpm_reportplan_adjust", change.getModel().getValue("id")).getString("billstatus"));
    }

    @Test
    public void detailTemplateSheetHasNoColumnForVirtualDimension() {
        // This reload replaces the data and request context set up in setUp, so a fresh list is
        // opened and report 1701 selected again from the new scenario.
        ScenarioData.load("plan-change-detail.json");
        FormView detailReports = ScenarioData.openReportList(dispatcher);
        ScenarioData.selectReports(dispatcher, detailReports, 1701L);
        OperationResult adjust = dispatcher.invokeOperation(detailReports, "adjust");
        assertTrue(adjust.isSuccess(), adjust.getMessage());
        FormView change = ScenarioData.lastView(dispatcher, "fpm_reportplan_adjust");

        // 科目、币别、期间各一列，计划金额分成当前计划额度、本次调整额度、调整后计划额度三列，共 6 列
        String commands = JSON.toJSONString(((Spread) change.getControl("spreadap")).getCommandBatches());
        // The virtual dimension's key must not appear anywhere in the serialized commands, and the
        // column count must be exactly 6.
        assertFalse(commands.contains("Adjust-Virtual-Dimenssion"), commands);
        assertTrue(commands.contains("{\"method\":\"appendCols\",\"params\":{\"count\":6}}"), commands);
    }

    /**
     * Builds the params of a spread "updataValue" event: one changed cell with zero-based row r,
     * column c and value v, wrapped in a one-item "data" list. For example, cell(2, 2, "200") is
     * the third row and third column.
     */
    private static Map<String, Object> cell(int row, int col, Object value) {
        Map<String, Object> cell = new HashMap<>();
        cell.put("r", row);
        cell.put("c", col);
        cell.put("v", value);
        Map<String, Object> params = new HashMap<>();
        params.put("data", List.of(cell));
        return params;
    }
}
