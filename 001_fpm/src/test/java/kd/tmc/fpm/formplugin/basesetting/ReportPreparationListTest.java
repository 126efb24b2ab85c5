/*
 * Loads the report-preparation fixture, then moves the monthly period onto the current month so
 * that generation picks it up. Preparations are built in memory by preparation() and passed
 * straight to operations. The first test saves, enables and generates from the list view, then
 * checks the created reports, their deadlines, the execution row and the list's new button. The
 * second walks save, generate, enable and generate again, checking the refusal each step gives in
 * turn.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fpm.formplugin.report.ReportFixture;

/**
 * 编报准备：保存、启用后，在列表上生成资金计划单据，按已发布的模板为编报主体和当期各生成一张，
 * 停报截止时间按编报准备的设置和组织级别算出；列表上新增；以及保存、启用、生成时的拒绝。
 */
public class ReportPreparationListTest {

    /**
     * Primary key of the monthly period member in the fixture data; setUp rewrites its dates.
     */
    private static final long DECEMBER = 2302L;

    /**
     * First day of the current month, set in setUp and reused by the deadline assertions.
     */
    private LocalDate monthStart;

    @BeforeEach
    public void setUp() {
        ReportFixture.load("report-preparation.json");
        // 当期：把月度期间挪到本月，生成只取本月起、提前 5 天内开始的期间
        monthStart = LocalDate.now().withDayOfMonth(1);
        DynamicObject period = DataStore.load("fpm_member", DECEMBER);
        period.set("startdate", date(monthStart.atStartOfDay()));
        // The end date is the last day of the month. For example, a start of 1 May gives 1 June
        // minus one day, which is 31 May.
        period.set("enddate", date(monthStart.plusMonths(1).minusDays(1).atStartOfDay()));
        DataStore.save(period);
    }

    @Test
    public void generatingFromTheListCreatesTheReportOfTheCurrentPeriod() {
        // The preparation is saved unenabled and then enabled through the service helper rather
        // than the form.
        assertTrue(operate("save", preparation(3001L, "RP-001", 72000, 64800)).isSuccess());
        assertTrue(OperationServiceHelper.executeOperate("enable", "fpm_reportpreparation", new Object[]{3001L}, OperateOption.create()).isSuccess());

        FormDispatcher dispatcher = new FormDispatcher();
        FormView list = openList(dispatcher);
        BillList billList = list.getControl(ListView.BILL_LIST_KEY);
        // The row is selected through dispatcher.run; genreportop then acts on the selected
        // preparation 3001.
        dispatcher.run(() -> billList.selectRows(3001L));
        assertTrue(dispatcher.invokeOperation(list, "genreportop").isSuccess());

        DynamicObject report = BusinessDataServiceHelper.loadSingle("fpm_report", "id,reportorg,template,templatebak,declaredeadline",
                new QFilter[]{new QFilter("reportperiod", "=", DECEMBER), new QFilter("reportorg", "=", 2201L)});
        assertEquals(2201L, report.getLong("reportorg.id"));
        assertEquals(2501L, report.getLong("template.id"));
        // The template backup refers back to the same template id 2501.
        assertEquals(2501L, report.getLong("templatebak.templateid"));
        // 期末前 3 天，默认停报时点 72000 秒即 20:00
        assertEquals(date(monthStart.plusMonths(1).minusDays(4).atTime(20, 0)), report.getDate("declaredeadline"));
        // 同一次生成里的二级组织取受控层级停报时点 64800 秒即 18:00
        assertEquals(date(monthStart.plusMonths(1).minusDays(4).atTime(18, 0)), BusinessDataServiceHelper.loadSingle("fpm_report",
                "declaredeadline", new QFilter[]{new QFilter("reportorg", "=", 2205L)}).getDate("declaredeadline"));
        // The first execution row of the preparation records this generation.
        DynamicObject execution = BusinessDataServiceHelper.loadSingle(3001L, "fpm_reportpreparation")
                .getDynamicObjectCollection("entryentity").get(0);
        assertEquals("A", execution.getString("execresult"));
        assertTrue(execution.getString("execresultdetail").startsWith("本次生成资金计划单据"));
        // The generated report ids are kept as text, so a contains check on the report's id is
        // enough.
        assertTrue(execution.getString("planreportbillids_tag").contains(report.getPkValue().toString()));

        // 工具栏“新增”打开编报准备的新单据，带上当前体系
        dispatcher.clickItem(list, "toolbarap", "tblnew");
        // The new bill form is the last view the dispatcher opened.
        FormView created = dispatcher.getViews().get(dispatcher.getViews().size() - 1);
        assertEquals("fpm_reportpreparation", created.getFormShowParameter().getFormId());
        // The system id arrives as the string custom parameter "2001".
        assertEquals("2001", created.getFormShowParameter().getCustomParam("bodysysmanage"));
    }

    @Test
    public void savingEnablingAndGeneratingRefuseWhatTheChecksForbid() {
        // Here the default stop time is 64800 and the controlled-level time is 72000, which is
        // later than the default, so the save is refused.
        assertEquals("RP-001:受控层级停报时间应小于等于默认停报时间",
                operate("save", preparation(3001L, "RP-001", 64800, 72000)).getAllErrorOrValidateInfo().get(0).getMessage());
        // Both records have valid times and both are saved; neither is enabled yet.
        operate("save", preparation(3001L, "RP-001", 72000, 64800), preparation(3002L, "RP-002", 72000, 64800));
        // Generating before enabling is refused, and the message is prefixed with the record's
        // number.
        assertEquals("RP-001:编报准备“RP-001”未启用，不能生成资金计划单据。",
                OperationServiceHelper.executeOperate("genreportop", "fpm_reportpreparation", new Object[]{3001L}, OperateOption.create())
                        .getAllErrorOrValidateInfo().get(0).getMessage());
        OperationServiceHelper.executeOperate("enable", "fpm_reportpreparation", new Object[]{3001L}, OperateOption.create());
        // Both records share system 2001 and report type 300, so 3002 cannot be enabled while 3001
        // is enabled.
        assertEquals("RP-002:启用失败，同一个体系+编报类型下的编报准备记录仅可以有一条，而编码RP-001记录已启用，请确认后再操作",
                OperationServiceHelper.executeOperate("enable", "fpm_reportpreparation", new Object[]{3002L}, OperateOption.create())
                        .getAllErrorOrValidateInfo().get(0).getMessage());
        // The first generation creates the reports; the second finds that every template already
        // has its report.
        OperationServiceHelper.executeOperate("genreportop", "fpm_reportpreparation", new Object[]{3001L}, OperateOption.create());
        OperationResult again = OperationServiceHelper.executeOperate("genreportop", "fpm_reportpreparation", new Object[]{3001L}, OperateOption.create());
        assertEquals("RP-001:所有模板已生成对应的计划单据，不再重复生成", again.getAllErrorOrValidateInfo().get(0).getMessage());
    }

    private static FormView openList(FormDispatcher dispatcher) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("fpm_reportpreparation_list");
        parameter.setBillFormId("fpm_reportpreparation");
        return dispatcher.openForm(parameter);
    }

    /**
     * Runs the named operation on in-memory preparations through the service helper, without
     * opening a form.
     */
    private static OperationResult operate(String operation, DynamicObject... preparations) {
        return OperationServiceHelper.executeOperate(operation, "fpm_reportpreparation", preparations, OperateOption.create());
    }

    /**
     * 月度编报的编报准备（未启用）：期初前 5 天开始申报，期末前 3 天停报，组织两级及以下受控。
     */
    private static DynamicObject preparation(long id, String number, int stopTime, int controlledStopTime) {
        // Only id, number and the two stop times vary between calls. The id and number tell
        // records apart in the single-enabled check.
        return DataStore.fromJson("fpm_reportpreparation", Map.ofEntries(Map.entry("id", id), Map.entry("number", number),
                Map.entry("bodysysmanage", 2001L), Map.entry("orgreporttype", 300L), Map.entry("enable", "0"),
                Map.entry("declarestartdate", "PERIOD_START_BEFORE"), Map.entry("declaredays", 5),
                Map.entry("stopreportdate", "PERIOD_END_BEFORE"), Map.entry("stopreportdays", 3),
                Map.entry("defaultstopreptime", stopTime), Map.entry("isaccreportsubdefine", true),
                Map.entry("reportsublevel", "TWO_AND_BELOW"), Map.entry("contrlevelstopreptime", controlledStopTime),
                Map.entry("convexratetable", 10L), Map.entry("convexratedate", "PERIOD_STARTDAY_CUR")));
    }

    private static Date date(LocalDateTime time) {
        // Uses the JVM default zone so that expected instants match local wall-clock times such as
        // 20:00.
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
