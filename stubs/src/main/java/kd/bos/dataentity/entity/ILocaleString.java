/*
 * 平台多语言文本接口 ILocaleString 的替身：按语言保存的文本，取当前语言的值。
 * Stand-in for the platform's localized text interface: texts per language, read in the current one.
 */
package kd.bos.dataentity.entity;

public interface ILocaleString {

    /**
     * 当前语言的文本。
     */
    String getLocaleValue();

    /**
     * 设当前语言的文本。
     */
    void setLocaleValue(String value);
}
