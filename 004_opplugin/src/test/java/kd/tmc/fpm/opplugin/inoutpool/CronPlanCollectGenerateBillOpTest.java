/*
 * Runs the generate operation on recurring income and expense templates and checks the collect
 * bills it creates. The option variable GENERATE_OPERATOR_VARIABLE_DAYS sets how many days ahead
 * bills are made. Generated bills are found through crontemplateid. A disabled template is
 * refused. A monthly template set on day 31 must produce each month's last day, including in
 * shorter months. Another test drives the import plugin directly and checks the defaults it fills
 * into a bare row.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 周期性计划收支模板：启用的模板按收支周期在未来天数内生成收支计划采集单并记下生成记录，禁用的模板被拒；
 * 每月 31 日的模板在短月取月末，不跳过当月；
 * 引入的模板补上默认值。
 */
public class CronPlanCollectGenerateBillOpTest {

    @BeforeEach
    public void setUp() {
        InoutPoolFixture.reset();
        // Weekly cycle repeating every one period, In direction, amount 200; the two templates
        // differ only in id, number and enable.
        String template = "{billstatus:'C',inoutcycle:'Week',repeatcycle:1,firstexpectdate:'2024-01-01',applyorg:100001,"
                + "applyuser:100,fundorg:100001,inoutdirection:'In',currency:1,expectcashamount:200,currentplanamount:200,";
        InoutPoolFixture.put("fpm_cronplanmaintain", template + "id:701,billno:'CPT-001',enable:true}");
        InoutPoolFixture.put("fpm_cronplanmaintain", template + "id:702,billno:'CPT-002',enable:false}");
    }

    @Test
    public void enabledTemplateGeneratesWeeklyCollectBills() {
        OperateOption option = OperateOption.create();
        // Generates 13 days ahead; within that window the weekly cycle is expected to yield two
        // bills.
        option.setVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS", "13");
        DynamicObject[] templates = {DataStore.load("fpm_cronplanmaintain", 701L), DataStore.load("fpm_cronplanmaintain", 702L)};

        OperationResult result = OperationServiceHelper.executeOperate("generatecollbill", "fpm_cronplanmaintain", templates, option);

        // 702 has enable false, so only 701 succeeds and 702 gets the not-usable error.
        assertEquals(List.of(701L), result.getSuccessPkIds());
        assertEquals("CPT-002:模板:CPT-002不可用", result.getAllErrorInfo().get(0).getMessage());
        DynamicObject[] bills = BusinessDataServiceHelper.load("fpm_inoutcollect", "id,expectdate,datasource,inoutdirection",
                new QFilter[]{new QFilter("crontemplateid", "=", 701L)});
        assertEquals(2, bills.length);
        Date today = DateUtils.getCurrentDate();
        for (DynamicObject bill : bills) {
            // No bill is dated before today, although firstexpectdate lies in the past.
            assertFalse(bill.getDate("expectdate").before(today));
            assertEquals("CronPlan", bill.getString("datasource"));
            assertEquals("In", bill.getString("inoutdirection"));
        }
        DynamicObject template = DataStore.load("fpm_cronplanmaintain", 701L);
        // One generation record per bill; the recent date matches the second loaded bill's
        // expectdate.
        assertEquals(2, template.getDynamicObjectCollection("entryentity").size());
        assertEquals(bills[1].getDate("expectdate"), template.getDate("recentrecordexpectdate"));
    }

    @Test
    public void monthlyTemplateOnTheThirtyFirstKeepsEachMonthsLastDay() {
        LocalDate today = LocalDate.now();
        // Picks day 28 of a month with 31 days that is not before today. If today is day 10 of a
        // 30-day month, this month's 28th is tried first. That month is too short, so the loop
        // moves to the next month's 28th and stops once the month has 31 days.
        LocalDate recent = (today.getDayOfMonth() > 28 ? today.plusMonths(1) : today).withDayOfMonth(28);
        while (recent.lengthOfMonth() < 31) {
            recent = recent.plusMonths(1);
        }
        // 40 days past day 28 of a 31-day month covers that month's 31st and the whole of the next
        // month. It ends 9 to 12 days into the month after, so two month ends fall in range.
        LocalDate lastDate = recent.plusDays(40);
        // firstexpectdate on a 31st sets the target day, and recentrecordexpectdate makes
        // generation continue after recent.
        InoutPoolFixture.put("fpm_cronplanmaintain", "{id:703,billno:'CPT-031',billstatus:'C',enable:true,inoutcycle:'Month',"
                + "repeatcycle:1,firstexpectdate:'2024-01-31',recentrecordexpectdate:'" + recent + "',applyorg:100001,applyuser:100,"
                + "fundorg:100001,inoutdirection:'Out',currency:1,expectcashamount:500,currentplanamount:500}");
        OperateOption option = OperateOption.create();
        // Days from today to lastDate, so the generation window ends exactly on lastDate.
        option.setVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS", String.valueOf(lastDate.toEpochDay() - today.toEpochDay()));

        OperationServiceHelper.executeOperate("generatecollbill", "fpm_cronplanmaintain",
                new DynamicObject[]{DataStore.load("fpm_cronplanmaintain", 703L)}, option);

        List<LocalDate> expected = new ArrayList<>();
        // Expected dates are each month's last day after recent and up to lastDate. A following
        // 30-day month thus expects its 30th instead of being skipped.
        for (LocalDate month = recent.withDayOfMonth(1); !month.isAfter(lastDate); month = month.plusMonths(1)) {
            LocalDate date = month.withDayOfMonth(month.lengthOfMonth());
            if (date.isAfter(recent) && !date.isAfter(lastDate)) {
                expected.add(date);
            }
        }
        // Converted in the system zone to LocalDate and sorted, so the comparison does not depend
        // on load order.
        List<LocalDate> generated = Arrays.stream(BusinessDataServiceHelper.load("fpm_inoutcollect", "id,expectdate",
                new QFilter[]{new QFilter("crontemplateid", "=", 703L)}))
                .map(bill -> bill.getDate("expectdate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate())
                .sorted().collect(Collectors.toList());
        assertEquals(expected, generated);
    }

    @Test
    public void importedTemplateGetsDefaults() {
        CronPlanTemplateImportOp plugin = new CronPlanTemplateImportOp();
        // The plugin runs without a page; the context only names the template form.
        plugin.setContext(new ImportContext("fpm_cronplanmaintain", null));
        ImportLogger logger = new ImportLogger();

        // The row gives only number, amount and remark, so every other field checked below must
        // come from defaults.
        ApiResult result = plugin.importData(Arrays.asList(new ImportBillData(JSON.parseObject(
                "{billno:'CPT-IMP',expectcashamount:900,remark:'物业费'}"), 1)), logger);

        // The logs go into the failure message, so a failed row shows why.
        assertTrue(logger.getFailedRows().isEmpty(), String.valueOf(logger.getLogs()));
        @SuppressWarnings("unchecked")
        Object id = ((List<Map<String, Object>>) result.getData()).get(0).get("id");
        DynamicObject template = DataStore.load("fpm_cronplanmaintain", id);
        assertEquals("Month", template.getString("inoutcycle"));
        assertEquals(1, template.getInt("repeatcycle"));
        // The fund org defaults to 100001, the org set in the request context by
        // InoutPoolFixture.reset.
        assertEquals(100001L, template.getDynamicObject("fundorg").getLong("id"));
        assertEquals("CNY", template.getDynamicObject("currency").getString("number"));
        // compareTo instead of equals, so amounts whose BigDecimal scale differs still count as
        // equal.
        assertEquals(0, template.getBigDecimal("currentplanamount").compareTo(template.getBigDecimal("expectcashamount")));
    }
}
