/*
 * Three vertical alignments, each pairing the index CellStyleInfo.setVa stores with a localized
 * label.
 */
package kd.tmc.fpm.spread.widget.style;

import kd.bos.dataentity.resource.ResManager;

//垂直对齐
public enum VerticalAlignEnum {
    /**
     * Labels come from ResManager.loadKDString during class initialization, so getName returns
     * that stored text each time.
     */
    TOP(0, ResManager.loadKDString("垂直居上", "VerticalAlignEnum_0",
            "tmc-fpm-spread", new Object[0])),
    Center(1, ResManager.loadKDString("垂直居中", "VerticalAlignEnum_1",
            "tmc-fpm-spread", new Object[0])),
    BOTTOM(2, ResManager.loadKDString("垂直居下", "VerticalAlignEnum_2",
            "tmc-fpm-spread", new Object[0]));

    private int index;
    private String name;

    /**
     * Indices 0 to 2 follow declaration order, so TOP matches the unset default of
     * CellStyleInfo.va.
     */
    VerticalAlignEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
