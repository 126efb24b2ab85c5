/*
 * 平台视图插件代理 FormViewPluginProxy 的替身：视图持有的插件清单（按创建顺序），
 * 可按插件类名取回某个插件；宿主按它把事件逐个发给插件。视图经 getService 提供它。
 * Stand-in for the platform's view plug-in proxy: the view's plug-ins in creation order, found by
 * class name; the host fires events to them in that order.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormViewPluginProxy {

    private final List<IFormPlugin> plugins = new ArrayList<>();

    /**
     * 加入一个插件。
     */
    public void addPlugin(IFormPlugin plugin) {
        plugins.add(plugin);
    }

    /**
     * 全部插件，按加入的顺序。
     */
    public List<IFormPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /**
     * 按类名取插件，没有时返回 null。
     */
    public IFormPlugin getPlugin(String className) {
        for (IFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }
}
