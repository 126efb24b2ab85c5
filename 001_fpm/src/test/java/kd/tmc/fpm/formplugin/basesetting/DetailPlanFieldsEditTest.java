/*
 * Each test builds a new body system and opens the detail plan field form on it. It then drives
 * edits and the saveop operation through the dispatcher. Finally it checks either the stored
 * fpm_detailplanfields rows for that system or the tip and error text the form shows.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 明细计划字段维护：界面载入体系的 16 个明细计划字段，启用一个自定义字段后保存写回明细计划字段，新增行保存为新的明细计划字段；
 * 隐藏被明细模板引用（且在模板里可见）的字段、给自定义字段选基础资料类型、可见字段缺显示名称，都被拒绝。
 */
public class DetailPlanFieldsEditTest {

    /**
     * The tests rely on the loaded rows arriving in a fixed order, with CONTRACT_NAME at index 4
     * and EXTRA_1 at index 8.
     */
    private static final int CONTRACT_NAME_ROW = 4;

    private static final int EXTRA_1_ROW = 8;

    private final FormDispatcher dispatcher = new FormDispatcher();

    private long systemId;

    private FormView view;

    @BeforeEach
    public void setUp() {
        systemId = BaseSettingFormFixture.newSystem();
        view = BaseSettingFormFixture.open(dispatcher, "fpm_detailplanfields_db");
    }

    @Test
    public void savingWritesTheEnabledCustomField() {
        assertEquals(16, view.getModel().getEntryRowCount("entryentity"));
        dispatcher.setValue(view, "isshow", true, EXTRA_1_ROW);
        dispatcher.setValue(view, "datatype", "TEXT", EXTRA_1_ROW);
        dispatcher.setValue(view, "fieldshowname", "项目编号", EXTRA_1_ROW);

        // The row is visible, typed and named. The refusal test shows that leaving the name out
        // makes this save fail.
        OperationResult result = dispatcher.invokeOperation(view, "saveop");

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject field = field("EXTRA_1");
        assertEquals("项目编号", field.getString("name"));
        assertEquals("TEXT", field.getString("datatype"));
        assertTrue(field.getBoolean("isshow"));
    }

    @Test
    public void savingStoresANewFieldBesideTheStoredOnes() {
        dispatcher.invokeOperation(view, "newentry");
        // newentry appends after the 16 loaded rows, so the new row has index 16.
        dispatcher.setValue(view, "fieldname", "自定义字段9", 16);
        dispatcher.setValue(view, "isshow", true, 16);
        dispatcher.setValue(view, "datatype", "AMOUNT", 16);
        dispatcher.setValue(view, "fieldshowname", "预计手续费", 16);

        OperationResult result = dispatcher.invokeOperation(view, "saveop");

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject field = BusinessDataServiceHelper.loadSingle("fpm_detailplanfields", "id,name,sort", new QFilter[]{
                new QFilter("bodysys", "=", systemId), new QFilter("fieldname", "=", "自定义字段9")});
        assertEquals("预计手续费", field.getString("name"));
        // Sort 17 places the new field after the 16 existing ones, and the form then shows 17
        // rows.
        assertEquals(17, field.getInt("sort"));
        assertEquals(17, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void referencedHiddenBasedataOrUnnamedFieldsAreRefused() {
        long counterpartyType = (Long) field("CONNTERPARTY_TYPE").getPkValue();
        long contractName = (Long) field("CONTRACT_NAME").getPkValue();
        // The template references CONNTERPARTY_TYPE as visible and CONTRACT_NAME as hidden, so
        // only the first one blocks hiding.
        BaseSettingFormFixture.put("fpm_template", Map.of("number", "TPL-DET", "name", "明细计划模板", "templatetype", "DET",
                "model", systemId, "dimsettingentry", List.of(Map.of("dim", counterpartyType, "ishide", false),
                        Map.of("dim", contractName, "ishide", true))));
        // Hiding row 0 is refused with a tip, and its value is put back to true.
        dispatcher.setValue(view, "isshow", false, 0);
        assertEquals("tip: 此字段已被模板引用并已被选中不可设置为不可见。", BaseSettingFormFixture.lastShown(view));
        assertEquals(true, view.getModel().getValue("isshow", 0));
        // CONTRACT_NAME is referenced only as hidden in the template, so hiding its row is
        // allowed.
        dispatcher.setValue(view, "isshow", false, CONTRACT_NAME_ROW);
        assertEquals(false, view.getModel().getValue("isshow", CONTRACT_NAME_ROW));

        dispatcher.setValue(view, "datatype", "BASEDATA", EXTRA_1_ROW);
        assertEquals("tip: 自定义字段暂不支持基础资料和多列表基础资料类型", BaseSettingFormFixture.lastShown(view));

        // The row is visible but its display name is left empty, so the save fails with the
        // required-field message.
        dispatcher.setValue(view, "isshow", true, EXTRA_1_ROW);
        dispatcher.setValue(view, "datatype", "TEXT", EXTRA_1_ROW);
        OperationResult result = dispatcher.invokeOperation(view, "saveop");
        assertFalse(result.isSuccess());
        assertEquals("可见字段的显示名称和数据类型必填。", result.getAllErrorInfo().get(0).getMessage());
    }

    /**
     * Loads one stored field of this test's system by its detail dimension type.
     */
    private DynamicObject field(String detailDimType) {
        return BusinessDataServiceHelper.loadSingle("fpm_detailplanfields", "id,name,datatype,isshow", new QFilter[]{
                new QFilter("bodysys", "=", systemId), new QFilter("detaildimtype", "=", detailDimType)});
    }
}
