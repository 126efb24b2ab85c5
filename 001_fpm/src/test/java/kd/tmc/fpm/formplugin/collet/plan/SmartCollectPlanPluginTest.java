package kd.tmc.fpm.formplugin.collet.plan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DataStore;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.tmc.fpm.formplugin.dimmanager.FormFixture;

/**
 * 智能采集方案：在方案界面的适用组织分录上新增、删除行，选组织后保存，方案存下所选的适用组织。
 */
public class SmartCollectPlanPluginTest {

    @Test
    public void applicableOrgsEnteredOnTheFormAreSaved() {
        FormDispatcher dispatcher = FormFixture.reset();
        FormFixture.put("bos_org", "{id:100002,number:'org2',name:'分公司'}");
        FormFixture.put("bos_entityobject", "{id:'cas_recbill',number:'cas_recbill',name:'收款处理'}");
        FormFixture.put("bos_entityobject", "{id:'fpm_inoutcollect',number:'fpm_inoutcollect',name:'收支计划采集单'}");
        FormFixture.put("fpm_smartcollect", "{id:901,number:'SC-901',name:'收款单采集',status:'C',enable:'0',"
                + "sourcebill:'cas_recbill',targetbill:'fpm_inoutcollect',linkentity:'cas_recbill',"
                + "entry_fieldmapping:[{targetfieldprop:'sourcebillid',valtype:'SOURCE_FIELD',judgeunique:true}]}");

        FormView scheme = FormFixture.openPk(dispatcher, "fpm_smartcollect", 901L);
        dispatcher.invokeOperation(scheme, "newentry");
        dispatcher.setValue(scheme, "org", 100002L, 0);
        dispatcher.invokeOperation(scheme, "deleteentry");
        dispatcher.invokeOperation(scheme, "newentry");
        dispatcher.setValue(scheme, "org", 100001L, 0);
        dispatcher.invokeOperation(scheme, "save");

        List<Long> orgs = DataStore.load("fpm_smartcollect", 901L).getDynamicObjectCollection("entry_applyorg").stream()
                .map(row -> row.getLong("org.id")).collect(Collectors.toList());
        assertEquals(List.of(100001L), orgs);
    }
}
