/*
 * Each test seeds a dimension, members and sometimes a template with FormFixture.put, then opens
 * the member list over fpm_member. It acts through the tree view, the filter check boxes and
 * toolbar items, and checks BillList rows or stored rows. Tree node keys are paths: root, then
 * dimension number and member id joined by '#', with #0 marking the dimension node itself. The
 * tests expand each ancestor before clicking a deeper node. Deletion asks for confirmation on the
 * deldimconfirm box, answered Yes here. All refusals of one deletion come back together in a
 * single error text.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DataStore;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * 成员管理：打开体系的维度树，点成员节点勾“包含当前节点”，点维度节点，选成员删除（连同下级）；体系的责任组织和被模板引用的成员不能删除。
 */
public class MemberManagerListPluginTest {

    @Test
    public void deletesSelectedMembersWithTheirChildrenUnlessHeld() {
        FormDispatcher dispatcher = FormFixture.reset();
        FormFixture.put("fpm_dimension", "{id:5101,number:'Org',name:'编报主体',basedata:'Org',bodysystem:5001}");
        // The tree built here: 5201 at level 1, with children 5202 and 5204; 5203 sits under 5202.
        // Template 9001 holds only 5204 for dimension 5101.
        FormFixture.put("fpm_member", "{id:5201,number:'org1',name:'总部',dimtype:'Org',dimension:5101,bodysystem:5001,level:1}");
        FormFixture.put("fpm_member", "{id:5202,number:'org2',name:'分公司',dimtype:'Org',dimension:5101,bodysystem:5001,level:2,parent:5201}");
        FormFixture.put("fpm_member", "{id:5203,number:'org3',name:'三公司',dimtype:'Org',dimension:5101,bodysystem:5001,level:3,parent:5202}");
        FormFixture.put("fpm_member", "{id:5204,number:'org4',name:'四公司',dimtype:'Org',dimension:5101,bodysystem:5001,level:2,parent:5201}");
        FormFixture.put("fpm_template", "{id:9001,number:'TPL-01',name:'月度模板',model:5001,dimsettingentry:[{dim:5101,plantemplatemember:[5204]}]}");

        FormView list = FormFixture.openList(dispatcher, "fpm_member_list", "fpm_member");
        // Clicking the dimension node first gives the list its dimension before any member node is
        // chosen.
        dispatcher.clickTreeNode(list, "treeview", "root/Org#0");
        BillList billList = list.getControl(ListView.BILL_LIST_KEY);

        // 勾“包含当前节点”：列出成员 org2 的下级和它自己
        dispatcher.expandTreeNode(list, "treeview", "root/Org#0");
        dispatcher.expandTreeNode(list, "treeview", "root/Org#0/Org#5201");
        dispatcher.clickTreeNode(list, "treeview", "root/Org#0/Org#5201/Org#5202");
        // With the box ticked, the listing for 5202 starts with 5202 itself, followed by its child
        // 5203. Sibling 5204 and parent 5201 are not part of that subtree.
        dispatcher.setValue(list, "iscontainnow", true, -1);
        assertEquals(List.of(5202L, 5203L), billList.getData().stream().map(row -> row.getPkValue()).collect(Collectors.toList()));

        // Both selected rows are refused for different reasons. 5201 is the body system's
        // responsible organisation, and 5204 is referenced by template 9001.
        dispatcher.run(() -> billList.selectRows(5201L, 5204L));
        dispatcher.clickItem(list, "btn_delmember", "btn_delmember");
        dispatcher.answerConfirm(list, "deldimconfirm", MessageBoxResult.Yes);
        // The two refusals form one error text: the responsible-organisation message, a newline,
        // then the template-reference message, which names the member and the template by their
        // names.
        assertTrue(list.getShown().contains("error: org1为本体系的责任组织，不可删除\n四公司编报主体已被月度模板模板引用，请解除关联后方可删除"),
                list.getShown().toString());

        // Deleting 5202 alone takes its child 5203 with it. Parent 5201 is untouched, as the next
        // three checks show.
        dispatcher.run(() -> billList.selectRows(5202L));
        dispatcher.clickItem(list, "btn_delmember", "btn_delmember");
        dispatcher.answerConfirm(list, "deldimconfirm", MessageBoxResult.Yes);
        assertNull(DataStore.load("fpm_member", 5202L));
        assertNull(DataStore.load("fpm_member", 5203L));
        assertNotNull(DataStore.load("fpm_member", 5201L));
    }

    @Test
    public void disablesTheMembersNoTemplateHolds() {
        FormDispatcher dispatcher = FormFixture.reset();
        FormFixture.put("fpm_dimension", "{id:5101,number:'Org',name:'编报主体',basedata:'Org',bodysystem:5001}");
        // Four level-one members 5201 to 5204 with numbers org1 to org4, all enabled ('1'). The
        // template below holds the first two.
        for (int i = 1; i <= 4; i++) {
            FormFixture.put("fpm_member", "{id:520" + i + ",number:'org" + i + "',name:'组织" + i + "',dimtype:'Org',dimension:5101,"
                    + "bodysystem:5001,level:1,enable:'1'}");
        }
        FormFixture.put("fpm_template", "{id:9001,number:'TPL-01',name:'月度模板',model:5001,dimsettingentry:[{dim:5101,plantemplatemember:[5201,5202]}]}");

        FormView list = FormFixture.openList(dispatcher, "fpm_member_list", "fpm_member");
        dispatcher.clickTreeNode(list, "treeview", "root/Org#0");
        BillList billList = list.getControl(ListView.BILL_LIST_KEY);
        dispatcher.run(() -> billList.selectRows(5201L, 5202L, 5203L, 5204L));
        // Unlike deletion, disabling is not followed by a confirmation answer here; the stored
        // values are read right after the click.
        dispatcher.clickItem(list, "btn_disable", "btn_disable");

        // 被模板引用的两个不禁用，其余两个照常禁用
        assertEquals(List.of("1", "1", "0", "0"), List.of(5201L, 5202L, 5203L, 5204L).stream()
                .map(id -> DataStore.load("fpm_member", id).getString("enable")).collect(Collectors.toList()));
    }

    @Test
    public void addsAfterDeletingTheSelectedMember() {
        FormDispatcher dispatcher = FormFixture.reset();
        FormFixture.put("fpm_dimension", "{id:5105,number:'Subjects',name:'计划科目',basedata:'Subjects',bodysystem:5001}");
        FormFixture.put("fpm_member", "{id:5301,number:'S01',name:'经营收入',dimtype:'Subjects',dimension:5105,bodysystem:5001,"
                + "bodysysmanage:5001,level:1,isleaf:true,flow:'B',ways:'A'}");
        FormFixture.put("fpm_member", "{id:5302,number:'S02',name:'经营支出',dimtype:'Subjects',dimension:5105,bodysystem:5001,"
                + "bodysysmanage:5001,level:1,isleaf:true,flow:'C',ways:'A'}");

        FormView list = FormFixture.openList(dispatcher, "fpm_member_list", "fpm_member");
        dispatcher.clickTreeNode(list, "treeview", "root/Subjects#0");
        BillList billList = list.getControl(ListView.BILL_LIST_KEY);
        // 5302 is the only selected row when it is deleted, so after deletion no selection remains
        // for the add button to use as a parent.
        dispatcher.run(() -> billList.selectRows(5302L));
        dispatcher.clickItem(list, "btn_delmember", "btn_delmember");
        dispatcher.answerConfirm(list, "deldimconfirm", MessageBoxResult.Yes);
        assertNull(DataStore.load("fpm_member", 5302L));

        // 删掉的成员不再选中，新增时不再拿它作上级
        dispatcher.clickItem(list, "btn_addmember", "btn_addmember");
        // FormFixture.last is used as the newest view. For a Subjects dimension, adding opens the
        // subject member form fpm_membersubject; only its form id is checked.
        assertEquals("fpm_membersubject", FormFixture.last(dispatcher).getFormShowParameter().getFormId());
    }

    @Test
    public void includesTheNodeAsContainNowIsTicked() {
        FormDispatcher dispatcher = FormFixture.reset();
        FormFixture.put("fpm_dimension", "{id:5101,number:'Org',name:'编报主体',basedata:'Org',bodysystem:5001}");
        FormFixture.put("fpm_member", "{id:5201,number:'org1',name:'总部',dimtype:'Org',dimension:5101,bodysystem:5001,level:1}");
        FormFixture.put("fpm_member", "{id:5202,number:'org2',name:'分公司',dimtype:'Org',dimension:5101,bodysystem:5001,level:2,parent:5201}");
        // 5203 is disabled ('0'); 5201 and 5202 carry no enable value in the seed.
        FormFixture.put("fpm_member", "{id:5203,number:'org3',name:'三公司',dimtype:'Org',dimension:5101,bodysystem:5001,level:2,parent:5201,"
                + "enable:'0'}");

        FormView list = FormFixture.openList(dispatcher, "fpm_member_list", "fpm_member");
        dispatcher.expandTreeNode(list, "treeview", "root/Org#0");
        dispatcher.clickTreeNode(list, "treeview", "root/Org#0/Org#5201");
        BillList billList = list.getControl(ListView.BILL_LIST_KEY);

        // 只勾“显示禁用数据”：不列节点自己
        dispatcher.setValue(list, "isshowdisabled", true, -1);
        // Without the contain box, the listing for node 5201 has only its children, including the
        // disabled 5203.
        assertEquals(List.of(5202L, 5203L), billList.getData().stream().map(row -> row.getPkValue()).collect(Collectors.toList()));

        // “包含当前节点”勾着时去掉“显示禁用数据”：仍列节点自己
        dispatcher.setValue(list, "iscontainnow", true, -1);
        dispatcher.setValue(list, "isshowdisabled", false, -1);
        // Both changes apply together: clearing the disabled box drops 5203, while the
        // still-ticked contain box puts 5201 first.
        assertEquals(List.of(5201L, 5202L), billList.getData().stream().map(row -> row.getPkValue()).collect(Collectors.toList()));
    }
}
