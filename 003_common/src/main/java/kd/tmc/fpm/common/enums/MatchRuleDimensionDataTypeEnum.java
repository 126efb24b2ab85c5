/*
 * Lists the dimensions offered when setting match rules and pairs each one's stored number with
 * the entity property class that carries it. A display label is kept for each type as well. Lookup
 * is by number.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;

import org.apache.commons.lang3.StringUtils;

/**
 * 编织规则设置时的维度字段数据类型的枚举。
 */

public enum MatchRuleDimensionDataTypeEnum {

    /**
     * Only PERIOD maps to DateProp; every other dimension maps to TextProp. The labels are fixed
     * literals, not loaded through a resource bundle.
     */
    PERIOD("Period", DateProp.class, "日期类型"),
    ORG("Org", TextProp.class, "文本类型"),
    CURRENCY("Currency", TextProp.class, "文本类型"),
    SUBJECTS("Subjects", TextProp.class, "文本类型"),
    SETTLEMENT_TYPE("Settlement Method", TextProp.class, "文本类型"),
    COMPANY("Company", TextProp.class, "文本类型");
    private String number;
    private Class<? extends IDataEntityProperty> dataPropertyClass;
    private String classTypeName;

    public String getClassTypeName() {
        return classTypeName;
    }

    MatchRuleDimensionDataTypeEnum(String number, Class<? extends IDataEntityProperty> dataPropertyClass, String classTypeName) {
        this.number = number;
        this.dataPropertyClass = dataPropertyClass;
        this.classTypeName = classTypeName;
    }

    public String getNumber() {
        return number;
    }

    public Class<? extends IDataEntityProperty> getDataPropertyClass() {
        return dataPropertyClass;
    }


    /**
     * Returns null when nothing matches, so callers must check for it. Matching is exact, so
     * SETTLEMENT_TYPE needs the space in "Settlement Method".
     */
    public static MatchRuleDimensionDataTypeEnum getMatchRuleDimensionDataTypeEnum(String number) {
        MatchRuleDimensionDataTypeEnum[] matchRuleDimensionDataTypeEnums = MatchRuleDimensionDataTypeEnum.values();
        for (MatchRuleDimensionDataTypeEnum matchRuleDimensionDataTypeEnum : matchRuleDimensionDataTypeEnums) {
            if (StringUtils.equals(matchRuleDimensionDataTypeEnum.getNumber(), number)) {
                return matchRuleDimensionDataTypeEnum;
            }
        }
        return null;
    }
}
