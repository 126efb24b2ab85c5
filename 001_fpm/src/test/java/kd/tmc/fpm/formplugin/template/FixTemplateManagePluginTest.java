/*
 * Designs a fixed template through nested dialogs. The layout dialog moves a dimension, member
 * pickers fill two row levels, and the subject-property dialog opens a formula dialog for row 0.
 * The formula dialog must be confirmed before the property dialog, so its returned expression
 * reaches that row before the property dialog is confirmed and the template is saved. Asserts read
 * the stored layout, members, subject formula and metric, and the serialized spread commands. The
 * last test runs a whole scenario through HostRunner rather than step by step.
 */
package kd.tmc.fpm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.form.control.Spread;
import kd.bos.host.HostRunner;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.tmc.fpm.business.domain.enums.TemplateType;

/**
 * 固定模板设计：按基本信息新建模板，调整维度布局（币别移到第二层行维），选科目、币别成员，
 * 第一个科目设为公式项、经公式界面填公式后确认科目属性，保存；模板连同布局、维度成员、指标存下，表格显示模板预览；
 * 换预览的编报类型后按存下的布局重画（科目在外层、有计划数）。
 */
public class FixTemplateManagePluginTest {

    @BeforeEach
    public void setUp() {
        TemplateTestData.setUp();
    }

    @Test
    public void designedTemplateIsSavedAndShownOnTheSpread() {
        FormDispatcher dispatcher = new FormDispatcher();
        FormView view = TemplateTestData.openNew(dispatcher, "fpm_template_fixed", TemplateType.FIXED, "TPL-001", "月度资金计划表");

        dispatcher.invokeOperation(view, "dimlayoutop");
        FormView layout = TemplateTestData.lastOpened(dispatcher);
        // Layout row index 1 becomes a row dimension at level 2, which the layout assert later
        // finds as Currency "row2".
        dispatcher.setValue(layout, "dimtype", "row", 1);
        dispatcher.setValue(layout, "dimlevel", 2, 1);
        dispatcher.invokeOperation(layout, "confirmop");
        TemplateTestData.pickMembers(dispatcher, view, "lv1rowdimmembertext", "3011", "3012");
        TemplateTestData.pickMembers(dispatcher, view, "lv2rowdimmembertext", "1000007");
        dispatcher.invokeOperation(view, "setsubjectprop");
        FormView setting = TemplateTestData.lastOpened(dispatcher);
        // Ways "C" on row 0 makes the first subject a formula item, and the formula button on the
        // same row opens the formula dialog.
        dispatcher.setValue(setting, "ways", "C", 0);
        dispatcher.clickButton(setting, "formula", 0);
        FormView formula = TemplateTestData.lastOpened(dispatcher);
        // The expression refers to subjects by id in brackets, while the description shows the
        // subject name.
        dispatcher.setValue(formula, "expression", "[3012]", -1);
        dispatcher.setValue(formula, "expressiondesc", "[经营支出]", -1);
        dispatcher.invokeOperation(formula, "comfirm");
        // The property dialog's shown messages are passed as the failure text, so a refusal shows
        // up in the test report.
        assertTrue(dispatcher.invokeOperation(setting, "confirm").isSuccess(), setting.getShown().toString());
        dispatcher.invokeOperation(view, "saveandview");

        List<DynamicObject> templates = DataStore.loadAll("fpm_template");
        assertEquals(1, templates.size());
        DynamicObject template = templates.get(0);
        assertEquals("月度资金计划表", template.getString("name"));
        Map<String, String> layoutByDim = new TreeMap<>();
        template.getDynamicObjectCollection("layoutentry").forEach(row -> layoutByDim.put(row.getString("layoutdim.number"),
                row.getString("dimtype") + row.getInt("dimlevel")));
        // Worked example: Org stays page level 0, Subjects row 1 and Period column 1, while
        // Currency moved to row level 2 in the dialog.
        assertEquals(Map.of("Org", "page0", "Currency", "row2", "Period", "col1", "Subjects", "row1"), layoutByDim);
        Map<Long, List<Long>> membersByDim = new TreeMap<>();
        template.getDynamicObjectCollection("dimsettingentry").forEach(row -> membersByDim.put(row.getLong("dim"),
                row.getDynamicObjectCollection("plantemplatemember").stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toList())));
        // Members are grouped by dimension id; the entries under 1000005 and 1000003 are the ones
        // holding the picked subject and currency members.
        assertEquals(List.of(3011L, 3012L), membersByDim.get(1000005L));
        assertEquals(List.of(1000007L), membersByDim.get(1000003L));
        assertEquals(2, template.getDynamicObjectCollection("subjecttentry").size());
        assertEquals("[3012]", template.getDynamicObjectCollection("subjecttentry").get(0).getString("formula"));
        // The first metric row must be of type PLANAMT.
        assertEquals("PLANAMT", template.getDynamicObjectCollection("metricentry").get(0).getString("metrictype"));
        Spread spread = view.getControl("reportdata");
        String commands = JSON.toJSONString(spread.getCommandBatches());
        assertTrue(commands.contains("经营收入") && commands.contains("经营支出") && commands.contains("2030年1月"), commands);

        // Counting the batches first lets the check below look only at commands sent after the
        // report type changes.
        int sent = spread.getCommandBatches().size();
        // Clearing the type and then setting it makes the second setValue a real change, even if
        // this type was already selected.
        dispatcher.setValue(view, "viewreporttype", null, -1);
        dispatcher.setValue(view, "viewreporttype", TemplateTestData.REPORT_TYPE_ID, -1);
        String preview = JSON.toJSONString(spread.getCommandBatches().subList(sent, spread.getCommandBatches().size()));
        // The header cell at row 0, column 0 is expected with three spaces of padding on each
        // side.
        assertTrue(preview.contains("计划数") && preview.contains("{\"r\":0,\"c\":0,\"v\":\"   计划科目   \"}"), preview);
    }

    /**
     * 公式界面确认时拒绝引用模板科目以外的科目的公式，不带回科目属性。
     */
    @Test
    public void formulaNamingASubjectOutsideTheTemplateIsRefused() {
        FormDispatcher dispatcher = new FormDispatcher();
        FormView view = TemplateTestData.openNew(dispatcher, "fpm_template_fixed", TemplateType.FIXED, "TPL-001", "月度资金计划表");
        TemplateTestData.pickMembers(dispatcher, view, "lv1rowdimmembertext", "3011", "3012");
        dispatcher.invokeOperation(view, "setsubjectprop");
        FormView setting = TemplateTestData.lastOpened(dispatcher);
        dispatcher.setValue(setting, "ways", "C", 0);
        dispatcher.clickButton(setting, "formula", 0);
        FormView formula = TemplateTestData.lastOpened(dispatcher);
        // 3099 is not among the template's subjects, so confirming this expression must fail.
        dispatcher.setValue(formula, "expression", "[3012]-[3099]", -1);
        dispatcher.invokeOperation(formula, "comfirm");

        assertTrue(formula.getShown().contains("error: 公式中的科目[3099]不在模板的科目范围内，请确认后再操作。"), formula.getShown().toString());
        // The refusal leaves formuladesc empty on the property dialog's row 0, so nothing was
        // carried back.
        assertTrue(setting.getModel().getEntryRowEntity("entry", 0).getString("formuladesc").isEmpty());
    }

    /**
     * 从 ./run.sh 的起点按场景设科目公式：公式界面关闭时带回的数据（如子界面插件所建的 HashMap）写进科目属性，随模板存下。
     */
    @Test
    public void formulaReturnedByTheFormulaFormIsSavedWithTheTemplate() throws IOException {
        // HostRunner's output goes to a null stream; only the stored result is checked.
        new HostRunner(new PrintStream(OutputStream.nullOutputStream())).run(HostRunner.read("../scenarios/template-fixed.json"));

        DynamicObject subject = DataStore.loadAll("fpm_template").get(0).getDynamicObjectCollection("subjecttentry").get(0);
        // The formula must be stored exactly as the scenario's returned data carries it, including
        // the braces and the factor 0.8.
        assertEquals("{3012}*0.8", subject.getString("formula"));
    }
}
