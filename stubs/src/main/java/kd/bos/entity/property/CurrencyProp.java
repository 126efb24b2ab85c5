/*
 * 平台字段属性 CurrencyProp 的替身：币别字段（元数据 currency），引用 bd_currency。
 * Stand-in for the platform's CurrencyProp: a "currency" field referring to bd_currency.
 */
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {

    public CurrencyProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
