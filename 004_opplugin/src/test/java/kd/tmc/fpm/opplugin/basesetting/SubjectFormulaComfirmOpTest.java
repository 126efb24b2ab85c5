/*
 * Runs the confirm operation on formula records that were never stored: an empty expression is
 * refused and a set expression passes.
 */
package kd.tmc.fpm.opplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 科目取数公式确认：没有公式时被拒，设了公式时通过。
 */
public class SubjectFormulaComfirmOpTest {

    @Test
    public void confirmNeedsAFormula() {
        // Only the store is cleared; the test seeds no other data.
        DataStore.reset();

        // Empty expression: the first error carries the set-formula message.
        OperationResult empty = comfirm(Map.of("expression", ""));
        assertEquals("请设置公式。", empty.getAllErrorInfo().get(0).getMessage());

        OperationResult set = comfirm(Map.of("expression", "{1000006}*0.8", "expressiondesc", "[总部]*0.8"));
        assertTrue(set.isSuccess(), set.getMessage());
    }

    /**
     * Builds an unsaved record from fields and runs comfirm on it alone.
     */
    private static OperationResult comfirm(Map<String, Object> fields) {
        return OperationServiceHelper.executeOperate("comfirm", "fpm_subjectformula",
                new DynamicObject[]{DataStore.fromJson("fpm_subjectformula", fields)}, OperateOption.create());
    }
}
