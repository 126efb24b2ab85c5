/*
 * Opens each report with a ReportShowParameter, fills filter fields, runs search through the
 * reportfilterap control and exports with exportexcel. The downloaded file is read back from the
 * temp file cache with POI, and the text of its cells is compared. export first runs an empty
 * search and expects the required-field error, then fills organisation, period and report-specific
 * fields. exportTexts normalises cell texts so that amounts compare as plain integers.
 */
package kd.tmc.fpm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.form.control.Spread;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;

/**
 * 汇总表、计划执行分析表、资金头寸表：按过滤条件查出表格并导出 Excel，导出的文件里是该期间的计划数据
 * （头寸表另有期初余额和期末余额）；少填必录的过滤条件时不查询。
 */
public class PlanReportsExportTest {

    /**
     * JUnit 5 creates a new test instance per test method by default, so each test gets its own
     * dispatcher.
     */
    private final FormDispatcher dispatcher = new FormDispatcher();

    @Test
    public void eachReportIsQueriedAndExportedToExcel() throws IOException {
        ScenarioData.load("plan-reports.json");

        // null leaves the analysis index unset; only the execution analysis report needs it.
        List<String> summary = export("fpm_reportplansummary", null);
        assertTrue(summary.contains("流入") && summary.contains("1000") && summary.contains("800") && summary.contains("200"),
                String.valueOf(summary));

        // The analysis index value is a comma-joined list of index codes, here plan amount and
        // actual amount.
        List<String> analysis = export("fpm_reportplanexecanalys", "PLANAMT,ACTAMT");
        assertTrue(analysis.contains("经营收入") && analysis.contains("1000") && analysis.contains("300"), String.valueOf(analysis));
        // 小计列按同类指标列求和：计划数小计 1000、实占数小计 300
        assertEquals(2, Collections.frequency(analysis, "1000"), String.valueOf(analysis));
        assertEquals(2, Collections.frequency(analysis, "300"), String.valueOf(analysis));

        List<String> position = export("fpm_fundpositiontable", null);
        // The position table carries an opening balance of 5000 and a closing balance of 5200
        // besides the plan data.
        assertTrue(position.contains("期初余额") && position.contains("5000") && position.contains("5200"), String.valueOf(position));
    }

    @Test
    public void summaryTotalRowSumsTheOrgs() throws IOException {
        ScenarioData.load("plan-summary-total.json");
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("fpm_reportplansummary");
        FormView report = dispatcher.openForm(parameter);
        // Two organisations are chosen so the total row has two rows to add.
        dispatcher.setValue(report, "org", List.of(1201L, 1203L), -1);
        dispatcher.setValue(report, "period", List.of(1302L), -1);
        ReportFilter filter = report.getControl("reportfilterap");
        dispatcher.run(filter::search);

        // 合计行（第 6 行）各列是两个组织行之和：流入 5000 + 2000，流出 3600 + 1600，净流入 1400 + 400（库里的数带 10 位小数）
        String commands = JSON.toJSONString(((Spread) report.getControl("spreadap")).getCommandBatches());
        assertTrue(commands.contains("{\"r\":3,\"c\":1,\"v\":\"5000.0000000000\"},{\"r\":4,\"c\":1,\"v\":\"2000.0000000000\"}")
                && commands.contains("{\"r\":3,\"c\":3,\"v\":\"3600.0000000000\"},{\"r\":4,\"c\":3,\"v\":\"1600.0000000000\"}")
                && commands.contains("{\"r\":3,\"c\":5,\"v\":\"1400.0000000000\"},{\"r\":4,\"c\":5,\"v\":\"400.0000000000\"}"), commands);
        assertTrue(commands.contains("{\"r\":5,\"c\":1,\"f\":\"=SUM(B4,B5)\"}") && commands.contains("{\"r\":5,\"c\":3,\"f\":\"=SUM(D4,D5)\"}")
                && commands.contains("{\"r\":5,\"c\":5,\"f\":\"=SUM(F4,F5)\"}"), commands);

        // 导出文件的合计行带着这些和（各含小计列）
        List<String> texts = exportTexts(report);
        int total = texts.indexOf("合计");
        // After the label come three pairs, each a column and its subtotal: 7000 = 5000 + 2000,
        // 5200 = 3600 + 1600, 1800 = 1400 + 400.
        assertEquals(List.of("合计", "7000", "7000", "5200", "5200", "1800", "1800"), texts.subList(total, total + 7));
    }

    /**
     * 打开报表，先不选编报主体查询（必录项不能为空，不出表），再选上主体和期间查询并导出，返回导出文件各单元格的文本。
     */
    private List<String> export(String formId, String analysisIndex) throws IOException {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        FormView report = dispatcher.openForm(parameter);
        ReportFilter filter = report.getControl("reportfilterap");
        dispatcher.run(filter::search);
        // The first search runs before any field is set, so the required-field error must appear
        // and no table is produced.
        assertTrue(report.getShown().contains("error: 必录项不能为空"), String.valueOf(report.getShown()));

        dispatcher.setValue(report, "org", List.of(1201L), -1);
        dispatcher.setValue(report, "period", List.of(1302L), -1);
        // The fund position table also needs a fund position account before its search succeeds.
        if ("fpm_fundpositiontable".equals(formId)) {
            dispatcher.setValue(report, "fundpositionacct", List.of(2001L), -1);
        }
        if (analysisIndex != null) {
            dispatcher.setValue(report, "analysisindex", analysisIndex, -1);
        }
        dispatcher.run(filter::search);
        return exportTexts(report);
    }

    /**
     * 导出报表，返回导出文件各单元格的文本。
     */
    private List<String> exportTexts(FormView report) throws IOException {
        dispatcher.invokeOperation(report, "exportexcel");
        // The first shown item starting with "download: " carries the cache key after the prefix.
        // If none exists, an AssertionError lists everything shown so the failure is readable.
        String url = report.getShown().stream().filter(item -> item.startsWith("download: ")).findFirst()
                .orElseThrow(() -> new AssertionError(String.valueOf(report.getShown()))).substring("download: ".length());
        byte[] file = CacheFactory.getCommonCacheFactory().getTempFileCache().get(url);
        List<String> texts = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        // Try-with-resources closes the workbook. POI's sheet, row and cell iterators yield only
        // cells present in the file, so list positions are not grid positions.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(file))) {
            for (Sheet sheet : workbook) {
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        // DataFormatter gives the displayed text. Trimming, removing thousands
                        // separators and stripping an all-zero fraction turns "5,200.00" into
                        // "5200"; "33.50" keeps its fraction.
                        texts.add(formatter.formatCellValue(cell).trim().replace(",", "").replaceAll("\\.0+$", ""));
                    }
                }
            }
        }
        return texts;
    }
}
