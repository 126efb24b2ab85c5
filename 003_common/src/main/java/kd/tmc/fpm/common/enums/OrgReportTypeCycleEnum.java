/*
 * Lists report cycles from shortest to longest, and pairs each with a multilingual display name
 * and a stored code. getByNumber finds a constant from a stored code by a linear scan, and getName
 * builds on that lookup. getHighFrequencyCycle compares declaration positions, so reordering the
 * constants changes its result.
 */
package kd.tmc.fpm.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 编报周期（编报类型的 orgreportcycle）枚举
 * 取值与 kd.tmc.fpm.business.domain.enums.PeriodType 的编码一致；
 * 常量按频率从高到低（周期从短到长）排列
 */
public enum OrgReportTypeCycleEnum {

    /**
     * The declaration order is the frequency order that the ordinal comparison below depends on,
     * so a new cycle must be placed by its length, shortest first.
     */
    DAY(new MultiLangEnumBridge("日", "OrgReportTypeCycleEnum_0", "tmc-fpm-common"), "D"),
    WEEK(new MultiLangEnumBridge("周", "OrgReportTypeCycleEnum_1", "tmc-fpm-common"), "MW"),
    TEN(new MultiLangEnumBridge("旬", "OrgReportTypeCycleEnum_2", "tmc-fpm-common"), "TD"),
    MONTH(new MultiLangEnumBridge("月", "OrgReportTypeCycleEnum_3", "tmc-fpm-common"), "M"),
    QUARTER(new MultiLangEnumBridge("季", "OrgReportTypeCycleEnum_4", "tmc-fpm-common"), "Q"),
    HALFYEAR(new MultiLangEnumBridge("半年", "OrgReportTypeCycleEnum_5", "tmc-fpm-common"), "HY"),
    YEAR(new MultiLangEnumBridge("年", "OrgReportTypeCycleEnum_6", "tmc-fpm-common"), "Y");

    private MultiLangEnumBridge bridge;
    private String value;

    OrgReportTypeCycleEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按取值取周期名称，取值为空或未匹配时返回 null
     */
    public static String getName(String value) {
        // Null and unknown codes both come back as null from the lookup, so the bridge is only
        // read for a matched constant.
        OrgReportTypeCycleEnum cycleEnum = getByNumber(value);
        return cycleEnum == null ? null : cycleEnum.bridge.getDescription();
    }

    /**
     * 按取值取枚举，取值为空或未匹配时返回 null
     */
    public static OrgReportTypeCycleEnum getByNumber(String value) {
        if (value == null) {
            return null;
        }
        for (OrgReportTypeCycleEnum cycleEnum : values()) {
            if (value.equals(cycleEnum.getValue())) {
                return cycleEnum;
            }
        }
        return null;
    }

    /**
     * 比给定周期频率更高（周期更短）的全部周期，按频率从高到低排列，不含给定周期本身；
     * 例如月返回日、周、旬。给定周期为空时返回空列表
     */
    public static List<OrgReportTypeCycleEnum> getHighFrequencyCycle(OrgReportTypeCycleEnum cycleEnum) {
        List<OrgReportTypeCycleEnum> highFrequencyCycles = new ArrayList<>(values().length);
        if (cycleEnum == null) {
            return highFrequencyCycles;
        }
        for (OrgReportTypeCycleEnum item : values()) {
            // Strict less-than leaves out the given cycle itself. For QUARTER (ordinal 4) this
            // yields DAY, WEEK, TEN and MONTH (ordinals 0 to 3), and DAY yields an empty list.
            if (item.ordinal() < cycleEnum.ordinal()) {
                highFrequencyCycles.add(item);
            }
        }
        return highFrequencyCycles;
    }
}
