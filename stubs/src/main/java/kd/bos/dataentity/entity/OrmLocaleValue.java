/*
 * 平台多语言字段值 OrmLocaleValue 的替身：数据包里多语言文本字段（如 name）保存的值。
 * Stand-in for the platform's stored localized value: what a multi-language text field holds.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    /**
     * 复制一份。
     */
    public OrmLocaleValue copy() {
        OrmLocaleValue result = new OrmLocaleValue();
        result.putAll(this);
        return result;
    }
}
