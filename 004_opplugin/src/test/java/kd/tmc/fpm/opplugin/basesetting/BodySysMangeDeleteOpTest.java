/*
 * Tests two steps of plan system maintenance through the operation pipeline. setUp stores an old
 * system with a monthly and a yearly report type, plus one period member for each type. The test
 * resaves the system without the yearly type and checks that only that type's period member is
 * gone. It then saves a new system and expects delete to fail while the system is enabled. After
 * disabling and deleting it, the test checks that its dimensions, members and detail plan fields
 * are gone as well.
 */
package kd.tmc.fpm.opplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系管理：去掉已有体系的编报类型时删掉该类型的期间成员；禁用后删除体系时一并删掉它的维度、各类成员和明细计划字段；
 * 启用中的体系不能再启用，也不能删除。
 */
public class BodySysMangeDeleteOpTest {

    @BeforeEach
    public void setUp() {
        BaseSettingFixture.reset();
        // Report type 201 is monthly (cycle M) and 202 is yearly (cycle Y); members 5201 and 5202
        // below hang on these types.
        BaseSettingFixture.put("fpm_orgreporttype", "{id:201,number:'RT-M',name:'月报',orgreportcycle:'M',orgreporttype:'D'}");
        BaseSettingFixture.put("fpm_orgreporttype", "{id:202,number:'RT-Y',name:'年报',orgreportcycle:'Y',orgreporttype:'M'}");
        BaseSettingFixture.put("fpm_bodysysmanage", "{id:5001,number:'FPS-OLD',name:'旧体系',org:100001,currency:1,ratetype:10,"
                + "applyrereportentry:[{id:6001,rerporttype:201},{id:6002,rerporttype:202}]}");
        BaseSettingFixture.put("fpm_member", "{id:5201,number:'2024M01',name:'2024年1月',dimtype:'Period',bodysystem:5001,reporttype:201}");
        BaseSettingFixture.put("fpm_member", "{id:5202,number:'2024',name:'2024年',dimtype:'Period',bodysystem:5001,reporttype:202}");
    }

    @Test
    public void removingReportTypeDeletesItsPeriodsAndDeletingSystemDeletesWhatReferencesIt() {
        // Resaving the same key 5001 without entry 6002 removes report type 202 from the system.
        OperationResult resave = BaseSettingFixture.save("fpm_bodysysmanage", "{id:5001,number:'FPS-OLD',name:'旧体系',"
                + "org:100001,currency:1,ratetype:10,applyrereportentry:[{id:6001,rerporttype:201}]}");
        assertTrue(resave.isSuccess(), resave.getMessage());
        assertNotNull(DataStore.load("fpm_member", 5201L));
        assertNull(DataStore.load("fpm_member", 5202L));

        OperationResult saved = BaseSettingFixture.save("fpm_bodysysmanage",
                "{number:'FPS-001',name:'集团体系',org:100001,currency:1,ratetype:10}");
        Object id = saved.getSuccessPkIds().get(0);
        // The message is compared after the "FPS-001:" prefix, which is the system number, is
        // stripped.
        assertEquals("体系“集团体系”为启用状态，只能删除禁用的体系。",
                BaseSettingFixture.firstError(BaseSettingFixture.operate("delete", "fpm_bodysysmanage", id)).replace("FPS-001:", ""));
        assertTrue(BaseSettingFixture.operate("disable", "fpm_bodysysmanage", id).isSuccess());
        assertTrue(BaseSettingFixture.operate("delete", "fpm_bodysysmanage", id).isSuccess());

        assertNull(DataStore.load("fpm_bodysysmanage", id));
        assertFalse(QueryServiceHelper.exists("fpm_dimension", new QFilter[]{new QFilter("bodysystem", "=", id)}));
        assertFalse(QueryServiceHelper.exists("fpm_member", new QFilter[]{new QFilter("bodysystem", "=", id)}));
        // Detail plan fields point to their system through bodysys, not bodysystem.
        assertFalse(QueryServiceHelper.exists("fpm_detailplanfields", new QFilter[]{new QFilter("bodysys", "=", id)}));
    }
}
