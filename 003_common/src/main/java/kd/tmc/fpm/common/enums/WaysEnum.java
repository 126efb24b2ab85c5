package kd.tmc.fpm.common.enums;

/**
 * 科目填报方式（科目成员的 ways、模板科目设置的 reportways）枚举
 * 取值与 kd.tmc.fpm.business.domain.enums.ReportInputType 的编码一致
 */
public enum WaysEnum {

    /**
     * 手工录入
     */
    MANUAL_INPUT("A"),
    /**
     * 汇总项
     */
    SUMMARY_ITEM("B"),
    /**
     * 公式项
     */
    FORMULA_TERM("C"),
    /**
     * 明细填报
     */
    DETAILED_REPORT("D");

    private String value;

    WaysEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
