/*
 * 平台操作插件准备字段事件参数的替身：插件在这里添加操作要读的字段。
 * Stand-in for the platform's prepare-properties event args: plug-ins add the fields the
 * operation must load.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 准备字段事件参数。
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    /**
     * 要加载的字段（可改的列表）。
     */
    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
