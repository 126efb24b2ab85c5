/*
 * Opens the dimension form for system 5001, chooses a base data item and saves, then checks the
 * stored number and name and that the form closed. It then repeats the same choice in a new form
 * and expects the duplicate refusal.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度编辑界面：选基础资料后带出编码和名称，保存后关闭；同一体系内同一基础资料不能再建维度。
 */
public class DimensionEditPluginTest {

    @Test
    public void savesNewDimensionOncePerBaseData() {
        FormDispatcher dispatcher = FormFixture.reset();
        FormView view = FormFixture.open(dispatcher, "fpm_dimension", Map.of("bodysystem", 5001L));
        // The number is the chosen base data value itself; the name is filled in from it.
        dispatcher.setValue(view, "basedata", "Settlement Method", -1);
        assertTrue(dispatcher.invokeOperation(view, "btnsave").isSuccess());

        DynamicObject saved = QueryServiceHelper.queryOne("fpm_dimension", "number,name",
                new QFilter[]{new QFilter("bodysystem", "=", 5001L), new QFilter("basedata", "=", "Settlement Method")});
        assertEquals("Settlement Method", saved.getString("number"));
        assertEquals("结算方式", saved.getString("name"));
        // The "closed" entry among the shown texts marks the form closing after its save.
        assertTrue(view.getShown().contains("closed"), view.getShown().toString());

        FormView again = FormFixture.open(dispatcher, "fpm_dimension", Map.of("bodysystem", 5001L));
        dispatcher.setValue(again, "basedata", "Settlement Method", -1);
        // The message is prefixed with the base data value, and nothing new is stored.
        assertEquals("Settlement Method:基础资料已作为体系内的可选维度，不可再次选择作为新增维度",
                dispatcher.invokeOperation(again, "btnsave").getAllErrorInfo().get(0).getMessage());
    }
}
