/*
 * Designs a detail template through its form and checks what is stored. The layout dialog expands
 * the period, the member pickers fill the subject and currency column rows, and unticking
 * counterparty type on row index 4 also unticks counterparty name. setUp prepares the data through
 * TemplateTestData before each test. lastOpened fetches each dialog right after the action that
 * opens it, so the order of actions matters. Results are read back from "fpm_template" and from
 * the spread's serialized command batches.
 */
package kd.tmc.fpm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.form.control.Spread;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.tmc.fpm.business.domain.enums.TemplateType;

/**
 * 明细模板设计：新建明细模板，在维度布局里平铺展开期间，选科目、币别列的成员后保存；
 * 不选对手方类型时对手方名称随之不选；模板存下明细维度和主维度，展开期间时计划金额列隐藏，表格按期间成员展开显示。
 */
public class DetailTemplateManagePluginTest {

    @BeforeEach
    public void setUp() {
        TemplateTestData.setUp();
    }

    @Test
    public void designedDetailTemplateIsSavedAndShownOnTheSpread() {
        FormDispatcher dispatcher = new FormDispatcher();
        FormView view = TemplateTestData.openNew(dispatcher, "fpm_template_detail", TemplateType.DETAIL, "TPL-002", "月度资金明细表");

        dispatcher.invokeOperation(view, "dimlayoutop");
        FormView layout = TemplateTestData.lastOpened(dispatcher);
        // Layout row index 2 is ticked as expanded; the later isexpandmem check on the Period
        // layout row relies on this step.
        dispatcher.setValue(layout, "isopen", true, 2);
        dispatcher.invokeOperation(layout, "confirmop");
        // Column rows 0 and 2 receive the picked members, which the asserts find as subjects 3011,
        // 3012 and currency 1000007.
        dispatcher.clickButton(view, "colmembertext", 0);
        TemplateTestData.pickInTree(dispatcher, TemplateTestData.lastOpened(dispatcher), "3011", "3012");
        dispatcher.clickButton(view, "colmembertext", 2);
        TemplateTestData.pickInTree(dispatcher, TemplateTestData.lastOpened(dispatcher), "1000007");
        // 不选对手方类型（第 5 行），对手方名称随之不选
        dispatcher.setValue(view, "colselect", false, 4);
        dispatcher.invokeOperation(view, "saveandview");

        List<DynamicObject> templates = DataStore.loadAll("fpm_template");
        // Exactly one template must be stored after saveandview.
        assertEquals(1, templates.size());
        DynamicObject template = templates.get(0);
        assertEquals("DET", template.getString("templatetype"));
        assertEquals(List.of(3011L, 3012L), ids(template.getDynamicObjectCollection("subjectmember")));
        assertEquals(List.of(1000007L), ids(template.getDynamicObjectCollection("currencymember")));
        DynamicObject periodLayout = template.getDynamicObjectCollection("layoutentry").stream()
                .filter(row -> "Period".equals(row.getString("layoutdim.number"))).findFirst().get();
        assertTrue(periodLayout.getBoolean("isexpandmem"));
        List<Long> hiddenDetailDims = template.getDynamicObjectCollection("dimsettingentry").stream()
                .filter(row -> row.getBoolean("isdetaildim") && row.getBoolean("ishide")).map(row -> row.getLong("dim")).collect(Collectors.toList());
        assertEquals(List.of("对手方类型", "对手方名称", "计划金额"), hiddenDetailDims.stream()
                .map(id -> DataStore.load("fpm_detailplanfields", id).getString("fieldname")).collect(Collectors.toList()));
        Spread spread = view.getControl("reportdata");
        String commands = JSON.toJSONString(spread.getCommandBatches());
        // The serialized commands must contain both the subject header and a period member name.
        assertTrue(commands.contains("计划科目") && commands.contains("2030年1月"), commands);
    }

    private static List<Long> ids(List<DynamicObject> members) {
        // Maps multi-select rows to their base-data ids through fbasedataid.id, keeping entry
        // order.
        return members.stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toList());
    }
}
