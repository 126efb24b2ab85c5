/*
 * Runs approval and unaudit on three collect bills in one batch each. The errors are gathered by
 * primary key, so that already-approved and abandoned bills each show their own message while the
 * plain bill passes.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.db.DataStore;

/**
 * 收支计划采集单的报批和反审核：已报批、已作废的单据各以自己的提示被拒，其余的通过。
 */
public class InoutCollectValidateTest {

    @BeforeEach
    public void setUp() {
        InoutPoolFixture.reset();
        // 601 keeps the defaults, 602 is already approved (C) and 603 is abandoned.
        InoutPoolFixture.collect(601L, "IOC-101", "{}");
        InoutPoolFixture.collect(602L, "IOC-102", "{approvalstatus:'C'}");
        InoutPoolFixture.collect(603L, "IOC-103", "{abandonstatus:true}");
    }

    @Test
    public void approvedAndAbandonedBillsAreRefused() {
        // 601 is missing from the error map, so approval let it through.
        Map<Object, String> approval = errors(operate("approval"));
        assertEquals(Map.of(602L, "IOC-102:报批失败，只有未报批的单据才可以执行报批操作",
                603L, "IOC-103:报批失败，已作废单据不能执行报批操作"), approval);

        Map<Object, String> unaudit = errors(operate("unaudit"));
        assertEquals(Map.of(602L, "IOC-102:操作失败，已报批的单据不支持进行反审核处理！",
                603L, "IOC-103:操作失败，已废弃的单据不支持进行反审核处理！"), unaudit);
        // 601 passed unaudit too, which moved its billstatus from the fixture's C to A.
        assertEquals("A", DataStore.load("fpm_inoutcollect", 601L).getString("billstatus"));
    }

    private static OperationResult operate(String operation) {
        // Bills are reloaded on every call, so unaudit sees what approval stored.
        DynamicObject[] bills = List.of(601L, 602L, 603L).stream()
                .map(id -> DataStore.load("fpm_inoutcollect", id)).toArray(DynamicObject[]::new);
        return OperationServiceHelper.executeOperate(operation, "fpm_inoutcollect", bills, OperateOption.create());
    }

    private static Map<Object, String> errors(OperationResult result) {
        // Keyed by primary key so the comparison with Map.of ignores the order in which errors
        // were reported.
        Map<Object, String> errors = new TreeMap<>();
        result.getAllErrorInfo().forEach(e -> errors.put(e.getPkValue(), e.getMessage()));
        return errors;
    }
}
