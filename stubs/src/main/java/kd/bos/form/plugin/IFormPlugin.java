/*
 * 平台表单插件接口 IFormPlugin 的替身：回调（子界面关闭、确认框作答）按它找回发起的插件。
 * Stand-in for the platform's form plug-in interface: callbacks (child form closed, confirm box
 * answered) reach the plug-in that asked for them through it.
 */
package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {

    /**
     * 子界面关闭后的回调。
     */
    void closedCallBack(ClosedCallBackEvent e);

    /**
     * 确认框作答后的回调。
     */
    void confirmCallBack(MessageBoxClosedEvent e);
}
