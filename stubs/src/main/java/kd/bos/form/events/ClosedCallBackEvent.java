/*
 * 平台子界面关闭回调事件 ClosedCallBackEvent 的替身：子界面关闭后，宿主带上回调的标识和
 * 子界面返回的数据，发给打开它时登记的插件。事件源为接收回调的视图。
 * Stand-in for the platform's closed-callback event: the callback's action id and the child form's
 * return data, sent to the plug-in that opened it. The source is the receiving view.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;

    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    /**
     * 子界面返回的数据，没有时为 null。
     */
    public Object getReturnData() {
        return returnData;
    }
}
