/*
 * Follows the state that an approval dispose bill pushes onto its linked collect bills through
 * save, submit, audit, unaudit and delete. Each step reloads the dispose from the store before the
 * next operation, so each operation sees what the previous one wrote. assertCollect reads a
 * collect bill's approval status, bill number and dispose id. A dispose with no entries cannot be
 * submitted.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 审批处理单：保存时关联的收支计划采集单变为报批中并记下处理单，审核后为已报批，反审核回到报批中，删除后解除关联；
 * 没有申报信息的处理单不能提交。
 */
public class ApprovalDisposeOpTest {

    @BeforeEach
    public void setUp() {
        InoutPoolFixture.reset();
        // One inflow and one outflow collect bill, both with billstatus overridden to B.
        InoutPoolFixture.collect(501L, "IOC-001", "{inoutdirection:'In',billstatus:'B'}");
        InoutPoolFixture.collect(502L, "IOC-002", "{inoutdirection:'Out',billstatus:'B'}");
    }

    @Test
    public void linkedCollectBillsFollowTheDispose() {
        DynamicObject dispose = BusinessDataServiceHelper.newDynamicObject("fpm_approvaldispose");
        dispose.set("billno", "AD-001");
        // Each entry links one collect bill by its id.
        dispose.getDynamicObjectCollection("entryentity").addNew().set("entry_applyinfoid", 501L);
        dispose.getDynamicObjectCollection("entryentity").addNew().set("entry_applyinfoid", 502L);
        OperationResult saved = operate("save", dispose);
        assertTrue(saved.isSuccess(), saved.getMessage());
        Object id = saved.getSuccessPkIds().get(0);
        DynamicObject stored = DataStore.load("fpm_approvaldispose", id);
        // The counts split the linked bills by direction: 501 is In and 502 is Out, one each.
        assertEquals(1, stored.getInt("flowincount"));
        assertEquals(1, stored.getInt("flowoutcount"));
        // After save the linked bill is in approval B and carries the dispose's number and id.
        assertCollect(501L, "B", "AD-001", id);

        assertTrue(operate("submit", stored).isSuccess());
        // Reloaded, so audit works on the state submit stored rather than on the copy held here.
        assertTrue(operate("audit", DataStore.load("fpm_approvaldispose", id)).isSuccess());
        assertCollect(502L, "C", "AD-001", id);
        // Audit also moved 502's own billstatus from B to C.
        assertEquals("C", DataStore.load("fpm_inoutcollect", 502L).getString("billstatus"));

        assertTrue(operate("unaudit", DataStore.load("fpm_approvaldispose", id)).isSuccess());
        // Unaudit brings the approval status back to B and keeps the link.
        assertCollect(502L, "B", "AD-001", id);

        assertTrue(operate("delete", DataStore.load("fpm_approvaldispose", id)).isSuccess());
        // Delete clears the link on both bills: approval status A, empty number and id 0.
        assertCollect(501L, "A", "", 0L);
        assertCollect(502L, "A", "", 0L);
    }

    @Test
    public void submitWithoutEntriesIsRefused() {
        // Never saved and without entries.
        DynamicObject dispose = BusinessDataServiceHelper.newDynamicObject("fpm_approvaldispose");
        dispose.set("billno", "AD-000");

        OperationResult result = operate("submit", dispose);

        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("提交失败，收支计划申报信息不能为空！"));
    }

    /**
     * Runs one operation on a single dispose with default options.
     */
    private static OperationResult operate(String operation, DynamicObject dispose) {
        return OperationServiceHelper.executeOperate(operation, "fpm_approvaldispose",
                new DynamicObject[]{dispose}, OperateOption.create());
    }

    private static void assertCollect(long id, String approvalStatus, String billNo, Object disposeId) {
        DynamicObject collect = DataStore.load("fpm_inoutcollect", id);
        assertEquals(approvalStatus, collect.getString("approvalstatus"));
        assertEquals(billNo, collect.getString("approvalbillno"));
        // disposeId comes from getSuccessPkIds as an Object, so it is unboxed through Number to
        // compare with the stored long.
        assertEquals(((Number) disposeId).longValue(), collect.getLong("approvalbillid"));
    }
}
