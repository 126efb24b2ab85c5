/*
 * 平台列表打开单据前事件 BeforeShowBillFormEvent 的替身：列表要打开一张单据（新增、或点行查看）前发给插件，
 * 插件可改打开用的单据显示参数。
 * Stand-in for the platform's before-show-bill event: sent to the plug-ins before a list opens a bill (new, or a
 * row), letting them change the bill show parameter used to open it.
 */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

public class BeforeShowBillFormEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    /**
     * 打开单据用的显示参数。
     */
    public BillShowParameter getParameter() {
        return parameter;
    }
}
