/*
 * setUp loads the scenario through HostRunner before each test, with a path relative to the
 * working directory. The test opens the list with a ListShowParameter that names both the list
 * form and the bill form. It collects the primary keys in listed order, then follows bizbillcode
 * hyperlinks, checking either the newest view or the tip shown on the list.
 */
package kd.tmc.fpm.formplugin.planexecute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostRunner;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * 计划执行记录列表：只列未删除的执行记录；点业务单据编号打开该业务单据，单据已删除时提示。
 * 数据取自场景 scenarios/plan-execute-list.json。
 */
public class PlanExecuteListTest {

    @BeforeEach
    public void setUp() throws IOException {
        HostRunner.load(HostRunner.read("../scenarios/plan-execute-list.json"));
    }

    @Test
    public void listsLiveRecordsAndOpensTheirBusinessBill() {
        FormDispatcher dispatcher = new FormDispatcher();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fpm_executeplan");
        parameter.setFormId("fpm_executeplan_list");
        // The list form and the bill form are set separately: fpm_executeplan_list is the list
        // layout, and fpm_executeplan is the entity whose records it shows.
        ListView list = (ListView) dispatcher.openForm(parameter);
        BillList billList = list.getControl(ListView.BILL_LIST_KEY);
        List<Object> rows = new ArrayList<>();
        for (DynamicObject row : billList.getData()) {
            rows.add(row.getPkValue());
        }
        // assertEquals on lists also checks order, so rows must come in the order 5001, 5002,
        // 5004.
        assertEquals(List.of(5001L, 5002L, 5004L), rows);

        dispatcher.run(() -> list.hyperLinkClick("bizbillcode", 5002L));
        FormView bill = dispatcher.getViews().get(dispatcher.getViews().size() - 1);
        assertEquals("cas_paybill", bill.getFormShowParameter().getFormId());
        // The bill opens by primary key: record 5002 links to payment bill 2001, read from the
        // BillShowParameter.
        assertEquals(2001L, ((BillShowParameter) bill.getFormShowParameter()).getPkId());

        dispatcher.run(() -> list.hyperLinkClick("bizbillcode", 5004L));
        // For 5004 the linked bill no longer exists, so the list shows a tip instead of opening a
        // bill.
        assertTrue(list.getShown().contains("tip: 业务单据已删除"), list.getShown().toString());
    }
}
