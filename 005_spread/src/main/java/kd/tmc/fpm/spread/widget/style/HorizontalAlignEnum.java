/*
 * Three horizontal alignments, each pairing the index CellStyleInfo.setHa stores with a localized
 * label.
 */
package kd.tmc.fpm.spread.widget.style;

import kd.bos.dataentity.resource.ResManager;

public enum HorizontalAlignEnum {
    /**
     * Each label is resolved through ResManager.loadKDString once, when the enum class
     * initializes, not on every getName call.
     */
    LEFT(0, ResManager.loadKDString("水平居左", "HorizontalAlignEnum_0",
            "tmc-fpm-spread", new Object[0])),
    Center(1, ResManager.loadKDString("水平居中", "HorizontalAlignEnum_1",
            "tmc-fpm-spread", new Object[0])),
    RIGHT(2, ResManager.loadKDString("水平居右", "HorizontalAlignEnum_2",
            "tmc-fpm-spread", new Object[0]));

    private int index;
    private String name;

    /**
     * Indices 0 to 2 follow declaration order, so LEFT matches the unset default of
     * CellStyleInfo.ha.
     */
    HorizontalAlignEnum(int index, String name) {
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
