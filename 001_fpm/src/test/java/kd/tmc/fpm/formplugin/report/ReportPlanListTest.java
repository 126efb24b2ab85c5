/*
 * Tests the report's lifecycle driven from the list: compile on the sheet, link an attachment and
 * save, then submit, unsubmit, resubmit, audit, unaudit and change the declare deadline, checking
 * stored statuses after each step. A second test checks that an attachment link survives a later
 * save. A third collects the refusals raised by checks and by bill status. Each test loads the
 * workflow scenario and makes its own dispatcher, and report() rereads the report from storage
 * after every operation. Statuses are compared as stored: "A" before submit, "B" after submit, "C"
 * after audit.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 编制表的流转：在表上编制、挂附表并保存后，从列表提交、撤销提交、再提交、审核（计划生效）、反审核，
 * 再改停报截止时间；以及流转中各处的拒绝（含单据状态不对的操作）。
 */
public class ReportPlanListTest {

    /** 场景里 2027 年 1 月、已审核且在调整中的编制表。 */
    private static final long CHANGING_REPORT_ID = 1620000000000000101L;

    @Test
    public void compiledReportIsSubmittedAuditedAndTakenBackFromTheList() {
        ReportFixture.load("report-plan-workflow.json");
        FormDispatcher dispatcher = new FormDispatcher();
        FormView plan = ReportFixture.openPlan(dispatcher, ReportFixture.REPORT_ID);
        ReportFixture.edit(dispatcher, plan, 3, 1, "1200");
        dispatcher.invokeOperation(plan, "addattach");
        // The attachment form is the newest view. Closing it with 2701 as return data is what
        // links attachment 2701 to the report, which is checked from storage once the plan is
        // saved and closed.
        FormView attachment = dispatcher.getViews().get(dispatcher.getViews().size() - 1);
        assertEquals("fpm_reportattachment", attachment.getFormShowParameter().getFormId());
        dispatcher.closeForm(attachment, 2701L);
        dispatcher.invokeOperation(plan, "save");
        dispatcher.closeForm(plan, null);
        assertEquals(2701L, report(ReportFixture.REPORT_ID).getLong("attachinfo.id"));

        FormView list = ScenarioData.openReportList(dispatcher);
        ScenarioData.selectReports(dispatcher, list, ReportFixture.REPORT_ID);
        assertTrue(dispatcher.invokeOperation(list, "submitop").isSuccess());
        assertEquals("B", report(ReportFixture.REPORT_ID).getString("billstatus"));
        // Unsubmit must take the bill back to "A". The second submitop is needed because audit
        // refuses bills that are not submitted, as the third test's message shows.
        assertTrue(dispatcher.invokeOperation(list, "unsubmit").isSuccess());
        assertEquals("A", report(ReportFixture.REPORT_ID).getString("billstatus"));
        assertTrue(dispatcher.invokeOperation(list, "submitop").isSuccess());
        assertTrue(dispatcher.invokeOperation(list, "audit").isSuccess());
        DynamicObject audited = report(ReportFixture.REPORT_ID);
        assertEquals("C", audited.getString("billstatus"));
        assertEquals("B", audited.getString("planstatus"));
        // allMatch is also true on an empty collection, so this check alone does not prove the
        // report has main-dimension rows.
        assertTrue(audited.getDynamicObjectCollection("maindimentry").stream().allMatch(row -> row.getBoolean("effectflag")));
        assertTrue(dispatcher.invokeOperation(list, "unaudit").isSuccess());
        assertEquals("A", report(ReportFixture.REPORT_ID).getString("billstatus"));

        // 改停报截止时间成功后列表打开对话框，关闭时刷新列表
        assertTrue(dispatcher.invokeOperation(list, "modifydeclaretime").isSuccess());
        FormView declare = dispatcher.getViews().get(dispatcher.getViews().size() - 1);
        assertEquals("fpm_modifydeclaretime", declare.getFormShowParameter().getFormId());
        // A date far in the future, so the dialog's check against the current time passes; the
        // third test shows a past date refused.
        dispatcher.setValue(declare, "declaretime", "2099-12-30 18:00:00", -1);
        // "comfirm" is the operation key as the dialog spells it.
        dispatcher.invokeOperation(declare, "comfirm");
        assertEquals("success", declare.getReturnData());
        // "%tF %<tT" formats the same date as yyyy-MM-dd HH:mm:ss, so the stored deadline must
        // match to the second.
        assertEquals("2099-12-30 18:00:00", String.format("%tF %<tT", report(ReportFixture.REPORT_ID).getDate("declaredeadline")));
        BillList billList = list.getControl(ListView.BILL_LIST_KEY);
        // Finding the new date in the list's own data shows the list was refreshed when the dialog
        // closed.
        assertTrue(billList.getData().stream().anyMatch(row -> String.format("%tF", row.getDate("declaredeadline")).equals("2099-12-30")));
    }

    /**
     * 再次打开挂过附表的编制表、不动附表就保存时，附表仍挂在表上。
     */
    @Test
    public void savingAgainKeepsTheLinkedAttachment() {
        ReportFixture.load("report-plan-workflow.json");
        FormDispatcher dispatcher = new FormDispatcher();
        FormView plan = ReportFixture.openPlan(dispatcher, ReportFixture.REPORT_ID);
        dispatcher.invokeOperation(plan, "addattach");
        dispatcher.closeForm(dispatcher.getViews().get(dispatcher.getViews().size() - 1), 2701L);
        dispatcher.invokeOperation(plan, "save");
        dispatcher.closeForm(plan, null);

        // The report is reopened in a new view and only a cell is edited; the attachment is not
        // touched before the second save.
        FormView again = ReportFixture.openPlan(dispatcher, ReportFixture.REPORT_ID);
        ReportFixture.edit(dispatcher, again, 3, 1, "1300");
        assertTrue(dispatcher.invokeOperation(again, "save").isSuccess());
        assertEquals(2701L, report(ReportFixture.REPORT_ID).getLong("attachinfo.id"));
    }

    @Test
    public void workflowRefusesWhatItsChecksForbid() {
        ReportFixture.load("report-plan-workflow.json");
        FormDispatcher dispatcher = new FormDispatcher();
        FormView list = ScenarioData.openReportList(dispatcher);

        // 尚未编制的固定表不能提交
        ScenarioData.selectReports(dispatcher, list, ReportFixture.REPORT_ID);
        // Messages are prefixed with the bill number and a colon. get(0) takes the first entry, so
        // each expected refusal must be the first one raised.
        assertEquals("FPM_REPORT-20261217-0001:当前计划编制表尚未进行编制，请先编制后提交。",
                dispatcher.invokeOperation(list, "submitop").getAllErrorOrValidateInfo().get(0).getMessage());
        // 没有提交过的单据不能审核
        assertEquals("FPM_REPORT-20261217-0001:数据不是已提交状态，不能审核。",
                dispatcher.invokeOperation(list, "audit").getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("A", report(ReportFixture.REPORT_ID).getString("billstatus"));
        // 计划调整中不能反审核
        ScenarioData.selectReports(dispatcher, list, CHANGING_REPORT_ID);
        assertEquals("FPM_REPORT-20261217-0002:计划调整中，不允许反审核。",
                dispatcher.invokeOperation(list, "unaudit").getAllErrorOrValidateInfo().get(0).getMessage());
        // 已审核的单据也不能撤销提交
        assertEquals("FPM_REPORT-20261217-0002:数据不是已提交状态，不能撤销提交。",
                dispatcher.invokeOperation(list, "unsubmit").getAllErrorOrValidateInfo().get(0).getMessage());
        // Both refusals leave the audited report at "C".
        assertEquals("C", report(CHANGING_REPORT_ID).getString("billstatus"));
        // 不同编报期间的单据不能一起改停报截止时间
        ScenarioData.selectReports(dispatcher, list, ReportFixture.REPORT_ID, CHANGING_REPORT_ID);
        OperationResult result = dispatcher.invokeOperation(list, "modifydeclaretime");
        assertFalse(result.isSuccess());
        assertEquals("FPM_REPORT-20261217-0002:请勾选同一个编报类型以及同一个编报期间下的资金计划单据做批量变更处理",
                result.getAllErrorOrValidateInfo().get(0).getMessage());
        // 新的停报截止时间不能早于现在
        FormView declare = openDeclareTime(dispatcher);
        dispatcher.setValue(declare, "declaretime", "2020-01-01 00:00:00", -1);
        dispatcher.invokeOperation(declare, "comfirm");
        // startsWith is used because the message goes on past the entered time.
        assertTrue(declare.getShown().stream().anyMatch(s -> s.startsWith("error: 新指定的停报截止时间（2020-01-01 00:00:00），不可小于当前系统时间")));
        // 另一处已在填报的单据只能查看
        FormView writer = ReportFixture.openPlan(dispatcher, ReportFixture.REPORT_ID);
        // The first view still holds the bill, so the second opens read-only with the page type
        // "view". Both are closed afterwards, the reader first.
        FormView second = ReportFixture.openPlan(dispatcher, ReportFixture.REPORT_ID);
        assertTrue(second.getShown().contains("tip: 当前单据已被占用，以查看的方式打开。"));
        assertEquals("view", second.getFormShowParameter().getCustomParam("pageType"));
        dispatcher.closeForm(second, null);
        dispatcher.closeForm(writer, null);
    }

    /**
     * Opens the declare-deadline dialog directly, passing a one-element immutable list of report
     * ids under "modify_declare_time".
     */
    private static FormView openDeclareTime(FormDispatcher dispatcher) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fpm_modifydeclaretime");
        parameter.setCustomParam("modify_declare_time", List.of(ReportFixture.REPORT_ID));
        return dispatcher.openForm(parameter);
    }

    /**
     * Loads a fresh copy of the report by id each call, so asserts see what the last operation
     * stored.
     */
    private static DynamicObject report(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "fpm_report");
    }
}
