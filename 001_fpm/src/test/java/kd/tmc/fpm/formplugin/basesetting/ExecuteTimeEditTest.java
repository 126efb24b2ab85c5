/*
 * Drives the execution-time form through a FormDispatcher. setUp registers the pay-processing bill
 * entity, opens the form, sets the system on the header and adds one business-bill row at index 0,
 * and each test fills operation times on that row. The first test saves and reads the stored
 * operation rules back; the second checks the prompt when the cancel-preemption time is picked
 * before any preemption time, and the refusal when two times share one operation.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;

/**
 * 控制执行时机：在界面上给付款处理选预占时机并选它为实占单据（实占记录带出默认的付款、取消付款操作），
 * 保存后写出每个操作的执行时机规则；预占与释放预占选了同一操作时保存被拒，未设预占时机时不能选取消预占时机。
 */
public class ExecuteTimeEditTest {

    /**
     * JUnit 5 creates a new test instance per test method, so each test gets its own dispatcher
     * and its own open views.
     */
    private final FormDispatcher dispatcher = new FormDispatcher();

    private FormView view;

    @BeforeEach
    public void setUp() {
        long systemId = BaseSettingFormFixture.newSystem();
        BaseSettingFormFixture.put("bos_entityobject", Map.of("id", "cas_paybill", "number", "cas_paybill", "name", "付款处理"));
        view = BaseSettingFormFixture.open(dispatcher, "fpm_executetime");
        // Row -1 targets the header; the 0 used below targets the first entry row, which btn_add
        // creates.
        dispatcher.setValue(view, "bodysys", systemId, -1);
        dispatcher.clickItem(view, "advcontoolbarap", "btn_add");
        dispatcher.setValue(view, "entry_businessbill", "cas_paybill", 0);
    }

    @Test
    public void savingWritesTheOperationRulesOfPreemptedAndActualTimes() {
        pick("entry_preemptedtime", "提交", "submit");
        dispatcher.setValue(view, "entry_actualbusinessbill", new Object[]{"cas_paybill"}, 0);

        OperationResult result = dispatcher.invokeOperation(view, "save");

        assertTrue(result.isSuccess(), result.getMessage());
        // The deduction code is filled in on the row once the actual bill is chosen, with no pick
        // of its own.
        assertEquals("pay", view.getModel().getValue("entry_acldeductioncode", 0));
        Set<String> rules = DataStore.loadAll("bos_opbizruleset").stream()
                .map(rule -> rule.getString("opkey") + ":" + rule.getString("exectype")).collect(Collectors.toSet());
        // Exactly three rules are stored: the picked submit plus the two default actual-record
        // operations. The Set comparison ignores their order.
        assertEquals(Set.of("submit:C", "pay:A", "cancelpay:B"), rules);
    }

    @Test
    public void missingOrSharedTimesAreRefused() {
        dispatcher.clickButton(view, "entry_unpreempted");
        assertEquals("tip: 请先设置业务单据【付款处理】的预占记录操作时机", BaseSettingFormFixture.lastShown(view));

        pick("entry_preemptedtime", "提交", "submit");
        pick("entry_release", "提交", "submit");
        OperationResult result = dispatcher.invokeOperation(view, "save");

        assertFalse(result.isSuccess());
        assertEquals("保存失败，业务单据各项执行时机不可以绑定在同一个操作上。请检查业务单据【付款处理】对应的“预占时机、释放预占时机”时机操作选项！",
                result.getAllErrorInfo().get(0).getMessage());
        // A refused save must leave no rule records behind.
        assertEquals(List.of(), DataStore.loadAll("bos_opbizruleset"));
    }

    /**
     * 点操作时机字段，在弹出的业务单据操作列表里选一个操作。
     */
    private void pick(String field, String name, String key) {
        dispatcher.clickButton(view, field);
        List<FormView> views = dispatcher.getViews();
        // The operation list is the last opened view; closing it with a name/key map hands the
        // choice back to the field that opened it.
        dispatcher.closeForm(views.get(views.size() - 1), Map.of("name", name, "key", key));
    }
}
