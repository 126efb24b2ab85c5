/*
 * Tests importing org units as org dimension members. The test builds org 100002 under 100001 in
 * view schema 801, org dimension 5101 and saved member 5201, which comes from org 100001. It then
 * opens the member list and clicks import. In the picker it first tries to move saved member 5201
 * out of the right tree and expects a skip notice. It then moves org 100002 under 5201, confirms,
 * and checks the stored member found by sourceid 100002.
 */
package kd.tmc.fpm.formplugin.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.formplugin.dimmanager.FormFixture;

/**
 * 从组织架构引入编报主体成员：在成员管理点“引入”，左树选组织移到右树选中的已有成员下，确认后存为它的下级；
 * 已存下的成员不能从右树移除。
 */
public class OrgSysImportPluginTest {

    @Test
    public void importsOrgUnderChosenMemberAndKeepsSavedOnes() {
        FormDispatcher dispatcher = FormFixture.reset();
        FormFixture.put("bos_org", "{id:100002,number:'org2',name:'分公司',parent:100001}");
        FormFixture.put("bos_org_viewschema", "{id:801,number:'08',name:'资金视图',treetype:'08',isdefault:true}");
        FormFixture.put("bos_org_structure", "{id:11,org:100001,view:801,longnumber:'org1',level:1}");
        FormFixture.put("bos_org_structure", "{id:12,org:100002,parent:100001,view:801,longnumber:'org1!org2',level:2}");
        FormFixture.put("fpm_dimension", "{id:5101,number:'Org',name:'编报主体',basedata:'Org',bodysystem:5001}");
        FormFixture.put("fpm_member", "{id:5201,number:'org1',name:'总部',dimtype:'Org',dimension:5101,bodysystem:5001,level:1,isleaf:true,sourceid:100001}");
        FormView list = FormFixture.openList(dispatcher, "fpm_member_list", "fpm_member");

        dispatcher.clickItem(list, "btn_sysimport", "btn_sysimport");
        FormView picker = FormFixture.last(dispatcher);
        // Selecting 5201 serves twice: as the node that btnback tries to remove, and later as the
        // parent under which btngo places the moved org.
        dispatcher.clickTreeNode(picker, "treeright", "5201");
        dispatcher.clickButton(picker, "btnback");
        // If the notice is missing, the list of shown messages appears in the failure message.
        assertTrue(picker.getShown().contains("tip: 部分数据已跳过(系统中已保存的数据不允许移除)。"), picker.getShown().toString());
        dispatcher.clickTreeNode(picker, "treeleft", "100002");
        // 5201 is still selected in the right tree, so org 100002 is moved under it.
        dispatcher.clickButton(picker, "btngo");
        dispatcher.clickButton(picker, "baritemconfirm");

        DynamicObject imported = QueryServiceHelper.queryOne("fpm_member", "parent,level,caporg,dimension",
                new QFilter[]{new QFilter("sourceid", "=", 100002L)});
        // The new member's parent is 5201, its level 2 is one below the level 1 parent, and caporg
        // is the source org id.
        assertEquals(5201L, imported.getLong("parent"));
        assertEquals(2, imported.getInt("level"));
        assertEquals(100002L, imported.getLong("caporg"));
        assertEquals(5101L, imported.getLong("dimension"));
    }
}
