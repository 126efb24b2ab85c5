/*
 * 平台分录表格控件 EntryGrid 的替身：保存选中的行，挂超链接点击和行点击的监听者；
 * 宿主运行器经 selectRows / fireHyperLinkClick / fireRowClick 模拟用户操作。
 * Stand-in for the platform's entry grid: keeps the selected rows and its hyperlink and row click
 * listeners; the host selects rows and fires clicks through it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    /**
     * 选中的行号（从 0 开始）。
     */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /**
     * 选中这些行（替换原来的选中）；第一行成为分录的当前行。
     */
    public void selectRows(int... rows) {
        this.selectRows = rows.clone();
        if (rows.length > 0 && getView() != null && getView().getModel() != null) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
        clientCall("selectRows", (Object) rows.clone());
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /**
     * 用户点了第 row 行 fieldName 上的超链接。
     */
    public void fireHyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }

    /**
     * 用户点了第 row 行：该行成为选中行和当前行，再发行点击事件。
     */
    public void fireRowClick(int row) {
        selectRows(row);
        RowClickEvent event = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(event);
        }
    }
}
