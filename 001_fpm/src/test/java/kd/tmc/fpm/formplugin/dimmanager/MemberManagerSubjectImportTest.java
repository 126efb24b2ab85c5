/*
 * Calls MemberManagerSubjectImport.importData directly on ImportBillData rows parsed with
 * fastjson, after giving the plugin an ImportContext for fpm_membersubject in "new" import mode.
 * Results are read back with QueryServiceHelper and the ImportLogger. In a row, base-data fields
 * name their target by number through importprop. The body system number FPS-001 is not among the
 * rows put in this file. Numbers written with dots in the rows are stored with hyphens, so queries
 * and parents use forms such as S01-01. Failures are logged under the row index given as the
 * second ImportBillData argument.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 从引入文件引入科目成员：补上体系的维度、组织和默认方向后存下，上级按编码找到；编码已存在的行记为失败。
 */
public class MemberManagerSubjectImportTest {

    @Test
    public void importsSubjectsWithDefaultsAndRefusesExistingNumbers() {
        FormFixture.reset();
        FormFixture.put("fpm_dimension", "{id:5105,number:'Subjects',name:'计划科目',basedata:'Subjects',bodysystem:5001}");
        FormFixture.put("fpm_member", "{id:5301,number:'S01',name:'经营活动',dimtype:'Subjects',dimension:5105,bodysystem:5001,"
                + "bodysysmanage:5001,level:1,isleaf:true,flow:'A',ways:'A'}");
        List<ImportBillData> rows = new ArrayList<>();
        // Row 1 creates S01.01 under the existing S01 and supplies no dimension, organisation,
        // flow, ways or type; those must be filled in.
        rows.add(new ImportBillData(JSON.parseObject("{bodysystem:{importprop:'number',number:'FPS-001'},number:'S01.01',name:'销售收款',"
                + "parent:{importprop:'number',number:'S01'}}"), 1));
        // Row 2 reuses the number S01, which member 5301 already has, so it must be logged as a
        // failure.
        rows.add(new ImportBillData(JSON.parseObject("{bodysystem:{importprop:'number',number:'FPS-001'},number:'S01',name:'重复'}"), 2));
        MemberManagerSubjectImport plugin = new MemberManagerSubjectImport();
        plugin.setContext(new ImportContext("fpm_membersubject", Map.of("importtype", "new")));
        ImportLogger logger = new ImportLogger();

        plugin.importData(rows, logger);

        // Looked up by the hyphenated number, because the dotted S01.01 from the row is stored as
        // S01-01.
        DynamicObject imported = QueryServiceHelper.queryOne("fpm_member", "parent,dimension,org,flow,ways,dimtype",
                new QFilter[]{new QFilter("number", "=", "S01-01")});
        assertEquals(5301L, imported.getLong("parent"));
        assertEquals(5105L, imported.getLong("dimension"));
        // The row gives no organisation; 100001 is the value filled in for the body system, and no
        // row put in this file carries it.
        assertEquals(100001L, imported.getLong("org"));
        // The row gave no flow, so "A" here is the filled-in default.
        assertEquals("A", imported.getString("flow"));
        assertEquals("Subjects", imported.getString("dimtype"));
        // getLogs is keyed by row index: key 2 is the duplicate row, and its list holds exactly
        // one message.
        assertEquals(List.of("引入失败，本次新增S01科目编码在体系内已存在，请确认后再次操作!"), logger.getLogs().get(2));
    }

    @Test
    public void findsAParentWhoseNumberWasImportedWithDots() {
        FormFixture.reset();
        FormFixture.put("fpm_dimension", "{id:5105,number:'Subjects',name:'计划科目',basedata:'Subjects',bodysystem:5001}");
        // The existing parent is stored as S01-01, while the imported row names it S01.01. The
        // parent lookup therefore has to treat the dotted number as the stored hyphenated one.
        FormFixture.put("fpm_member", "{id:5301,number:'S01-01',name:'销售收款',dimtype:'Subjects',dimension:5105,bodysystem:5001,"
                + "bodysysmanage:5001,level:1,isleaf:true,flow:'A',ways:'A'}");
        MemberManagerSubjectImport plugin = new MemberManagerSubjectImport();
        plugin.setContext(new ImportContext("fpm_membersubject", Map.of("importtype", "new")));
        ImportLogger logger = new ImportLogger();

        // 上级按文件里的编码 S01.01 写，存下的是 S01-01
        plugin.importData(List.of(new ImportBillData(JSON.parseObject("{bodysystem:{importprop:'number',number:'FPS-001'},"
                + "number:'S01.01.01',name:'商品销售',parent:{importprop:'number',number:'S01.01'}}"), 1)), logger);

        // An empty log shows the parent was found; an unresolved parent would leave a message for
        // row 1.
        assertTrue(logger.getLogs().isEmpty(), logger.getLogs().toString());
        DynamicObject imported = QueryServiceHelper.queryOne("fpm_member", "parent", new QFilter[]{new QFilter("number", "=", "S01-01-01")});
        assertEquals(5301L, imported.getLong("parent"));
    }

    @Test
    public void importsUnderAParentOneLevelDownAndMakesTheParentASummary() {
        FormFixture.reset();
        FormFixture.put("fpm_dimension", "{id:5105,number:'Subjects',name:'计划科目',basedata:'Subjects',bodysystem:5001}");
        FormFixture.put("fpm_member", "{id:5301,number:'S01',name:'经营活动',dimtype:'Subjects',dimension:5105,bodysystem:5001,"
                + "bodysysmanage:5001,level:1,isleaf:true,issum:false,flow:'A',ways:'A'}");
        MemberManagerSubjectImport plugin = new MemberManagerSubjectImport();
        plugin.setContext(new ImportContext("fpm_membersubject", Map.of("importtype", "new")));

        plugin.importData(List.of(new ImportBillData(JSON.parseObject("{bodysystem:{importprop:'number',number:'FPS-001'},"
                + "number:'S01.01',name:'销售收款',parent:{importprop:'number',number:'S01'}}"), 1)), new ImportLogger());

        // 经实体的保存操作存：级次为上级加一，上级成为汇总的非末级
        DynamicObject imported = QueryServiceHelper.queryOne("fpm_member", "level", new QFilter[]{new QFilter("number", "=", "S01-01")});
        // The level is derived from the parent, not read from the row: S01 is level 1, so the
        // child is 2.
        assertEquals(2, imported.getInt("level"));
        DynamicObject parent = QueryServiceHelper.queryOne("fpm_member", "isleaf,issum", new QFilter[]{new QFilter("id", "=", 5301L)});
        assertFalse(parent.getBoolean("isleaf"));
        assertTrue(parent.getBoolean("issum"));
    }
}
