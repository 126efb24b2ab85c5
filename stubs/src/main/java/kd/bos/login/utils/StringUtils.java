/*
 * 平台字符串工具 StringUtils 的替身：生成给定长度的随机字母数字串（如线程名）。
 * Stand-in for the platform's string utilities: random words of letters and digits of a given length.
 */
package kd.bos.login.utils;

import java.security.SecureRandom;

public final class StringUtils {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    /**
     * length 个随机的字母、数字。
     */
    public static String randomWord(int length) {
        StringBuilder word = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            word.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return word.toString();
    }
}
