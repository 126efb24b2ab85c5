/*
 * Drives FpmControlRpcService through payment-bill operations and checks lockamt and realamt on
 * the first maindimentry row of report 701 after each step. run prepares a control log under a
 * version string made from the bill id and the operation, then calls the write, release or delete
 * method picked by the op-type code. Steps within a test build on one another, while the scenario
 * is reloaded before each test. Some tests change actpayamt on the stored bill between steps to
 * vary the amount. The refusal test checks the returned error text and that no execute-plan row
 * was written.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.host.HostRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 计划控制：付款单按匹配规则匹配到已审核编制表的数据，提交时预占、付款时实占（并释放预占），
 * 释放和删除把金额还回去，超出刚性控制的单据被拒绝。数据取自场景 scenarios/plan-control.json。
 */
public class FpmControlRpcServiceTest {

    /**
     * A single instance serves every step of one test, and the amounts carry over through the
     * stored data.
     */
    private final FpmControlRpcService service = new FpmControlRpcService();

    @BeforeEach
    public void setUp() throws IOException {
        HostRunner.load(HostRunner.read("../scenarios/plan-control.json"));
    }

    @Test
    public void payBillPreOccupiesUsesAndDeletesThePlanAmount() {
        // Trace for bill 2001: submit C locks 300; pay A moves it to realamt; cancelpay B returns
        // it to lockamt; unsubmit E clears it, giving 0/0.
        run(2001L, "submit", "C");
        assertAmounts("300", "0");
        run(2001L, "pay", "A");
        assertAmounts("0", "300");
        run(2001L, "cancelpay", "B");
        assertAmounts("300", "0");
        run(2001L, "unsubmit", "E");
        assertAmounts("0", "0");
        // After unsubmit, every execute-plan row still marked deleteflag 0 must have
        // executeoperatorstatus C.
        assertEquals(0, QueryServiceHelper.query("fpm_executeplan", "id", new QFilter[]{
                new QFilter("deleteflag", "=", "0"), new QFilter("executeoperatorstatus", "<>", "C")}).size());
    }

    @Test
    public void releasesGiveTheAmountsBack() {
        run(2001L, "submit", "C");
        DynamicObject bill = DataStore.load("cas_paybill", 2001L);
        // With actpayamt lowered to 100 after submit, pay moves only 100 into realamt and 200
        // stays locked.
        bill.set("actpayamt", 100);
        DataStore.save(bill);
        run(2001L, "pay", "A");
        assertAmounts("200", "100");
        // audit D releases the remaining 200 lock, and refund F then gives back the 100 real
        // amount.
        run(2001L, "audit", "D");
        assertAmounts("0", "100");
        run(2001L, "refund", "F");
        assertAmounts("0", "0");
    }

    @Test
    public void aSecondRefundReleasesOnlyItsOwnAmount() {
        // Bill 2004 is paid without a submit; after actpayamt is set to 300 the refund leaves
        // realamt at 700.
        run(2004L, "pay", "A");
        DynamicObject bill = DataStore.load("cas_paybill", 2004L);
        bill.set("actpayamt", 300);
        DataStore.save(bill);
        run(2004L, "refund", "F");
        assertAmounts("0", "700");
        bill.set("actpayamt", 200);
        DataStore.save(bill);
        // Called directly because run would reuse the version "2004-refund"; the new version makes
        // this a separate refund, which takes 700 down by 200 to 500.
        service.prepareControlLog(bill(2004L), "2004-refund-2", "refund", "F");
        service.releaseControlNumber(bill(2004L), "2004-refund-2");
        assertAmounts("0", "500");
    }

    @Test
    public void auditAfterAFullPaymentWritesNoRelease() {
        // A full payment of bill 2002 moves 900 to realamt; audit must then leave exactly one D
        // row for the bill and change no amount.
        run(2002L, "submit", "C");
        run(2002L, "pay", "A");
        run(2002L, "audit", "D");
        assertAmounts("0", "900");
        assertEquals(1, QueryServiceHelper.query("fpm_executeplan", "id", new QFilter[]{
                new QFilter("bizbillid", "=", 2002L), new QFilter("planexecuteop", "=", "D")}).size());
    }

    @Test
    public void cancelPayAfterARefundUndoesTheRefund() {
        run(2002L, "submit", "C");
        run(2002L, "pay", "A");
        run(2002L, "refund", "F");
        assertAmounts("0", "0");
        // cancelpay after a refund puts the 900 back into lockamt, and no undeleted F row may
        // remain.
        run(2002L, "cancelpay", "B");
        assertAmounts("900", "0");
        assertEquals(0, QueryServiceHelper.query("fpm_executeplan", "id", new QFilter[]{
                new QFilter("planexecuteop", "=", "F"), new QFilter("deleteflag", "=", "0")}).size());
    }

    @Test
    public void billBeyondRigidControlIsRefused() {
        // 2001's submit locks 300 first; the message's remaining 700 is what is left for 2002,
        // which needs 900.
        run(2001L, "submit", "C");

        ControlResult result = FpmSerializeUtil.deserialize(
                service.prepareControlLog(bill(2002L), "FK-002-submit", "submit", "C"), ControlResult.class);

        assertTrue(result.getSuccessIdList().isEmpty());
        assertEquals("资金计划额度不足，单据【FK-002】匹配到的【总部/人民币/2024年6月/采购付款】的资金计划余额不足，"
                + "当前剩余可用金额【700.00元】，预计本次占用（实际扣减）【900.00元】", result.getErrIdMsgInfo().get(2002L));
        // No execute-plan row is written for the refused bill, and 2001's lock of 300 stays as it
        // was.
        assertEquals(0, QueryServiceHelper.query("fpm_executeplan", "id",
                new QFilter[]{new QFilter("bizbillid", "=", 2002L)}).size());
        assertAmounts("300", "0");
    }

    /**
     * 业务单据的一次操作：先准备执行记录，再按操作类型写入、释放或删除（版本按单据和操作区分）。
     */
    private void run(long billId, String operation, String opType) {
        DynamicObject[] bills = bill(billId);
        // The version depends only on bill and operation, so a second identical operation on the
        // same bill in one test would reuse it.
        String version = billId + "-" + operation;
        service.prepareControlLog(bills, version, operation, opType);
        switch (opType) {
            case "C":
                service.writePreOccupyNumber(bills, version);
                break;
            case "D":
                service.releasePreOccupyNumber(bills, version);
                break;
            case "E":
                service.deletePreOccupyNumber(bills, version);
                break;
            case "A":
                service.writeControlNumber(bills, version);
                break;
            case "F":
                service.releaseControlNumber(bills, version);
                break;
            // The default branch handles "B" (cancelpay), and so does any code not listed above.
            default:
                service.deleteControlNumber(bills, version);
        }
    }

    private static DynamicObject[] bill(long id) {
        // The bill is loaded anew on each call, so values saved with DataStore.save between steps
        // are seen.
        return new DynamicObject[]{DataStore.load("cas_paybill", id)};
    }

    private static void assertAmounts(String lockAmt, String realAmt) {
        // Only the first maindimentry row of report 701 is checked; every test relies on the
        // matched data being that row.
        DynamicObject row = DataStore.load("fpm_report", 701L).getDynamicObjectCollection("maindimentry").get(0);
        // compareTo ignores scale, and the failure message shows the actual value.
        assertEquals(0, new BigDecimal(lockAmt).compareTo(row.getBigDecimal("lockamt")), "lockamt " + row.getBigDecimal("lockamt"));
        assertEquals(0, new BigDecimal(realAmt).compareTo(row.getBigDecimal("realamt")), "realamt " + row.getBigDecimal("realamt"));
    }
}
