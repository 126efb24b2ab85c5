/*
 * Checks that a member-mapping scheme is refused, both when enabled and when saved, if an enabled
 * scheme already covers the same body system, dimension and business base data with no assist
 * data. Setup stores one enabled and one disabled scheme with an identical mapping.
 */
package kd.tmc.fpm.opplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 成员映射方案：同一体系、维度、业务基础资料且都没有辅助基础资料的方案已有启用的时，另一条不能启用也不能保存。
 */
public class DimensionMemberSaveOpTest {

    /**
     * Shared mapping body spliced into every scheme here, so all of them collide on system 5001,
     * dimension 5101, base data bd_currency and empty assist data.
     */
    private static final String MAPPING = "bodysysmanage:5001,dimension:5101,bizbasedata:'bd_currency',"
            + "entryentity:[{bizbasedatadetailid:1,dimmember:5201}]";

    @BeforeEach
    public void setUp() {
        BaseSettingFixture.reset();
        BaseSettingFixture.put("bos_entityobject", "{id:'bd_currency',number:'bd_currency',name:'币别'}");
        BaseSettingFixture.put("fpm_bodysysmanage", "{id:5001,number:'FPS-001',name:'集团体系',org:100001,currency:1,ratetype:10}");
        BaseSettingFixture.put("fpm_dimension", "{id:5101,number:'Currency',name:'币别',basedata:'Currency',bodysystem:5001}");
        BaseSettingFixture.put("fpm_member", "{id:5201,number:'CNY',name:'人民币',dimtype:'Currency',dimension:5101,bodysystem:5001}");
        // 7001 is the enabled scheme the others clash with; 7002 carries the same mapping but
        // starts with enable '0'.
        BaseSettingFixture.put("fpm_dimensionmember", "{id:7001,number:'MAP-01',name:'币别映射',enable:'1'," + MAPPING + "}");
        BaseSettingFixture.put("fpm_dimensionmember", "{id:7002,number:'MAP-02',name:'币别映射二',enable:'0'," + MAPPING + "}");
    }

    @Test
    public void secondMappingWithoutAssistDataIsRefused() {
        // Both refusals name MAP-01 as the enabled record that blocks them, first for enabling
        // 7002, then for saving a new MAP-03.
        assertEquals("MAP-02:启用失败，【币别】业务基础资料+【空】辅助基础资料对应【币别】维度的成员映射方案已存在启用记录，对应方案编号MAP-01，请确认后再操作",
                BaseSettingFixture.firstError(BaseSettingFixture.operate("enable", "fpm_dimensionmember", 7002L)));
        assertEquals("MAP-03:保存失败，【币别】业务基础资料+【空】辅助基础资料对应【币别】维度的成员映射方案已存在启用记录，对应方案编号MAP-01，请确认后再操作",
                BaseSettingFixture.firstError(BaseSettingFixture.save("fpm_dimensionmember",
                        "{number:'MAP-03',name:'币别映射三'," + MAPPING + "}")));
    }
}
