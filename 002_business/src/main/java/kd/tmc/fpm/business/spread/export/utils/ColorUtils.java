package kd.tmc.fpm.business.spread.export.utils;

import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 颜色工具：把表格样式中的十六进制颜色（如 "#EDF1F4"、"#fff"）转为 RGB 分量，供导出 Excel 时设置颜色。
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * 十六进制颜色转 RGB。
     * 支持 "#RRGGBB" 与简写 "#RGB"，井号可省略，大小写不限，例如 "#EDF1F4" 为 {237, 241, 244}，"#fff" 为 {255, 255, 255}。
     *
     * @param color 十六进制颜色
     * @return 红、绿、蓝三个分量；为空或不是上述格式时返回 null
     */
    public static int[] toRGB(String color) {
        if (EmptyUtil.isEmpty(color)) {
            return null;
        }
        String hex = color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        if (hex.length() == 3) {
            StringBuilder full = new StringBuilder(6);
            for (char c : hex.toCharArray()) {
                full.append(c).append(c);
            }
            hex = full.toString();
        }
        if (hex.length() != 6 || !hex.matches("[0-9a-fA-F]{6}")) {
            return null;
        }
        int[] rgb = new int[3];
        for (int i = 0; i < 3; i++) {
            rgb[i] = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return rgb;
    }
}
