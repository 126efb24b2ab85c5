/*
 * Each test loads its data with ScenarioData.load, opens forms through a FormDispatcher and checks
 * either the texts a view has shown or the stack of opened views. The progress test reads setText
 * entries for named controls and the visibility of datapanel. The link test treats the last entry
 * of getViews as the newest view and uses getParentView to reach the link container shared by the
 * list and the opened sub-report.
 */
package kd.tmc.fpm.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.fpm.formplugin.report.ReportFixture;
import kd.tmc.fpm.formplugin.report.ScenarioData;

/**
 * 编报进度：选定体系下的编报期间后，按单据状态统计该期间的报表数与占比，画出饼图；
 * 联查多于五张的子表时先在联查容器中列出，点击的子表在容器的页签中打开。
 */
public class ReportProgressManagerPluginTest {

    @Test
    public void choosingPeriodCountsReportsByStatus() {
        ScenarioData.load("report-progress.json");
        FormDispatcher dispatcher = new FormDispatcher();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fpm_reportprogress");
        FormView progress = dispatcher.openForm(parameter);

        // Choosing period 1302 is what fills in the counts; no search or button is invoked after
        // it.
        dispatcher.setValue(progress, "reportperiod", 1302L, -1);

        List<String> shown = progress.getShown();
        assertTrue(shown.contains("control totalcount.setText: [3]"), String.valueOf(shown));
        assertTrue(shown.contains("control stagecount.setText: [1]"), String.valueOf(shown));
        assertTrue(shown.contains("control committedcount.setText: [1]"), String.valueOf(shown));
        // The percentage is text with two decimals and a percent sign, checked for the three
        // reports of period 1302.
        assertTrue(shown.contains("control effectedpercent.setText: [33.34%]"), String.valueOf(shown));
        assertTrue(shown.contains("visible(true): datapanel"), String.valueOf(shown));
    }

    @Test
    public void linkingMoreThanFiveSubReportsListsThemAndOpensTheClickedOne() {
        ScenarioData.load("report-link-subreports.json");
        FormDispatcher dispatcher = new FormDispatcher();
        FormView plan = ReportFixture.openPlan(dispatcher, 1620000000000001701L);
        dispatcher.invokeOperation(plan, "linksearchchild");
        // linksearchchild found more than five sub-reports, so the newest view is a list hosted
        // inside the fpm_linksubreport container rather than a plan form.
        ListView list = (ListView) dispatcher.getViews().get(dispatcher.getViews().size() - 1);
        assertEquals("fpm_linksubreport", list.getParentView().getFormShowParameter().getFormId());

        // 过滤面板的条件不缩小联查到的子表
        dispatcher.run(() -> list.search(Map.of("billno", List.of("FP-202401-S01"))));
        // Still six rows after filtering on one bill number: the linked set is fixed, and the
        // filter panel does not narrow it.
        assertEquals(6, list.<BillList>getControl(ListView.BILL_LIST_KEY).getData().size());
        // 点击的子表在联查容器的页签中打开
        dispatcher.run(() -> list.hyperLinkClick("billno", 1620000000000001753L));
        FormView child = dispatcher.getViews().get(dispatcher.getViews().size() - 1);
        assertEquals("fpm_reportplan", child.getFormShowParameter().getFormId());
        // The clicked report opens in the container's tabap tab, so it shares the list's parent
        // view, as the next check confirms.
        assertEquals("tabap", child.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(list.getParentView(), child.getParentView());
        // Read as Number before longValue, because the custom parameter comes back as an Object of
        // whatever numeric type the form stored.
        assertEquals(1620000000000001753L, ((Number) child.getFormShowParameter().getCustomParam("report_id")).longValue());
    }
}
