/*
 * Each test drives the member edit form through FormFixture and a FormDispatcher, then reads the
 * stored rows back with DataStore.load. setUp runs before each test and seeds one subject
 * dimension and three level-one leaf members. The first test depends on that seed: member 5302
 * refers to 5301 and 5303, once by name in formula and once by id in formulavalue. The
 * organisation test adds its own Org dimension before opening the form.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;

/**
 * 成员编辑界面：科目成员经科目保存和成员保存存下，挂到上级后上级成为汇总节点；改名后引用它的取数公式跟着改名；
 * 与已有科目同名的新科目不能保存；组织成员没有资金组织（插件设的必录）不能保存。
 */
public class MemberEditPluginTest {

    /**
     * Replaced in setUp before every test, so each test drives its forms through the dispatcher
     * that the latest FormFixture.reset returned.
     */
    private FormDispatcher dispatcher;

    @BeforeEach
    public void setUp() {
        dispatcher = FormFixture.reset();
        FormFixture.put("fpm_dimension", "{id:5102,number:'Subjects',name:'计划科目',basedata:'Subjects',bodysystem:5001}");
        FormFixture.put("fpm_member", "{id:5301,number:'S01',name:'经营收入',dimtype:'Subjects',dimension:5102,bodysystem:5001,"
                + "bodysysmanage:5001,level:1,isleaf:true,flow:'A',ways:'A'}");
        // 5302 is the member whose display formula must follow a rename of 5301. formulavalue
        // holds the same references by id, so only the bracketed names should change.
        FormFixture.put("fpm_member", "{id:5302,number:'S02',name:'合计',dimtype:'Subjects',dimension:5102,bodysystem:5001,"
                + "bodysysmanage:5001,level:1,isleaf:true,flow:'A',ways:'C',formula:'[经营收入]+[其他收入]',formulavalue:'[5301]+[5303]'}");
        FormFixture.put("fpm_member", "{id:5303,number:'S04',name:'其他收入',dimtype:'Subjects',dimension:5102,bodysystem:5001,"
                + "bodysysmanage:5001,level:1,isleaf:true,flow:'A',ways:'A'}");
    }

    @Test
    public void savesSubjectUnderParentAndRenamesFormulas() {
        FormView view = FormFixture.open(dispatcher, "fpm_membersubject",
                Map.of("bodysystem", 5001L, "dimensionNumber", "Subjects", "dimensionId", 5102L));
        dispatcher.setValue(view, "number", "S03", -1);
        dispatcher.setValue(view, "name", "经营收入", -1);
        dispatcher.setValue(view, "flow", "A", -1);
        dispatcher.setValue(view, "ways", "A", -1);
        // The name matches existing member S01, so this first save is refused. invokeOperation
        // returns null here, and the refusal appears only in the shown texts, under the
        // savesubject operation and prefixed with the new number S03.
        assertNull(dispatcher.invokeOperation(view, "save"));
        assertTrue(view.getShown().contains(
                "operation savesubject: failed S03:本次新增的经营收入科目成员与系统已存在编码为S01科目成员名称一致，请确认后再次操作!"),
                view.getShown().toString());

        dispatcher.setValue(view, "name", "投资收入", -1);
        // Hanging the member under 5302 makes 5302 a parent, which the next checks observe.
        dispatcher.setValue(view, "parent", 5302L, -1);
        Object id = dispatcher.invokeOperation(view, "save").getSuccessPkIds().get(0);
        DynamicObject saved = DataStore.load("fpm_member", id);
        // The level is derived from the parent: 5302 is level 1, so the new member is 1 + 1 = 2.
        assertEquals(2, saved.getInt("level"));
        assertFalse(DataStore.load("fpm_member", 5302L).getBoolean("isleaf"));

        // Reopens the existing member 5301 by primary key rather than creating a new one, so this
        // save is an update.
        FormView rename = FormFixture.openPk(dispatcher, "fpm_membersubject", 5301L);
        dispatcher.setValue(rename, "name", "主营收入", -1);
        assertTrue(dispatcher.invokeOperation(rename, "save").isSuccess());
        // Only the renamed reference changes; the other bracketed name in the formula stays as it
        // was.
        assertEquals("[主营收入]+[其他收入]", DataStore.load("fpm_member", 5302L).getString("formula"));
    }

    @Test
    public void orgMemberNeedsCapitalOrg() {
        FormFixture.put("fpm_dimension", "{id:5101,number:'Org',name:'编报主体',basedata:'Org',bodysystem:5001}");
        // The member is opened on the plain fpm_member form under the Org dimension. No capital
        // organisation is set, so the required check added for organisation members must reject
        // the save.
        FormView view = FormFixture.open(dispatcher, "fpm_member",
                Map.of("bodysystem", 5001L, "dimensionNumber", "Org", "dimensionId", 5101L));
        dispatcher.setValue(view, "number", "org2", -1);
        dispatcher.setValue(view, "name", "分公司", -1);
        OperationResult result = dispatcher.invokeOperation(view, "save");
        assertFalse(result.isSuccess());
        // The message is prefixed with the member number org2 and a colon.
        assertEquals("org2:请填写“资金组织”。", result.getMessage());
    }
}
