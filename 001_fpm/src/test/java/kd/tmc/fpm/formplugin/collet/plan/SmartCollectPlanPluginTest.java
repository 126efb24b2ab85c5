/*
 * Exercises the smart-collect scheme form through FormFixture, whose reset clears the store at the
 * start of each test. The first test adds, sets, deletes and re-adds applicable-org rows, then
 * saves and checks that only the last chosen org is stored. The second opens the formula popup
 * from a mapping row, enters an expression, saves, runs the execution form and checks the computed
 * amount on the generated collect bill.
 */
package kd.tmc.fpm.formplugin.collet.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.formplugin.dimmanager.FormFixture;

/**
 * 智能采集方案：在方案界面的适用组织分录上新增、删除行，选组织后保存，方案存下所选的适用组织；
 * 在计算公式行上打开公式界面填公式，行上得到公式，采集时按公式取值。
 */
public class SmartCollectPlanPluginTest {

    @Test
    public void applicableOrgsEnteredOnTheFormAreSaved() {
        FormDispatcher dispatcher = FormFixture.reset();
        // Org 100002 exists only to give the first, later deleted row a valid org.
        FormFixture.put("bos_org", "{id:100002,number:'org2',name:'分公司'}");
        FormFixture.put("bos_entityobject", "{id:'cas_recbill',number:'cas_recbill',name:'收款处理'}");
        FormFixture.put("bos_entityobject", "{id:'fpm_inoutcollect',number:'fpm_inoutcollect',name:'收支计划采集单'}");
        FormFixture.put("fpm_smartcollect", "{id:901,number:'SC-901',name:'收款单采集',status:'C',enable:'0',"
                + "sourcebill:'cas_recbill',targetbill:'fpm_inoutcollect',linkentity:'cas_recbill',"
                + "entry_fieldmapping:[{targetfieldprop:'sourcebillid',valtype:'SOURCE_FIELD',judgeunique:true}]}");

        FormView scheme = FormFixture.openPk(dispatcher, "fpm_smartcollect", 901L);
        // The scheme starts with no applicable orgs, so newentry creates row 0.
        dispatcher.invokeOperation(scheme, "newentry");
        dispatcher.setValue(scheme, "org", 100002L, 0);
        // The delete removes that row, so the next newentry again lands at index 0.
        dispatcher.invokeOperation(scheme, "deleteentry");
        dispatcher.invokeOperation(scheme, "newentry");
        dispatcher.setValue(scheme, "org", 100001L, 0);
        dispatcher.invokeOperation(scheme, "save");

        List<Long> orgs = DataStore.load("fpm_smartcollect", 901L).getDynamicObjectCollection("entry_applyorg").stream()
                .map(row -> row.getLong("org.id")).collect(Collectors.toList());
        // Only one org survives; the deleted 100002 row is not saved.
        assertEquals(List.of(100001L), orgs);
    }

    @Test
    public void formulaEnteredInTheFormulaFormGathersTheComputedAmount() {
        FormDispatcher dispatcher = FormFixture.reset();
        FormFixture.put("bos_entityobject", "{id:'cas_paybill',number:'cas_paybill',name:'付款处理'}");
        FormFixture.put("bos_entityobject", "{id:'fpm_inoutcollect',number:'fpm_inoutcollect',name:'收支计划采集单'}");
        FormFixture.put("cas_paybill", "{id:701,billno:'FK-101',billstatus:'C',org:100001,currency:1,bizdate:'2024-06-10',"
                + "creator:100,actpayamt:350}");
        // The condition is stored as a JSON string inside the JSON, with its outer quotes escaped.
        FormFixture.put("fpm_smartcollect", "{id:902,number:'SC-902',name:'付款单采集',status:'C',enable:'1',"
                + "sourcebill:'cas_paybill',targetbill:'fpm_inoutcollect',linkentity:'cas_paybill',entry_applyorg:[{org:100001}],"
                + "saveapplycondition_tag:\"{filterCondition:{filterRow:[{fieldName:'actpayamt',compareType:'>',value:[0]}]}}\","
                + "entry_fieldmapping:[{targetfieldprop:'sourcebillid',valtype:'SOURCE_FIELD',judgeunique:true},"
                + "{targetfieldprop:'applyorg',valtype:'SOURCE_FIELD',sourcefieldsave:'org'},"
                + "{targetfieldprop:'currency',valtype:'SOURCE_FIELD',sourcefieldsave:'currency'},"
                + "{targetfieldprop:'inoutdirection',valtype:'CONSTANT',getvaluedesc:'Out',getvaluesave_tag:'Out'},"
                + "{targetfieldprop:'expectcashamount',valtype:'CALC_FORMULA'}]}");

        FormView scheme = FormFixture.openPk(dispatcher, "fpm_smartcollect", 902L);
        // Index 4 is the CALC_FORMULA expectcashamount row, counted from 0 after sourcebillid,
        // applyorg, currency and inoutdirection.
        dispatcher.clickButton(scheme, "getvaluedesc", 4);
        // The formula popup is the last view opened.
        FormView formula = FormFixture.last(dispatcher);
        dispatcher.setValue(formula, "expression", "actpayamt*0.8", -1);
        dispatcher.setValue(formula, "description", "实付金额*0.8", -1);
        dispatcher.clickButton(formula, "btnok");
        // Confirming the popup writes its description back into the row's getvaluedesc.
        assertEquals("实付金额*0.8", scheme.getModel().getValue("getvaluedesc", 4));
        assertTrue(dispatcher.invokeOperation(scheme, "save").isSuccess());

        // Scheme 902 is already enabled, so the execution form can run it right after the save.
        FormView exec = FormFixture.open(dispatcher, "fpm_execsmartcollect", new HashMap<>(Map.of("schemeId", 902L)));
        dispatcher.setValue(exec, "orgrange", List.of(100001L), -1);
        dispatcher.clickButton(exec, "btnok");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("fpm_inoutcollect", "expectcashamount",
                new QFilter[]{new QFilter("sourcebillid", "=", 701L)});
        // 350 × 0.8 = 280; compareTo ignores scale.
        assertEquals(0, bill.getBigDecimal("expectcashamount").compareTo(new BigDecimal("280")));
    }
}
