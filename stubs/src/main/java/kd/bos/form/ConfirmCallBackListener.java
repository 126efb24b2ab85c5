/*
 * 平台确认框回调 ConfirmCallBackListener 的替身：弹出确认框时交给它的回调，用户作答后
 * 宿主按它把结果送回指定插件的 confirmCallBack。
 * Stand-in for the platform's confirm callback: the user's answer goes to the plug-in's
 * confirmCallBack with this callback id.
 */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;

    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /**
     * 接收回调的插件。
     */
    public IFormPlugin getPlugin() {
        return plugin;
    }
}
