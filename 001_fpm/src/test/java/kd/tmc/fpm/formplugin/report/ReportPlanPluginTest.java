/*
 * Exercises compiling a report on its sheet through ReportFixture.edit, then checks the stored
 * plan amounts per subject under period 2302. Other tests check the saved decimal scale, rejection
 * of bad numbers, the exported workbook, smart fetch from collection bills and submission of a
 * later adjustment. Most tests load "report-plan-compile.json", open REPORT_ID, and read results
 * through ReportFixture.planAmounts, a map from subject id to amount text. Some tests change
 * templates or insert data through DataStore before opening the report; the cycle test shows that
 * opening the report is where the template's formulas are checked.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 在表格上编制资金计划表：录入金额与说明，汇总科目与公式科目随之重算，保存后存储里是各科目的计划数，
 * 导出的 Excel 里是表上的数；编制、提交、审核后发起的调整可以提交。
 */
public class ReportPlanPluginTest {

    /**
     * Period member id under which planAmounts reads the amounts entered in column 1.
     */
    private static final long DECEMBER = 2302L;

    @Test
    public void compiledAmountsRecalculateFormulasAndAreSavedAndExported() throws IOException {
        ReportFixture.load("report-plan-compile.json");
        FormDispatcher dispatcher = new FormDispatcher();
        FormView plan = ReportFixture.openPlan(dispatcher, ReportFixture.REPORT_ID);
        // 行 3、4 为科目“销售回款”“采购付款”，列 1 为 12 月计划数，列 2 为说明
        ReportFixture.edit(dispatcher, plan, 3, 1, "1200");
        // Edit takes zero-based row and column, so row 4, column 1 is cell B5, the cell named in
        // the error text of the bad-number test.
        ReportFixture.edit(dispatcher, plan, 4, 1, "-300.5");
        ReportFixture.edit(dispatcher, plan, 3, 2, "含12月到期应收账款");
        dispatcher.invokeOperation(plan, "save");

        // 经营现金净流量为两者之和，收支净额按公式 [销售回款]-[采购付款]（减负数即加）
        assertEquals(Map.of(2401L, "899.5", 2402L, "1200", 2403L, "-300.5", 2404L, "1500.5"),
                ReportFixture.planAmounts(ReportFixture.REPORT_ID, DECEMBER));
        DynamicObject report = BusinessDataServiceHelper.loadSingle(ReportFixture.REPORT_ID, "fpm_report");
        assertTrue(report.getBoolean("initflag"));
        // The text entered in column 2 is stored as the remark of a detail entry row.
        assertTrue(report.getDynamicObjectCollection("detailentry").stream()
                .anyMatch(row -> "含12月到期应收账款".equals(row.getString("remark"))));

        dispatcher.invokeOperation(plan, "exportexcel");
        // The view shows "download: " followed by a temp-file cache key; substring(10) removes
        // exactly that ten-character prefix.
        String url = plan.getShown().stream().filter(s -> s.startsWith("download: ")).findFirst().get().substring(10);
        // The cached bytes are read as an XLSX workbook by Apache POI, and try-with-resources
        // closes it.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(
                CacheFactory.getCommonCacheFactory().getTempFileCache().get(url)))) {
            Sheet sheet = workbook.getSheetAt(0);
            Row sales = null;
            for (Row row : sheet) {
                // Keeps the last row whose first cell, trimmed, is the subject name. If no row
                // matches, sales stays null and the assert below throws a NullPointerException.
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
        // BigDecimal.equals also compares scale, so the expected value is written with all ten
        // decimals.
        assertEquals(new BigDecimal("800.3000000000"), total.getBigDecimal("planamt"));
        dispatcher.closeForm(plan, null);
    }

    @Test
    public void cyclicSubjectFormulasAreReportedAsACircle() {
        ReportFixture.load("report-plan-compile.json");
        // 销售回款改为公式科目 [收支净额]，与收支净额 [销售回款]-[采购付款] 互相引用；汇总科目经营现金净流量先取到它们
        for (String entity : new String[]{"fpm_template", "fpm_template_bak"}) {
            DynamicObject template = DataStore.loadAll(entity).get(0);
            // Entry index 1 is the sales subject. Setting reportways to "C" with a formula turns
            // it into a formula subject that references 2404.
            DynamicObject sales = template.getDynamicObjectCollection("subjecttentry").get(1);
            sales.set("reportways", "C");
            sales.set("formula", "[2404]");
            DataStore.save(template);
        }
        // Opening the report is what throws; no operation is invoked.
        KDBizException e = assertThrows(KDBizException.class,
                () -> ReportFixture.openPlan(new FormDispatcher(), ReportFixture.REPORT_ID));

        assertTrue(e.getMessage().contains("公式存在循环引用"), e.getMessage());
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
        FormView reports = ScenarioData.openReportList(dispatcher);
        ScenarioData.selectReports(dispatcher, reports, 2705L);
        dispatcher.invokeOperation(reports, "adjust");
        FormView change = ScenarioData.lastView(dispatcher, "fpm_reportplan_adjust");
        // On the adjustment form, column 2 is where the adjustment amount is entered, here 120 on
        // row 3.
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
        // The same cell is edited twice. "abc" is refused as a non-amount and "4.5E+2" as
        // scientific notation, and each refusal adds its own error to the shown messages.
        ReportFixture.edit(dispatcher, plan, 4, 1, "4.5E+2");
        dispatcher.invokeOperation(plan, "save");

        assertTrue(plan.getShown().contains("error: 单元格B5为金额类型单元格，请填写正确的值。"), plan.getShown().toString());
        assertTrue(plan.getShown().contains("error: 暂不支持科学计数法的数字（存在精度损失），请填写正确的值。"), plan.getShown().toString());
        // Neither refused value reaches storage, so subject 2403 stays at "0" after save.
        assertEquals("0", ReportFixture.planAmounts(ReportFixture.REPORT_ID, DECEMBER).get(2403L));
        dispatcher.closeForm(plan, null);
    }

    @Test
    public void smartValueOfTwoBillsOnOneRowIsConvertedOnce() {
        ReportFixture.load("report-plan-compile.json");
        DynamicObject template = DataStore.load("fpm_template_bak", 2601L);
        // The backup template 2601 gets the thousands unit and smart-fetch mode FILLPLANAMT. The
        // confirmation key later is "smartplangetval." followed by this mode.
        template.set("amountunit", "thousand");
        template.set("smartgetvalset", "FILLPLANAMT");
        DataStore.save(template);
        put("fpm_detailplanfields", "{id:2801,bodysys:2001,fieldname:'计划金额',datatype:'AMOUNT',detaildimtype:'plan_amount'}");
        put("bos_entityobject", "{id:'fpm_inoutcollect',number:'fpm_inoutcollect',name:'收支计划采集单'}");
        // The match rule maps four dimensions by name with EQUALS, and maps the plan amount field
        // to the bill's currentplanamount.
        put("fpm_matchrule", "{id:2901,number:'MR01',name:'编制取数',bodysys:2001,businessbill:'fpm_inoutcollect',fetchpurpose:'PlanReport',"
                + "enable:'1',status:'C',entryentity:[" + mapping(2101, "fundorg") + "," + mapping(2102, "currency") + ","
                + mapping(2103, "contractname") + "," + mapping(2104, "remark") + ","
                + "{entry_dimensiontype:'fpm_detailplanfields',entry_dimensiondetail:2801,entry_businessbillfield:'currentplanamount'}]}");
        // Both bills share every mapped dimension field, so they fall on one row of the plan. Only
        // id, number and amount differ.
        String bill = "{fundorg:100001,currency:1,contractname:'2026年12月',remark:'销售回款',";
        put("fpm_inoutcollect", bill + "id:2951,billno:'IO-1',currentplanamount:1000}");
        put("fpm_inoutcollect", bill + "id:2952,billno:'IO-2',currentplanamount:2000}");
        FormDispatcher dispatcher = new FormDispatcher();
        FormView plan = ReportFixture.openPlan(dispatcher, ReportFixture.REPORT_ID);
        // The report is saved before the fetch is run.
        dispatcher.invokeOperation(plan, "save");
        dispatcher.invokeOperation(plan, "smartplangetval");
        dispatcher.answerConfirm(plan, "smartplangetval.FILLPLANAMT", MessageBoxResult.Yes);

        // 两张单据 1000 元、2000 元落在同一行，按模板单位千元各折算一次后相加为 3
        assertEquals("3", ReportFixture.planAmounts(ReportFixture.REPORT_ID, DECEMBER).get(2402L));
        // Worked example: 1000 / 1000 + 2000 / 1000 = 3. Converting the summed row a second time
        // would give 0.003 instead.
        dispatcher.closeForm(plan, null);
    }

    /**
     * Builds one match-rule entry in fastjson's relaxed syntax, with unquoted keys and single
     * quotes. It matches the dimension's name to the bill field with EQUALS.
     */
    private static String mapping(long dimension, String field) {
        return "{entry_dimensiontype:'fpm_dimension',entry_dimensiondetail:" + dimension + ",entry_businessbillfield:'" + field
                + "',entry_matchprop:'Name',entry_maprelation:'EQUALS'}";
    }

    /**
     * Parses relaxed JSON into an entity of the given type and saves it.
     */
    private static void put(String entity, String json) {
        DataStore.save(DataStore.fromJson(entity, JSON.parseObject(json)));
    }
}
