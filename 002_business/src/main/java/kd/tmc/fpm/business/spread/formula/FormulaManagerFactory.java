/*
 * Rebuilds a formula manager from serialized text by deserializing it through FpmSerializeUtil.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * description: 计划报表公式服务工厂
 *
 */
public class FormulaManagerFactory {

    /**
     * 根据公式的序列化信息，创建公式服务管理对象
     * @param serializeString 公式的序列化信息
     * @return 公式服务管理对象
     */
    public static IFormulaManager fromSerializeString(String serializeString) {
        // The target class is fixed to DAGFormulaManager, so the string must hold that class's
        // serialized state.
        final IFormulaManager formulaManager = FpmSerializeUtil.deserialize(serializeString, DAGFormulaManager.class);
        return formulaManager;
    }
}
