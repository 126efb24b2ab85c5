/*
 * 平台表格控件前端事件的替身：前端表格把用户操作（改单元格值、点击、询问执行指令、改公式、点 F7 按钮等）
 * 以事件名和参数发给后台，控件再转给监听它的插件。
 * Stand-in for an event the spread control receives from the client: an event name with its parameters.
 */
package kd.bos.form.spread;

import java.util.EventObject;
import java.util.Map;

public class SpreadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String method;

    private final Map<String, Object> params;

    public SpreadEvent(Object source, String method, Map<String, Object> params) {
        super(source);
        this.method = method;
        this.params = params;
    }

    /**
     * 事件名。
     */
    public String getMethod() {
        return method;
    }

    /**
     * 事件参数。
     */
    public Map<String, Object> getParams() {
        return params;
    }
}
