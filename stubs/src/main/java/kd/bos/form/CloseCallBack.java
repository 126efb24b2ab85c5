/*
 * 平台子界面关闭回调 CloseCallBack 的替身：打开子界面时交给它的回调，子界面关闭时
 * 宿主按它把返回数据送回指定插件的 closedCallBack。
 * Stand-in for the platform's close callback: when the child form closes, its return data goes to
 * the plug-in's closedCallBack with this action id.
 */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private final IFormPlugin plugin;

    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /**
     * 接收回调的插件。
     */
    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
