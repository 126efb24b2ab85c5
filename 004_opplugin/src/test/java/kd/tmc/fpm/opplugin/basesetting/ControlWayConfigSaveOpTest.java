/*
 * Tests save and enable of control way configs through the operation pipeline. Each test starts
 * from a fresh system plus report type 801. config builds the JSON for one config bound to that
 * type, with a single tree entry whose subject, intensity and coefficient vary. The tests check
 * that these are refused: a second enabled default for the same type, enabling a config that
 * clashes with an enabled one, and a rigid entry with coefficient 0. They also cover two configs
 * enabled in one batch.
 */
package kd.tmc.fpm.opplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 计划控制策略：经操作管道保存一个月报的默认控制策略；同一编报类型再保存一套可用的默认策略、
 * 启用与之冲突的策略（一起启用的几条逐条校验，也彼此校验）、刚性控制不给控制系数，都被拒绝。
 */
public class ControlWayConfigSaveOpTest {

    private long systemId;

    private long subjectId;

    @BeforeEach
    public void setUp() {
        systemId = BaseSettingFixture.newSystem();
        // The tree entry's subject reuses the system's Org member key, which saving the system
        // creates by default.
        subjectId = BaseSettingFixture.idOf("fpm_member", "bodysystem", systemId, "dimtype", "Org");
        BaseSettingFixture.put("fpm_orgreporttype", "{id:801,number:'M01',name:'月报'}");
    }

    @Test
    public void savesDefaultControlWayOfReportType() {
        OperationResult saved = BaseSettingFixture.save("fpm_controlwayconfig", config("CW-001", "1", "Rigid", 1));
        assertTrue(saved.isSuccess(), saved.getMessage());
        assertEquals("Rigid", DataStore.load("fpm_controlwayconfig", saved.getSuccessPkIds().get(0))
                .getDynamicObjectCollection("treeentryentity").get(0).getString("entry_controlintensity"));
    }

    @Test
    public void conflictingOrIncompleteConfigsAreRefused() {
        BaseSettingFixture.save("fpm_controlwayconfig", config("CW-001", "1", "Rigid", 1));

        OperationResult second = BaseSettingFixture.save("fpm_controlwayconfig", config("CW-002", "1", "Soft", 1));
        assertFalse(second.isSuccess());
        assertEquals("受控编报类型【月报】已存在可用状态下的默认计划控制策略【CW-001】，相同的编报类型无法设置多套默认控制策略，请确认后再操作！",
                BaseSettingFixture.firstError(second));

        // CW-002 saves while disabled, so its clash with CW-001 shows up only when it is enabled.
        Object disabled = BaseSettingFixture.save("fpm_controlwayconfig", config("CW-002", "0", "Soft", 1)).getSuccessPkIds().get(0);
        assertEquals("编码为【CW-002】的控制策略启用失败，受控编报类型【M01】已存在“可用”状态下的控制策略【CW-001】，请确认后再操作！",
                BaseSettingFixture.firstError(BaseSettingFixture.operate("enable", "fpm_controlwayconfig", disabled)));

        // A coefficient of 0 is reported as missing, so zero counts as empty for a rigid entry.
        OperationResult noCoefficient = BaseSettingFixture.save("fpm_controlwayconfig", config("CW-003", "0", "Rigid", 0));
        assertEquals("保存失败，控制强度为【刚性控制】或【柔性控制】控制系数不能为空", BaseSettingFixture.firstError(noCoefficient));
    }

    @Test
    public void enablingTwoConflictingConfigsTogetherRefusesBoth() {
        BaseSettingFixture.put("fpm_orgreporttype", "{id:802,number:'Q01',name:'季报'}");
        // Replacing "[801]" widens CW-F1 to both report types, so each config enabled below
        // clashes with it.
        BaseSettingFixture.save("fpm_controlwayconfig", config("CW-F1", "1", "Rigid", 1).replace("[801]", "[801,802]"));
        Object monthly = BaseSettingFixture.save("fpm_controlwayconfig", config("CW-D", "0", "Rigid", 1)).getSuccessPkIds().get(0);
        Object quarterly = BaseSettingFixture.save("fpm_controlwayconfig",
                config("CW-D2", "0", "Rigid", 1).replace("[801]", "[802]")).getSuccessPkIds().get(0);

        OperationResult enabled = BaseSettingFixture.operate("enable", "fpm_controlwayconfig", monthly, quarterly);
        // Two error entries show that each config was checked against CW-F1 on its own.
        assertEquals(2, enabled.getAllErrorOrValidateInfo().size());
        assertEquals("0", DataStore.load("fpm_controlwayconfig", quarterly).getString("enable"));
    }

    @Test
    public void enablingTwoMutuallyConflictingConfigsTogetherEnablesOnlyOne() {
        // Neither config clashes with an enabled one, but both cover type 801, so the batch has to
        // check them against each other.
        Object first = BaseSettingFixture.save("fpm_controlwayconfig", config("CW-D", "0", "Rigid", 1)).getSuccessPkIds().get(0);
        Object second = BaseSettingFixture.save("fpm_controlwayconfig", config("CW-D2", "0", "Rigid", 1)).getSuccessPkIds().get(0);

        OperationResult enabled = BaseSettingFixture.operate("enable", "fpm_controlwayconfig", first, second);
        // The message names CW-D as the enabled config, so the config listed first is checked
        // first and the second is refused against it.
        assertEquals("编码为【CW-D2】的控制策略启用失败，受控编报类型【M01】已存在“可用”状态下的控制策略【CW-D】，请确认后再操作！",
                BaseSettingFixture.firstError(enabled));
        assertEquals("0", DataStore.load("fpm_controlwayconfig", second).getString("enable"));
    }

    private String config(String number, String enable, String intensity, int coefficient) {
        // Reads systemId and subjectId set in setUp, so it gives valid JSON only after setUp has
        // run.
        return String.format("{number:'%s',name:'月报默认控制',enable:'%s',bodysys:%d,reporttype:[801],treeentryentity:["
                + "{entry_subjectnumber:%d,entry_controlintensity:'%s',entry_controlcoefficient:%d}]}",
                number, enable, systemId, subjectId, intensity, coefficient);
    }
}
