/*
 * Tests the save, disable and delete rules for report types. Only one record may exist for each
 * pair of report cycle and detail period type, and every record in a batch is checked. A type
 * cannot be disabled while an enabled reference row in a body system holds it. It cannot be
 * deleted while any system references it, and unreferenced types delete for real.
 */
package kd.tmc.fpm.opplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 编报类型：同一编报周期和明细期间类型只能有一条（一批保存的每条都校验）；被启用体系引用（其引用行启用）时不能禁用、被体系引用时不能删除；
 * 没被引用的可删除。
 */
public class OrgReportTypeSaveOpTest {

    @BeforeEach
    public void setUp() {
        BaseSettingFixture.reset();
        // 201 pairs cycle M with detail D, and 202 pairs Q with M; new records clash only when
        // they repeat one of these pairs.
        BaseSettingFixture.put("fpm_orgreporttype", "{id:201,number:'RT-M',name:'月报',orgreportcycle:'M',orgreporttype:'D'}");
        BaseSettingFixture.put("fpm_orgreporttype", "{id:202,number:'RT-Q',name:'季报',orgreportcycle:'Q',orgreporttype:'M'}");
        // System 5001 references 201 in an enabled row and 202 in a row marked disable, which
        // decides the disable outcomes below.
        BaseSettingFixture.put("fpm_bodysysmanage", "{id:5001,number:'FPS-001',name:'集团体系',org:100001,currency:1,ratetype:10,"
                + "applyrereportentry:[{id:6001,rerporttype:201},{id:6002,rerporttype:202,rereporttypestatus:'disable'}]}");
    }

    @Test
    public void savesDisablesAndDeletesOnlyWhatNothingHolds() {
        // Repeats RT-M's pair of M and D, so the message points at RT-M.
        OperationResult duplicate = BaseSettingFixture.save("fpm_orgreporttype",
                "{number:'RT-M2',name:'月报二',orgreportcycle:'M',orgreporttype:'D'}");
        assertEquals("RT-M2:保存失败，系统已存在编报周期为“月”，且明细期间类型为“日”的编报类型，对应编码为RT-M，请确认再保存",
                BaseSettingFixture.firstError(duplicate));
        // 201 is held by an enabled row of 5001, so the disable is refused.
        assertEquals("RT-M:禁用失败，请先在体系管理功能中对集团体系内的所引用的月报进行禁用处理后，方可在编报类型中进行禁用处理",
                BaseSettingFixture.firstError(BaseSettingFixture.operate("disable", "fpm_orgreporttype", 201L)));
        // The delete is refused even though the disable failed, because any reference by a system
        // blocks it.
        assertEquals("RT-M:月报已被体系'集团体系'引用，暂不允许删除。",
                BaseSettingFixture.firstError(BaseSettingFixture.operate("delete", "fpm_orgreporttype", 201L)));
        // 202's only reference row is disabled, so the disable passes.
        assertTrue(BaseSettingFixture.operate("disable", "fpm_orgreporttype", 202L).isSuccess());

        // The pair of Y and M is unused and no system references the new record, so it saves and
        // then deletes.
        OperationResult saved = BaseSettingFixture.save("fpm_orgreporttype",
                "{number:'RT-Y',name:'年报',orgreportcycle:'Y',orgreporttype:'M'}");
        assertTrue(saved.isSuccess(), saved.getMessage());
        Object id = saved.getSuccessPkIds().get(0);
        assertTrue(BaseSettingFixture.operate("delete", "fpm_orgreporttype", id).isSuccess());
        // The delete removes the record from storage instead of only flagging it.
        assertNull(DataStore.load("fpm_orgreporttype", id));
    }

    @Test
    public void everyRecordOfABatchIsChecked() {
        // Batch of two: RT-Y is new and RT-M2 clashes with RT-M.
        OperationResult saved = BaseSettingFixture.save("fpm_orgreporttype",
                "{number:'RT-Y',name:'年报',orgreportcycle:'Y',orgreporttype:'M'}",
                "{number:'RT-M2',name:'月报二',orgreportcycle:'M',orgreporttype:'D'}");
        assertEquals("RT-M2:保存失败，系统已存在编报周期为“月”，且明细期间类型为“日”的编报类型，对应编码为RT-M，请确认再保存",
                BaseSettingFixture.firstError(saved));
        // The failing record does not stop RT-Y from being saved.
        assertEquals(1, saved.getSuccessPkIds().size());
    }
}
