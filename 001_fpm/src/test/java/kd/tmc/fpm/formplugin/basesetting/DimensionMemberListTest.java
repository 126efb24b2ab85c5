/*
 * Drives the fpm_dimensionmember list and mapping form through a freshly reset dispatcher. Each
 * test filters the list by body system 5001, invokes new, and then works on the last view the
 * dispatcher opened.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.fpm.formplugin.dimmanager.FormFixture;

/**
 * 维度成员映射列表：按体系过滤后“新增”打开新的映射方案；方案界面上新增的映射行随方案保存。
 */
public class DimensionMemberListTest {

    @Test
    public void newOpensTheMappingOfTheFilteredSystem() {
        FormDispatcher dispatcher = FormFixture.reset();
        ListView list = (ListView) FormFixture.openList(dispatcher, "fpm_dimensionmember_list", "fpm_dimensionmember");
        // Filters on body system 5001, the system whose mapping form the test then expects to
        // open.
        dispatcher.run(() -> list.search(Map.of("bodysysmanage.id", List.of(5001L))));
        dispatcher.invokeOperation(list, "new");
        List<FormView> views = dispatcher.getViews();
        assertEquals("fpm_dimensionmember", views.get(views.size() - 1).getFormShowParameter().getFormId());
    }

    @Test
    public void rowsAddedOnTheMappingFormAreSaved() {
        FormDispatcher dispatcher = FormFixture.reset();
        // Seeds a currency entity object, a Currency dimension 5101 of system 5001, and its member
        // 5201, which the mapping row refers to.
        FormFixture.put("bos_entityobject", "{id:'bd_currency',number:'bd_currency',name:'币别'}");
        FormFixture.put("fpm_dimension", "{id:5101,number:'Currency',name:'币别',basedata:'Currency',bodysystem:5001}");
        FormFixture.put("fpm_member", "{id:5201,number:'CNY',name:'人民币',dimtype:'Currency',dimension:5101,bodysystem:5001}");
        ListView list = (ListView) FormFixture.openList(dispatcher, "fpm_dimensionmember_list", "fpm_dimensionmember");
        dispatcher.run(() -> list.search(Map.of("bodysysmanage.id", List.of(5001L))));
        dispatcher.invokeOperation(list, "new");
        FormView mapping = FormFixture.last(dispatcher);
        // The header fields are set with index -1, while the entry fields below use row 0, which
        // newentry creates.
        dispatcher.setValue(mapping, "number", "MAP-01", -1);
        dispatcher.setValue(mapping, "name", "币别映射", -1);
        dispatcher.setValue(mapping, "bodysysmanage", 5001L, -1);
        dispatcher.setValue(mapping, "dimension", 5101L, -1);
        dispatcher.setValue(mapping, "bizbasedata", "bd_currency", -1);

        dispatcher.invokeOperation(mapping, "newentry");
        dispatcher.setValue(mapping, "bizbasedatadetailid", 1L, 0);
        dispatcher.setValue(mapping, "dimmember", 5201L, 0);
        OperationResult result = dispatcher.invokeOperation(mapping, "save");

        assertTrue(result.isSuccess(), result.getMessage());
        // Reloads the saved mapping from the store by its new primary key, so the check covers the
        // persisted entry and not the form's copy.
        DynamicObjectCollection rows = DataStore.load("fpm_dimensionmember", result.getSuccessPkIds().get(0)).getDynamicObjectCollection("entryentity");
        assertEquals(1, rows.size());
        // dimmember holds a reference object, so its primary key is the value compared with 5201.
        assertEquals(5201L, ((DynamicObject) rows.get(0).get("dimmember")).getPkValue());
    }
}
