/*
 * Walks one template pair through release, cancel release, disable, enable and delete on the list.
 * Each step goes through operate, which selects a row and then invokes the operation. Each check
 * depends on the state that the earlier operations left, so the order of the calls inside the test
 * matters. Stored state is read back with stored.
 */
package kd.tmc.fpm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.list.ListView;

/**
 * 模板列表上的生命周期：主表要等关联的子表发布后才能发布；主表发布时子表不能撤销发布、不能禁用；
 * 主表撤销发布后可禁用、启用；删除子表时主表里对它的关联清掉，科目改回手工录入。
 */
public class TemplateManageListTest {

    /**
     * The dispatcher that opened the list; operate invokes every operation through it.
     */
    private final FormDispatcher dispatcher = new FormDispatcher();

    private ListView list;

    @BeforeEach
    public void setUp() {
        TemplateTestData.setUp();
        TemplateTestData.storeMainAndSubTemplates();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fpm_template");
        parameter.setFormId("fpm_template_list");
        list = (ListView) dispatcher.openForm(parameter);
        dispatcher.run(() -> list.search(Collections.singletonMap("model", List.of(TemplateTestData.SYSTEM_ID))));
    }

    @Test
    public void lifeCycleFollowsTheMainSubTemplateLink() {
        // Main 4001 cannot be released while its linked sub 4002 is unreleased, and the error
        // names the sub's number.
        assertEquals("TPL-001:所关联的子表【TPL-002】未发布。", operate(4001L, "releaseop").getAllErrorInfo().get(0).getMessage());
        assertTrue(operate(4002L, "releaseop").isSuccess());
        assertTrue(operate(4001L, "releaseop").isSuccess());
        assertTrue(stored(4001L).getBoolean("releasestatus"));
        // While main 4001 is released, the sub can be neither unreleased nor disabled; each
        // refusal names the main template.
        assertEquals("TPL-002:当前模板所关联的主表【TPL-001(月度资金计划表)】为发布状态，暂不允许撤销发布，请确认。",
                operate(4002L, "cancelrelease").getAllErrorInfo().get(0).getMessage());
        assertEquals("TPL-002:禁用失败，请先解除当前模板与月度资金计划表模板的主子表关联关系后再操作。",
                operate(4002L, "disable").getAllErrorInfo().get(0).getMessage());

        // Cancelling the main's release first is what lets the disable and enable calls that
        // follow succeed.
        assertTrue(operate(4001L, "cancelrelease").isSuccess());
        assertTrue(operate(4001L, "disable").isSuccess());
        assertFalse(stored(4001L).getBoolean("enable"));
        assertTrue(operate(4001L, "enable").isSuccess());
        // Deleting sub 4002 succeeds once the main is no longer released, even though main row S01
        // still links to it.
        assertTrue(operate(4002L, "delete").isSuccess());

        assertNull(stored(4002L));
        DynamicObject main = stored(4001L);
        assertFalse(main.getBoolean("releasestatus"));
        assertTrue(main.getBoolean("enable"));
        // Deleting the sub unlinks it from the main: subtemplatecount goes from 1 to 0, S01's
        // subtemplate is cleared, and reportways goes from D back to A.
        assertEquals(0, main.getInt("subtemplatecount"));
        DynamicObject s01 = main.getDynamicObjectCollection("subjecttentry").get(0);
        assertNull(s01.get("subtemplate"));
        assertEquals("A", s01.getString("reportways"));
        BillList billList = list.getControl(ListView.BILL_LIST_KEY);
        // Only 4001 remains in the list data after the delete.
        assertEquals(List.of(4001L), billList.getData().stream().map(row -> row.getPkValue()).collect(Collectors.toList()));
    }

    /**
     * Selects row pk before invoking, so the operation acts on that template.
     */
    private OperationResult operate(long pk, String operation) {
        BillList billList = list.getControl(ListView.BILL_LIST_KEY);
        dispatcher.run(() -> billList.selectRows(pk));
        return dispatcher.invokeOperation(list, operation);
    }

    /**
     * Loads the stored template directly; it returns null once the template is deleted, as the
     * check after the delete relies on.
     */
    private static DynamicObject stored(long id) {
        return DataStore.load("fpm_template", id);
    }
}
