/*
 * 平台卡片分录控件 CardEntry 的替身：以卡片显示的分录，行为同分录表格，可选中一张卡片或清空选中。
 * Stand-in for the platform's card entry: an entry shown as cards, like an entry grid; a card can be
 * selected and the selection cleared.
 */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    /**
     * 清空选中。
     */
    public void clearEntryState() {
        selectRows();
    }

    /**
     * 选中第 row 张卡片（替换原来的选中）。
     */
    public void selectCard(int row) {
        selectRows(row);
    }
}
