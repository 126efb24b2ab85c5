/*
 * Opens the match-rule form, fills every header field and adds one empty relation row, then saves.
 * The required-field check must refuse the save and name the row, and nothing may reach the store.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;

/**
 * 匹配规则：界面上新增的匹配关系行没选维度或明细字段时，保存被必录校验挡下。
 */
public class MatchRuleListTest {

    @Test
    public void rowWithoutDimensionIsRefusedOnSave() {
        long systemId = BaseSettingFormFixture.newSystem();
        BaseSettingFormFixture.put("bos_entityobject", Map.of("id", "cas_recbill", "number", "cas_recbill", "name", "收款处理"));
        FormDispatcher dispatcher = new FormDispatcher();
        FormView view = BaseSettingFormFixture.open(dispatcher, "fpm_matchrule");
        dispatcher.setValue(view, "number", "MR-01", -1);
        dispatcher.setValue(view, "name", "收款执行取数", -1);
        dispatcher.setValue(view, "bodysys", systemId, -1);
        dispatcher.setValue(view, "businessbill", "cas_recbill", -1);
        dispatcher.setValue(view, "fetchpurpose", "ExecuteControl", -1);
        // The new relation row has no dimension or detail field, which is what trips the check.
        dispatcher.invokeOperation(view, "newentry");

        OperationResult result = dispatcher.invokeOperation(view, "save");

        assertFalse(result.isSuccess());
        // The message is prefixed with the bill number MR-01 and counts rows from 1, so the first
        // row is "第1行".
        assertEquals("MR-01:匹配关系第1行：请填写“维度或明细字段”。", result.getAllErrorInfo().get(0).getMessage());
        // The refused save must not persist the header either.
        assertTrue(DataStore.loadAll("fpm_matchrule").isEmpty());
    }
}
