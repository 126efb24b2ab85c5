package kd.tmc.fpm.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.tmc.fpm.formplugin.report.ScenarioData;

/**
 * 编报进度：选定体系下的编报期间后，按单据状态统计该期间的报表数与占比，画出饼图。
 */
public class ReportProgressManagerPluginTest {

    @Test
    public void choosingPeriodCountsReportsByStatus() {
        ScenarioData.load("report-progress.json");
        FormDispatcher dispatcher = new FormDispatcher();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fpm_reportprogress");
        FormView progress = dispatcher.openForm(parameter);

        dispatcher.setValue(progress, "reportperiod", 1302L, -1);

        List<String> shown = progress.getShown();
        assertTrue(shown.contains("control totalcount.setText: [3]"), String.valueOf(shown));
        assertTrue(shown.contains("control stagecount.setText: [1]"), String.valueOf(shown));
        assertTrue(shown.contains("control committedcount.setText: [1]"), String.valueOf(shown));
        assertTrue(shown.contains("control effectedpercent.setText: [33.34%]"), String.valueOf(shown));
        assertTrue(shown.contains("visible(true): datapanel"), String.valueOf(shown));
    }
}
