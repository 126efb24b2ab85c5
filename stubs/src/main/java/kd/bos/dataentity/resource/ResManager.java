/*
 * 平台多语言资源 ResManager 的替身：按代码里写的原文返回文本，给了参数时按 %s 格式化。
 * Stand-in for the platform's resource manager: returns the text as written, formatted with the args.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0 || !text.contains("%")) {
            return text;
        }
        return String.format(text, args);
    }
}
