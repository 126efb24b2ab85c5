/*
 * Resets the store and puts user 100 at org 100001 in the request context. It seeds two audited
 * receipts, one with amount 5000 and one with 0, and an enabled scheme 901 whose condition
 * requires an amount above zero. Each test opens the execution form with a scheme id, chooses orgs
 * and confirms, then reads the generated collect bills and collect logs back from the store.
 * scheme() builds every scheme from one JSON template and rewrites it for pay bills.
 */
package kd.tmc.fpm.formplugin.collet.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 执行智能采集：从采集方案打开执行界面、选组织、点确定后，符合适用条件的收款单（付款单亦然）按方案的字段映射生成收支计划采集单，
 * 并写下采集日志；方案之外的组织、停用的方案和没有适用条件的方案各以代码自己的提示被拒或记入日志，
 * 公式取值转不成目标字段类型时日志记下方案和目标字段。
 */
public class ExecSmartCollectPluginTest {

    /**
     * Applicability condition "actual receipt amount > 0", so among the setUp data only REC-001
     * qualifies. fastjson accepts the unquoted keys.
     */
    private static final String CONDITION = "{filterCondition:{filterRow:[{fieldName:'actrecamt',compareType:'>',value:[0]}]}}";

    private final FormDispatcher dispatcher = new FormDispatcher();

    @BeforeEach
    public void setUp() {
        // Clears the store so that records from earlier tests, such as collect logs, cannot
        // satisfy the load(...)[0] lookups.
        DataStore.reset();
        RequestContext context = new RequestContext();
        context.setCurrUserId(100L);
        context.setOrgId(100001L);
        RequestContext.set(context);
        // creator:100 on the seeded bills points at this user, and the applyuser mapping reads it.
        put("bos_user", "{id:100,number:'admin',name:'管理员'}");
        put("bos_org", "{id:100001,number:'org1',name:'总部'}");
        put("bos_org", "{id:100003,number:'org3',name:'华南公司'}");
        put("bd_currency", "{id:1,number:'CNY',name:'人民币'}");
        put("bos_entityobject", "{id:'cas_recbill',number:'cas_recbill',name:'收款处理'}");
        put("bos_entityobject", "{id:'fpm_inoutcollect',number:'fpm_inoutcollect',name:'收支计划采集单'}");
        // Shared prefix for audited bills in org 100001; each put appends id, number, payer and
        // amount and closes the object.
        String bill = "{billstatus:'C',org:100001,currency:1,bizdate:'2024-05-20',creator:100,";
        put("cas_recbill", bill + "id:801,billno:'REC-001',payername:'客户甲',actrecamt:5000}");
        // An amount of 0 fails the "> 0" condition, so this receipt must not produce a collect
        // bill.
        put("cas_recbill", bill + "id:802,billno:'REC-002',payername:'客户乙',actrecamt:0}");
        scheme(901L, "1", CONDITION);
    }

    @Test
    public void gatheredReceiptsBecomeCollectBillsAndLog() {
        // 在方案上重选判重行的取值类型（清空其来源字段）后保存，采集照常进行
        BillShowParameter edit = new BillShowParameter();
        edit.setFormId("fpm_smartcollect");
        edit.setPkId(901L);
        FormView scheme = dispatcher.openForm(edit);
        // Row 0 is the judgeunique sourcebillid row that scheme() writes first.
        dispatcher.setValue(scheme, "valtype", "CONSTANT", 0);
        dispatcher.setValue(scheme, "valtype", "SOURCE_FIELD", 0);
        assertTrue(dispatcher.invokeOperation(scheme, "save").isSuccess());
        FormView view = openExec(901L);
        // orgrange is a header field (-1) that takes a list of org ids.
        dispatcher.setValue(view, "orgrange", Arrays.asList(100001L), -1);
        dispatcher.clickButton(view, "btnok");

        // On failure the assertion prints every text the view showed.
        assertTrue(view.getShown().stream().anyMatch(s -> s.contains("已执行从【收款处理】抓取符合条件的数据")), view.getShown().toString());
        DynamicObject[] bills = BusinessDataServiceHelper.load("fpm_inoutcollect",
                "billno,sourcebillid,sourcebillnumber,datasource,inoutdirection,expectcashamount,applyorg,remark", new QFilter[0]);
        // One bill: REC-002, with amount 0, is filtered out by the condition.
        assertEquals(1, bills.length);
        DynamicObject bill = bills[0];
        assertEquals(801L, bill.getLong("sourcebillid"));
        assertEquals("REC-001", bill.getString("sourcebillnumber"));
        // The data source is set by the collect itself; the direction comes from the constant
        // mapping "In".
        assertEquals("IntelligentCollect", bill.getString("datasource"));
        assertEquals("In", bill.getString("inoutdirection"));
        // compareTo ignores scale, so 5000.00 still matches 5000.
        assertEquals(0, bill.getBigDecimal("expectcashamount").compareTo(new BigDecimal("5000")));
        assertEquals(100001L, bill.getDynamicObject("applyorg").getLong("id"));
        // The remark is mapped from the receipt's payer name.
        assertEquals("客户甲", bill.getString("remark"));
        // billno has no mapping, yet it must still be filled.
        assertFalse(bill.getString("billno").isEmpty());
        DynamicObject log = BusinessDataServiceHelper.load("fpm_collectlog", "executedetail,gathercount,collectcase,entryentity.executeresult",
                new QFilter[0])[0];
        // One log record, with one success and no failure.
        assertEquals("本次采集共产生 1 日志记录，其中成功 1 条，失败 0 条", log.getString("executedetail"));
        assertTrue(log.getDynamicObjectCollection("entryentity").get(0).getBoolean("executeresult"));

        put("bos_entityobject", "{id:'cas_paybill',number:'cas_paybill',name:'付款处理'}");
        put("cas_paybill", "{id:701,billno:'FK-101',billstatus:'C',org:100001,currency:1,bizdate:'2024-06-10',creator:100,"
                + "description:'支付货款',actpayamt:3200}");
        // Scheme 904 reuses the template with the pay-bill fields swapped in. The condition is
        // rewritten here by the caller because scheme() does not touch it.
        scheme(904L, "1", CONDITION.replace("actrecamt", "actpayamt"), "cas_paybill");
        FormView payView = openExec(904L);
        dispatcher.setValue(payView, "orgrange", Arrays.asList(100001L), -1);
        dispatcher.clickButton(payView, "btnok");
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle("fpm_inoutcollect", "remark",
                new QFilter[]{new QFilter("sourcebillid", "=", 701L)});
        // For pay bills the remark is mapped from description.
        assertEquals("支付货款", payBill.getString("remark"));
    }

    @Test
    public void uncoveredOrgDisabledSchemeAndMissingConditionAreRefused() {
        FormView view = openExec(901L);
        dispatcher.setValue(view, "orgrange", Arrays.asList(100003L), -1);
        // Org 100003 is not in the scheme's applicable orgs, which list only 100001.
        // invokeOperation returns the result, so its errors can be read.
        OperationResult start = dispatcher.invokeOperation(view, "confirm");
        assertFalse(start.isSuccess());
        assertEquals(Arrays.asList("执行失败，找不到组织【华南公司】对应【收款处理】单据下“可用”状态的智能采集方案，请确认。",
                "没有找到您所选适用组织的可用智能采集方案"), messages(start));

        // Enable "0": running the gather operation directly is refused, with the scheme number
        // SC-902 as prefix.
        scheme(902L, "0", CONDITION);
        OperationResult genBill = OperationServiceHelper.executeOperate("intelligentgathergenbill", "fpm_smartcollect",
                new DynamicObject[]{DataStore.load("fpm_smartcollect", 902L)}, OperateOption.create());
        assertEquals(Arrays.asList("SC-902:请选择一条“可用”状态采集方案记录执行智能采集生成单据。"), messages(genBill));

        // With an empty condition, execution is not refused up front; the error is written into
        // that scheme's log instead.
        scheme(903L, "1", "");
        FormView noCondition = openExec(903L);
        dispatcher.setValue(noCondition, "orgrange", Arrays.asList(100001L), -1);
        dispatcher.clickButton(noCondition, "btnok");
        // Filtering by collectcase keeps the lookup on scheme 903's own log.
        DynamicObject log = BusinessDataServiceHelper.load("fpm_collectlog", "errorinfo_tag",
                new QFilter[]{new QFilter("collectcase", "=", 903L)})[0];
        assertTrue(log.getString("errorinfo_tag").contains("异常：适用条件为空，检查插件校验"), log.getString("errorinfo_tag"));
    }

    @Test
    public void gatherCountIsTheBillsOfEveryPage() {
        // 方案的批量大小为 2：符合条件的 5 张收款单分 2、2、1 三页采集
        String bill = "{billstatus:'C',org:100001,currency:1,bizdate:'2024-05-21',creator:100,";
        // Four more receipts, 803 to 806, with 100 each; together with REC-001 that makes five
        // qualifying bills, while REC-002 stays excluded.
        for (long id = 803L; id <= 806L; id++) {
            put("cas_recbill", bill + "id:" + id + ",billno:'REC-" + id + "',payername:'客户丙',actrecamt:100}");
        }
        DynamicObject scheme = DataStore.load("fpm_smartcollect", 901L);
        // A batch size of 2 gives pages of 2, 2 and 1. gathercount must be 5, the sum over all
        // pages, not 1 from the last page.
        scheme.set("batchsize", 2);
        DataStore.save(scheme);
        FormView view = openExec(901L);
        dispatcher.setValue(view, "orgrange", Arrays.asList(100001L), -1);
        dispatcher.clickButton(view, "btnok");

        DynamicObject log = BusinessDataServiceHelper.load("fpm_collectlog", "gathercount", new QFilter[0])[0];
        assertEquals(5, log.getInt("gathercount"));
    }

    @Test
    public void formulaValueThatCannotBeConvertedIsLoggedAsTheSchemesConversionFailure() {
        DynamicObject scheme = DataStore.load("fpm_smartcollect", 901L);
        // addNew appends a formula row targeting the current plan amount.
        DynamicObject row = scheme.getDynamicObjectCollection("entry_fieldmapping").addNew();
        row.set("targetfieldprop", "currentplanamount");
        row.set("valtype", "CALC_FORMULA");
        // The value of this expression cannot be converted to the target field's type. The log
        // names the scheme and the target field's display name, not its key.
        row.set("getvaluesave_tag", "{expression:'actrecamt * taxrate'}");
        DataStore.save(scheme);
        FormView view = openExec(901L);
        dispatcher.setValue(view, "orgrange", Arrays.asList(100001L), -1);
        dispatcher.clickButton(view, "btnok");

        DynamicObject log = BusinessDataServiceHelper.load("fpm_collectlog", "entryentity.execdetail_tag", new QFilter[0])[0];
        // Detail text of the first log entry.
        String detail = log.getDynamicObjectCollection("entryentity").get(0).getString("execdetail_tag");
        assertTrue(detail.contains("收款单采集 方案的 当期计划金额 目标字段设置类型转换失败，请检查智能方案配置。"), detail);
    }

    private FormView openExec(long schemeId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fpm_execsmartcollect");
        // The schemeId custom parameter tells the execution form which scheme to run.
        parameter.setCustomParam("schemeId", schemeId);
        return dispatcher.openForm(parameter);
    }

    private static List<String> messages(OperationResult result) {
        // Keeps only the error messages, in their order.
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static void scheme(long id, String enable, String condition) {
        // Receipt schemes are the default source.
        scheme(id, enable, condition, "cas_recbill");
    }

    /**
     * 一个采集收款单的方案：按收款单 id 判重，组织、币别、日期、金额、付款人取自收款单，收支方向为收入，适用组织为总部；
     * 采集付款单（cas_paybill）时金额取实付金额、备注取摘要；判重行和项目行的取值方式未动（取默认值）。
     */
    private static void scheme(long id, String enable, String condition, String sourceBill) {
        // The template always names cas_recbill; id, enable and condition are added after parsing.
        String text = "{number:'SC-" + id + "',name:'收款单采集',status:'C',sourcebill:'cas_recbill',"
                + "targetbill:'fpm_inoutcollect',linkentity:'cas_recbill',entry_applyorg:[{org:100001}],entry_fieldmapping:["
                + "{targetfieldprop:'sourcebillid',judgeunique:true},{targetfieldprop:'project'},"
                + "{targetfieldprop:'applyorg',valtype:'SOURCE_FIELD',sourcefieldsave:'org'},"
                + "{targetfieldprop:'fundorg',valtype:'SOURCE_FIELD',sourcefieldsave:'org'},"
                + "{targetfieldprop:'applyuser',valtype:'SOURCE_FIELD',sourcefieldsave:'creator'},"
                + "{targetfieldprop:'currency',valtype:'SOURCE_FIELD',sourcefieldsave:'currency'},"
                + "{targetfieldprop:'expectdate',valtype:'SOURCE_FIELD',sourcefieldsave:'bizdate'},"
                + "{targetfieldprop:'expectcashamount',valtype:'SOURCE_FIELD',sourcefieldsave:'actrecamt'},"
                + "{targetfieldprop:'remark',valtype:'SOURCE_FIELD',sourcefieldsave:'payername'},"
                + "{targetfieldprop:'inoutdirection',valtype:'CONSTANT',getvaluedesc:'In',getvaluesave_tag:'In'}]}";
        if ("cas_paybill".equals(sourceBill)) {
            // replace hits every occurrence, so sourcebill, linkentity and both mappings switch to
            // their pay-bill counterparts.
            text = text.replace("cas_recbill", sourceBill).replace("actrecamt", "actpayamt").replace("payername", "description");
        }
        JSONObject scheme = JSON.parseObject(text);
        scheme.put("id", id);
        scheme.put("enable", enable);
        // The condition is stored as one string value, so an empty string means "no condition"
        // rather than malformed JSON.
        scheme.put("saveapplycondition_tag", condition);
        DataStore.save(DataStore.fromJson("fpm_smartcollect", scheme));
    }

    private static void put(String entity, String json) {
        DataStore.save(DataStore.fromJson(entity, JSON.parseObject(json)));
    }
}
