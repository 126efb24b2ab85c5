package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 在表格上编制资金计划表：录入金额与说明，汇总科目与公式科目随之重算，保存后存储里是各科目的计划数，
 * 导出的 Excel 里是表上的数；编制、提交、审核后发起的调整可以提交。
 */
public class ReportPlanPluginTest {

    private static final long DECEMBER = 2302L;

    @Test
    public void compiledAmountsRecalculateFormulasAndAreSavedAndExported() throws IOException {
        ReportFixture.load("report-plan-compile.json");
        FormDispatcher dispatcher = new FormDispatcher();
        FormView plan = ReportFixture.openPlan(dispatcher, ReportFixture.REPORT_ID);
        // 行 3、4 为科目“销售回款”“采购付款”，列 1 为 12 月计划数，列 2 为说明
        ReportFixture.edit(dispatcher, plan, 3, 1, "1200");
        ReportFixture.edit(dispatcher, plan, 4, 1, "-300.5");
        ReportFixture.edit(dispatcher, plan, 3, 2, "含12月到期应收账款");
        dispatcher.invokeOperation(plan, "save");

        // 经营现金净流量为两者之和，收支净额按公式 [销售回款]-[采购付款]（减负数即加）
        assertEquals(Map.of(2401L, "899.5", 2402L, "1200", 2403L, "-300.5", 2404L, "1500.5"),
                ReportFixture.planAmounts(ReportFixture.REPORT_ID, DECEMBER));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(ReportFixture.REPORT_ID, "fpm_report");
        assertTrue(report.getBoolean("initflag"));
        assertTrue(report.getDynamicObjectCollection("detailentry").stream()
                .anyMatch(row -> "含12月到期应收账款".equals(row.getString("remark"))));

        dispatcher.invokeOperation(plan, "exportexcel");
        String url = plan.getShown().stream().filter(s -> s.startsWith("download: ")).findFirst().get().substring(10);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(
                CacheFactory.getCommonCacheFactory().getTempFileCache().get(url)))) {
            Sheet sheet = workbook.getSheetAt(0);
            Row sales = null;
            for (Row row : sheet) {
                if (row.getCell(0) != null && row.getCell(0).toString().trim().equals("销售回款")) {
                    sales = row;
                }
            }
            assertEquals(1200d, Double.parseDouble(sales.getCell(1).toString()));
        }
        dispatcher.closeForm(plan, null);
    }

    @Test
    public void summedAmountIsSavedAtTheDecimalScale() {
        ReportFixture.load("report-plan-compile.json");
        FormDispatcher dispatcher = new FormDispatcher();
        FormView plan = ReportFixture.openPlan(dispatcher, ReportFixture.REPORT_ID);
        ReportFixture.edit(dispatcher, plan, 3, 1, "800.1");
        ReportFixture.edit(dispatcher, plan, 4, 1, "0.2");
        dispatcher.invokeOperation(plan, "save");

        // 汇总按 double 相加得 800.3000000000001，存进库里的小数列四舍五入到 10 位小数
        DynamicObject total = BusinessDataServiceHelper.loadSingle(ReportFixture.REPORT_ID, "fpm_report")
                .getDynamicObjectCollection("maindimentry").stream()
                .filter(row -> row.getLong("subjectmem.id") == 2401L && row.getDynamicObject("periodmem") != null).findFirst().get();
        assertEquals(new BigDecimal("800.3000000000"), total.getBigDecimal("planamt"));
        dispatcher.closeForm(plan, null);
    }

    @Test
    public void changeOfAnAuditedCompiledReportIsSubmitted() {
        ReportFixture.load("plan-change-compiled.json");
        FormDispatcher dispatcher = new FormDispatcher();
        FormView plan = ReportFixture.openPlan(dispatcher, 2705L);
        ReportFixture.edit(dispatcher, plan, 3, 1, "880");
        ReportFixture.edit(dispatcher, plan, 4, 1, "310");
        dispatcher.invokeOperation(plan, "save");
        dispatcher.invokeOperation(plan, "submit");
        dispatcher.invokeOperation(plan, "audit");
        dispatcher.closeForm(plan, null);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("fpm_report_list");
        list.setBillFormId("fpm_report");
        FormView reports = dispatcher.openForm(list);
        BillList billList = reports.getControl(ListView.BILL_LIST_KEY);
        dispatcher.run(() -> billList.selectRows(2705L));
        dispatcher.invokeOperation(reports, "adjust");
        FormView change = ScenarioData.lastView(dispatcher, "fpm_reportplan_adjust");
        ReportFixture.edit(dispatcher, change, 3, 2, "120");
        dispatcher.setValue(change, "adjustreason", "12月回款增加", -1);
        dispatcher.invokeOperation(change, "submitadjustplan");
        dispatcher.answerConfirm(change, "submit", MessageBoxResult.Yes);

        // 编制时没有写的预占用、已执行额度存成 0，公式科目“收支净额”的可用余额才算得出来
        assertEquals("B", DataStore.load("fpm_reportplan_adjust", change.getModel().getValue("id")).getString("billstatus"));
    }

    @Test
    public void textOrScientificNotationInAnAmountCellIsRefused() {
        ReportFixture.load("report-plan-compile.json");
        FormDispatcher dispatcher = new FormDispatcher();
        FormView plan = ReportFixture.openPlan(dispatcher, ReportFixture.REPORT_ID);
        ReportFixture.edit(dispatcher, plan, 4, 1, "abc");
        ReportFixture.edit(dispatcher, plan, 4, 1, "4.5E+2");
        dispatcher.invokeOperation(plan, "save");

        assertTrue(plan.getShown().contains("error: 单元格B5为金额类型单元格，请填写正确的值。"), plan.getShown().toString());
        assertTrue(plan.getShown().contains("error: 暂不支持科学计数法的数字（存在精度损失），请填写正确的值。"), plan.getShown().toString());
        assertEquals("0", ReportFixture.planAmounts(ReportFixture.REPORT_ID, DECEMBER).get(2403L));
        dispatcher.closeForm(plan, null);
    }
}
