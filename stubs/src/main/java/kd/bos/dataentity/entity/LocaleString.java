/*
 * 平台多语言文本 LocaleString 的替身：语言到文本的映射；当前语言固定为 zh_CN。
 * Stand-in for the platform's localized text: a language-to-text map; the current language is zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    /** 当前语言。 */
    public static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /**
     * 由一个语言到文本的映射建多语言文本。
     */
    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString result = new LocaleString();
        if (map != null) {
            result.putAll(map);
        }
        return result;
    }

    @Override
    public String getLocaleValue() {
        // This always reads zh_CN, while the platform reads the text for the current request's
        // language.
        return get(CURRENT_LANG);
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT_LANG, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
