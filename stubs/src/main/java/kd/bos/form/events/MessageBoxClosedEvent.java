/*
 * 平台确认框关闭事件 MessageBoxClosedEvent 的替身：用户答复确认框后，宿主带上回调标识和
 * 所按的按钮，发给弹框时登记的插件。事件源为弹框的视图。
 * Stand-in for the platform's message box closed event: the callback id and the button pressed,
 * sent to the plug-in that showed the box. The source is the view.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String callBackId;

    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
