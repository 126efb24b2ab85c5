/*
 * 平台表格控件 F7 选中回填事件参数 F7ItemFillBackArgs 的替身：用户在表格 F7 单元格的下拉结果里选中一项时，
 * 控件带上单元格位置与选中项的 id、编码、名称通知插件。
 * Stand-in for the platform's spread F7 fill-back arguments: the cell and the chosen item.
 */
package kd.bos.form.spread;

public class F7ItemFillBackArgs {

    private final int r;

    private final int c;

    private final Object id;

    private final String number;

    private final String name;

    public F7ItemFillBackArgs(int r, int c, Object id, String number, String name) {
        this.r = r;
        this.c = c;
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
