/*
 * Pairs each detail-field type code with the property class for that kind of field. The code is
 * reachable only through the static lookup, since there is no getter. The set matches
 * DetailPlanFieldDataTypeEnum's five codes plus ENUM, which maps to ComboProp.
 */
package kd.tmc.fpm.common.enums;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * 编制规则设置时明细计划字段的数据类型枚举
 * 编号即明细计划字段的数据类型（datatype），与 DetailPlanFieldDataTypeEnum 的取值一致
 */
public enum MatchRuleDetailFieldDataTypeEnum {

    /**
     * 文本
     */
    TEXT("TEXT", TextProp.class),
    /**
     * 日期
     */
    DATE("DATE", DateProp.class),
    /**
     * 金额
     */
    AMOUNT("AMOUNT", AmountProp.class),
    /**
     * 基础资料
     */
    BASEDATA("BASEDATA", BasedataProp.class),
    /**
     * 多选基础资料
     */
    MUTIBASEDATA("MUTIBASEDATA", MulBasedataProp.class),
    /**
     * 枚举（下拉选项）
     */
    ENUM("ENUM", ComboProp.class);

    private String number;
    /**
     * Each entry holds a property class, such as MulBasedataProp for MUTIBASEDATA, so a field's
     * property can be matched by type.
     */
    private Class<? extends IDataEntityProperty> dataEntityPropertyClass;

    MatchRuleDetailFieldDataTypeEnum(String number, Class<? extends IDataEntityProperty> dataEntityPropertyClass) {
        this.number = number;
        this.dataEntityPropertyClass = dataEntityPropertyClass;
    }

    public Class<? extends IDataEntityProperty> getDataEntityPropertyClass() {
        return dataEntityPropertyClass;
    }

    /**
     * 按数据类型编号取枚举，编号为空或未匹配时返回 null
     */
    public static MatchRuleDetailFieldDataTypeEnum getMatchRuleDetailFieldDataTypeEnum(String number) {
        // This is a linear, case-sensitive scan over the six values. A null number finds no match
        // and returns null instead of throwing.
        for (MatchRuleDetailFieldDataTypeEnum dataTypeEnum : values()) {
            if (StringUtils.equals(dataTypeEnum.number, number)) {
                return dataTypeEnum;
            }
        }
        return null;
    }
}
