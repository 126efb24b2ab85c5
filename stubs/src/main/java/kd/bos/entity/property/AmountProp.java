/*
 * 平台字段属性 AmountProp 的替身：金额字段（元数据 amount），值为 BigDecimal。
 * Stand-in for the platform's amount property: an "amount" field holding a BigDecimal.
 */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {

    public AmountProp(String name) {
        super(name);
    }
}
