/*
 * Static helpers for plan report tests. load replaces host data from a scenario file, and openPlan
 * opens the plan form on one report in write mode. edit sends a single cell change to that form's
 * spread as an updataValue event, and planAmounts reads the stored plan amounts of one period back
 * from the report. Tests are expected to call load before the other helpers so the report and its
 * rows exist.
 */
package kd.tmc.fpm.formplugin.report;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 编制表测试的共用数据与动作：数据取自同名场景文件（scenarios/ 下）的 "data"，即启用的资金计划体系、
 * 组织/币别/期间/科目成员、已发布的固定模板及由它生成的编制表；当前用户为管理员（100）。
 */
public final class ReportFixture {

    /** 场景里 2026 年 12 月的编制表。 */
    public static final long REPORT_ID = 1620000000000000001L;

    /**
     * No instances are needed; every member is static.
     */
    private ReportFixture() {
    }

    /**
     * 清空存储，放入场景文件的数据，设当前用户。
     */
    public static void load(String scenario) {
        try {
            // The path is relative to the working directory, resolved against the scenarios folder
            // one level up.
            HostRunner.load(HostRunner.read("../scenarios/" + scenario));
        } catch (IOException e) {
            // The IOException is wrapped unchecked so callers can use load without declaring it.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 以填报方式打开编制表（资金计划表界面）。
     */
    public static FormView openPlan(FormDispatcher dispatcher, long reportId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fpm_reportplan");
        parameter.setCustomParam("report_id", reportId);
        // pageType "write" selects the filling mode; report_id picks the report the form loads.
        parameter.setCustomParam("pageType", "write");
        return dispatcher.openForm(parameter);
    }

    /**
     * 在表格上改一个单元格。
     */
    public static void edit(FormDispatcher dispatcher, FormView view, int row, int col, Object value) {
        // LinkedHashMap keeps r, c, v in insertion order in the sent cell.
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("r", row);
        cell.put("c", col);
        cell.put("v", value);
        Map<String, Object> params = new HashMap<>();
        // The event payload takes a list of cells under "data"; this helper always sends exactly
        // one.
        params.put("data", List.of(cell));
        // "updataValue" is the event name the spread handler listens for, spelled as it stands.
        dispatcher.spreadEvent(view, "spreadap", "updataValue", params);
    }

    /**
     * 存储里编制表在该期间的计划数（去掉末尾零的文本），按科目成员 id。
     */
    public static Map<Long, String> planAmounts(long reportId, long periodId) {
        Map<Long, String> amounts = new HashMap<>();
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
            DynamicObject period = row.getDynamicObject("periodmem");
            // Rows with no period member, or with a different period, are skipped.
            if (period != null && period.getLong("id") == periodId) {
                // Keyed by subject member id, so a second row for the same subject and period
                // overwrites the first. stripTrailingZeros gives 1E+3 for 1000.0000000000, and
                // toPlainString turns that into "1000".
                amounts.put(row.getLong("subjectmem.id"), row.getBigDecimal("planamt").stripTrailingZeros().toPlainString());
            }
        }
        return amounts;
    }
}
