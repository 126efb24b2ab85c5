package kd.tmc.fpm.spread.utils;

/**
 * 表格坐标换算工具：列号与列字母、行列号与 A1 形式单元格坐标之间的互相转换。
 * 约定与 RangeModel 一致：x 为列、y 为行，都从 0 开始；A1 形式中列用字母、行用从 1 开始的数字，
 * 例如 x=1、y=2 即 "B3"。
 */
public final class ExcelUtils {

    private static final int LETTER_COUNT = 26;

    private ExcelUtils() {
    }

    /**
     * 列号（从 0 开始）转列字母：0 为 "A"，25 为 "Z"，26 为 "AA"，27 为 "AB"。
     *
     * @param col 列号，不能小于 0
     * @return 列字母
     */
    public static String int2pos(int col) {
        if (col < 0) {
            throw new IllegalArgumentException(String.valueOf(col));
        }
        StringBuilder letters = new StringBuilder();
        int rest = col + 1;
        while (rest > 0) {
            int remainder = (rest - 1) % LETTER_COUNT;
            letters.insert(0, (char) ('A' + remainder));
            rest = (rest - 1) / LETTER_COUNT;
        }
        return letters.toString();
    }

    /**
     * 行列号（从 0 开始）转 A1 形式的单元格坐标。
     *
     * @param x 列号
     * @param y 行号
     * @return 例如 x=0、y=0 为 "A1"，x=27、y=9 为 "AB10"
     */
    public static String xy2Pos(int x, int y) {
        if (y < 0) {
            throw new IllegalArgumentException(String.valueOf(y));
        }
        return int2pos(x) + (y + 1);
    }

    /**
     * A1 形式的单元格坐标取列号（从 0 开始），例如 "B3" 为 1。
     *
     * @param pos 单元格坐标
     * @return 列号
     */
    public static int pos2X(String pos) {
        return new RangeModel(pos.trim()).getXStart();
    }

    /**
     * A1 形式的单元格坐标取行号（从 0 开始），例如 "B3" 为 2。
     *
     * @param pos 单元格坐标
     * @return 行号
     */
    public static int pos2Y(String pos) {
        return new RangeModel(pos.trim()).getYStart();
    }

    /**
     * 起始单元格与其跨出的行数、列数转为 A1 形式的区域坐标。
     * 跨出 0 行 0 列即单元格本身，例如 (1, 2, 0, 0) 为 "B3"；(1, 2, 1, 2) 为 "B3:D4"。
     * 跨出数小于 0 时按 0 处理，区域至少是单元格本身。
     *
     * @param x 起始列号
     * @param y 起始行号
     * @param rowOffset 向下跨出的行数
     * @param colOffset 向右跨出的列数
     * @return 区域坐标
     */
    public static String converCoord(int x, int y, int rowOffset, int colOffset) {
        int endX = x + Math.max(colOffset, 0);
        int endY = y + Math.max(rowOffset, 0);
        String start = xy2Pos(x, y);
        if (endX == x && endY == y) {
            return start;
        }
        return start + ":" + xy2Pos(endX, endY);
    }
}
