package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.fpm.formplugin.dimmanager.FormFixture;

/**
 * 维度成员映射列表：按体系过滤后“新增”打开新的映射方案。
 */
public class DimensionMemberListTest {

    @Test
    public void newOpensTheMappingOfTheFilteredSystem() {
        FormDispatcher dispatcher = FormFixture.reset();
        ListView list = (ListView) FormFixture.openList(dispatcher, "fpm_dimensionmember_list", "fpm_dimensionmember");
        dispatcher.run(() -> list.search(Map.of("bodysysmanage.id", List.of(5001L))));
        dispatcher.invokeOperation(list, "new");
        List<FormView> views = dispatcher.getViews();
        assertEquals("fpm_dimensionmember", views.get(views.size() - 1).getFormShowParameter().getFormId());
    }
}
