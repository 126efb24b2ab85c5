/*
 * Declares the gather step applied to one source bill under a scheme, plus a shared helper that
 * turns a field mapping into a value. An implementation returns a pair of target-bill lists, and
 * the worker treats item1 as existing bills to update and item2 as new bills to save. getValue
 * picks a constant, a source-field parser or a formula parser according to the mapping's value
 * type.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.parse.ICondiExpressParse;
import kd.tmc.fpm.business.service.ie.gather.service.parse.impl.FormulaExpressParseServiceImpl;
import kd.tmc.fpm.business.service.ie.gather.service.parse.impl.SourceBillExpressParseServiceImpl;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 采集处理具体实现
 */
public interface IGatherService<T> {

    /**
     * 进行采集处理
     *
     * @param scheme     :采集方案
     * @param sourcebill :单据实体
     */
    default Tuple<List<T>, List<T>> gather(IntelligentGatherScheme scheme, DynamicObject sourcebill) throws Exception {
        // Returns null unless an implementing class overrides it; the worker calls gather and
        // reads both tuple items directly.
        return null;
    }

    default Object getValue(FieldMapRelation mappingRelation, DynamicObject sourceBill, Map<String, DynamicProperty> fldProperties, DynamicObject entry) throws Exception {
        GetValueTypeEnum valueType = mappingRelation.getGetValueType();
        Object value = null;
        String express = mappingRelation.getGetValExpress();
        if (GetValueTypeEnum.CONSTANT == valueType) {
            // 固定值
            value = express;
        } else if (GetValueTypeEnum.SOURCE_FIELD == valueType) {
            // 源字段
            express = mappingRelation.getSourceFieldTag();
            // For this type the stored expression is replaced by the source field tag, so only the
            // tag matters.
            ICondiExpressParse<String> parse = new SourceBillExpressParseServiceImpl();
            value = parse.parse(sourceBill, express, entry);
        } else if (GetValueTypeEnum.CALC_FORMULA == valueType) {
            // 计算公式
            ICondiExpressParse<CRCondition> parse = new FormulaExpressParseServiceImpl(fldProperties);
            // The stored expression must be a serialized CRCondition; the parser receives the
            // caller's fldProperties through its constructor.
            CRCondition condition = (CRCondition) FpmSerializeUtil.deserialize(express, CRCondition.class);
            value = parse.parse(sourceBill, condition);
        } else {
            // Reached for any other value type, including a null one, because the enum is compared
            // by identity; the message names the target field.
            String tipMsg = ResManager.loadKDString("当前智能采集方案的【%s】目标单字段没有对应的取值类型，请检查智能采集方案配置。",
                    "IGatherService_01", "tmc-fpm-business");
            throw new KDBizException(String.format(tipMsg, mappingRelation.getTargetFieldName()));
        }
        return value;
    }

}
