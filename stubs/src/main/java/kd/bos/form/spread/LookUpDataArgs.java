/*
 * 平台表格控件 F7 模糊查询事件参数 LookUpDataArgs 的替身：用户在表格的 F7 单元格里输入文字查找数据时，
 * 控件带上单元格位置与输入的文字通知插件。
 * Stand-in for the platform's spread F7 look-up arguments: the cell and the text typed into it.
 */
package kd.bos.form.spread;

public class LookUpDataArgs {

    private final int r;

    private final int c;

    private final String value;

    public LookUpDataArgs(int r, int c, String value) {
        this.r = r;
        this.c = c;
        this.value = value;
    }

    /**
     * 行号，从 0 开始。
     */
    public int getR() {
        return r;
    }

    /**
     * 列号，从 0 开始。
     */
    public int getC() {
        return c;
    }

    /**
     * 输入的文字。
     */
    public String getValue() {
        return value;
    }
}
