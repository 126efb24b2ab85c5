/*
 * Tests the assign operation on the template list, from start to finish. setUp builds the plan
 * system, the linked main template 4001 and sub template 4002, and one more org member. It then
 * opens the template list filtered to that system and selects row 4001. The first test checks that
 * assign is refused while the templates are unreleased. It then releases both, picks orgs in the
 * tree that assign opens, reads them back from the template's user rows and lists them in the
 * assign query report. The second test assigns with the list's model filter removed.
 */
package kd.tmc.fpm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DataStore;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 模板分配：未发布的模板（及其子表）不能分配；发布后在列表上分配，选的编报组织记到模板上，
 * 分配查询报表按模板列出分到的组织。
 */
public class TemplateAssignTest {

    /**
     * Every form opens through this one dispatcher, so lastOpened can find the tree and report
     * that the operations pop up.
     */
    private final FormDispatcher dispatcher = new FormDispatcher();

    /**
     * The list opened in setUp, with row 4001 selected; both tests invoke their operations on it.
     */
    private ListView list;

    @BeforeEach
    public void setUp() {
        TemplateTestData.setUp();
        TemplateTestData.storeMainAndSubTemplates();
        // Adds leaf org 3021 in org dimension 1000002 of system 1000001, so the assign tree has a
        // second org to pick besides 1000006.
        DataStore.save(DataStore.fromJson("fpm_member", JSON.parseObject("{id:3021,number:'org2',name:'华东分公司',"
                + "dimtype:'Org',dimension:1000002,bodysystem:1000001,status:'C',level:1,isleaf:true}")));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fpm_template");
        parameter.setFormId("fpm_template_list");
        list = (ListView) dispatcher.openForm(parameter);
        // The search runs before the row is selected, so that row 4001 is in the filtered list
        // data when selectRows is called.
        dispatcher.run(() -> list.search(Collections.singletonMap("model", List.of(TemplateTestData.SYSTEM_ID))));
        BillList billList = list.getControl(ListView.BILL_LIST_KEY);
        dispatcher.run(() -> billList.selectRows(4001L));
    }

    @Test
    public void releasedTemplateIsAssignedToTheChosenOrgsAndReported() {
        // Only the start of the first error is compared: the template number TPL-001 and the
        // unreleased-template reason.
        assertTrue(dispatcher.invokeOperation(list, "assignop").getAllErrorInfo().get(0).getMessage()
                .startsWith("TPL-001:模板及其关联子表模板存在未发布状态的模板"));
        // The sub 4002 is released before the main 4001, because TemplateManageListTest shows that
        // releasing a main fails while its linked sub is unreleased.
        for (long id : new long[]{4002L, 4001L}) {
            assertTrue(OperationServiceHelper.executeOperate("releaseop", "fpm_template", new Object[]{id}, OperateOption.create()).isSuccess());
        }

        assertTrue(dispatcher.invokeOperation(list, "assignop").isSuccess());
        // The picked nodes are moved in the given order, and the stored user rows keep that order:
        // 1000006, then 3021.
        TemplateTestData.pickInTree(dispatcher, TemplateTestData.lastOpened(dispatcher), "1000006", "3021");
        assertEquals(List.of(1000006L, 3021L), DataStore.load("fpm_template", 4001L).getDynamicObjectCollection("user").stream()
                .map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList()));

        // assignquery opens a report form; lastOpened takes it because it is the newest open view.
        dispatcher.invokeOperation(list, "assignquery");
        ReportView report = (ReportView) TemplateTestData.lastOpened(dispatcher);
        ReportFilter filter = report.getControl("reportfilterap");
        // The filter search runs first, so the report data is filled before rows are copied out.
        dispatcher.run(filter::search);
        List<String> rows = new ArrayList<>();
        // Each row becomes "templatenumber/org". templatenumber is read as a long, so it shows the
        // template id 4001, not the number TPL-001.
        report.getData().copy().forEach(row -> rows.add(row.getLong("templatenumber") + "/" + row.getLong("org")));
        assertEquals(List.of("4001/1000006", "4001/3021"), rows);
    }

    /**
     * 列表上没有按体系过滤时，分配按模板所属体系打开组织树。
     */
    @Test
    public void templateIsAssignedWhenTheListHasNoModelFilter() {
        for (long id : new long[]{4002L, 4001L}) {
            assertTrue(OperationServiceHelper.executeOperate("releaseop", "fpm_template", new Object[]{id}, OperateOption.create()).isSuccess());
        }
        // An empty condition map drops the model filter that setUp applied. Row 4001 is then
        // selected again on the list that results.
        dispatcher.run(() -> list.search(Collections.emptyMap()));
        BillList billList = list.getControl(ListView.BILL_LIST_KEY);
        dispatcher.run(() -> billList.selectRows(4001L));

        assertTrue(dispatcher.invokeOperation(list, "assignop").isSuccess());
        // Only 3021 is picked, so afterwards the template's user collection holds exactly that one
        // id.
        TemplateTestData.pickInTree(dispatcher, TemplateTestData.lastOpened(dispatcher), "3021");
        assertEquals(List.of(3021L), DataStore.load("fpm_template", 4001L).getDynamicObjectCollection("user").stream()
                .map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList()));
    }
}
