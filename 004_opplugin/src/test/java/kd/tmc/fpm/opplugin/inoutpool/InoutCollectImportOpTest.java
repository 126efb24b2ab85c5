/*
 * Imports a collect bill row that holds only number, amount and remark through the import plugin.
 * The test then checks the defaults saved with it, taken from the request context and fixed
 * values.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;

/**
 * 收支计划采集单引入：引入文件只给了金额和日期的单据，保存时补上暂存状态、当前组织和用户、资金使用部门、
 * 付款方向、人民币和当期计划金额。
 */
public class InoutCollectImportOpTest {

    @BeforeEach
    public void setUp() {
        // Provides user 100, org 100001 and currency CNY, which the defaults below point to.
        InoutPoolFixture.reset();
    }

    @Test
    public void importFillsDefaultsOfMissingFields() {
        InoutCollectImportOp plugin = new InoutCollectImportOp();
        plugin.setContext(new ImportContext("fpm_inoutcollect", null));
        ImportLogger logger = new ImportLogger();
        // Row index 1 is passed with the JSON row; the row has no date, direction, org or
        // currency.
        List<ImportBillData> bills = Arrays.asList(new ImportBillData(JSON.parseObject(
                "{billno:'IMP-001',expectcashamount:800,remark:'房租'}"), 1));

        ApiResult result = plugin.importData(bills, logger);

        // Any failed row fails the test with the logger's messages.
        assertTrue(logger.getFailedRows().isEmpty(), String.valueOf(logger.getLogs()));
        @SuppressWarnings("unchecked")
        Object id = ((List<Map<String, Object>>) result.getData()).get(0).get("id");
        DynamicObject bill = DataStore.load("fpm_inoutcollect", id);
        // A is the stored draft status.
        assertEquals("A", bill.getString("billstatus"));
        // Org, fund org and user all come from the request context set in reset.
        assertEquals(100001L, bill.getDynamicObject("applyorg").getLong("id"));
        assertEquals(100001L, bill.getDynamicObject("fundorg").getLong("id"));
        assertEquals(100L, bill.getDynamicObject("applyuser").getLong("id"));
        assertEquals("CNY", bill.getDynamicObject("currency").getString("number"));
        assertEquals("Out", bill.getString("inoutdirection"));
        assertEquals("HandNew", bill.getString("datasource"));
        // The current plan amount copies the expected amount; compareTo ignores a difference in
        // scale.
        assertEquals(0, bill.getBigDecimal("currentplanamount").compareTo(bill.getBigDecimal("expectcashamount")));
        // The current plan date is set to the same value as the expected date.
        assertEquals(bill.getDate("expectdate"), bill.getDate("currentplandate"));
    }
}
