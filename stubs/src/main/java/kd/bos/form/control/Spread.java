/*
 * 平台表格控件的替身：插件通过它向前端表格发指令，前端表格的事件经它转给插件。
 * 这里控件记下收到的每一批指令（一次调用一批），供运行器输出；宿主运行器通过 fire 方法
 * 模拟前端事件，控件把事件转给注册的监听者。
 * Stand-in for the platform's spread control: records each batch of commands it receives, and
 * passes the client events that the host fires to its listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadEvent;
import kd.bos.form.spread.SpreadListener;

public class Spread extends Control {

    private final List<SpreadListener> listeners = new ArrayList<>();

    private final List<List<Map<String, Object>>> commandBatches = new ArrayList<>();

    public Spread(String key) {
        super(key);
    }

    public void addSpreadListener(SpreadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 接收一批发往前端表格的指令。每条指令是指令名与参数。
     */
    public void execCommands(List<Map<String, Object>> commands) {
        commandBatches.add(Collections.unmodifiableList(new ArrayList<>(commands)));
    }

    /**
     * 收到过的各批指令，按收到的顺序。
     */
    public List<List<Map<String, Object>>> getCommandBatches() {
        return Collections.unmodifiableList(commandBatches);
    }

    /**
     * 前端表格发来一个事件。
     */
    public void fireSpreadEvent(String method, Map<String, Object> params) {
        SpreadEvent event = new SpreadEvent(this, method, params);
        for (SpreadListener listener : new ArrayList<>(listeners)) {
            listener.spreadEvent(event);
        }
    }

    /**
     * 前端 F7 单元格输入文字查找数据。
     */
    public void fireLookUpData(LookUpDataArgs args) {
        for (SpreadListener listener : new ArrayList<>(listeners)) {
            listener.lookUpData(args);
        }
    }

    /**
     * 前端 F7 单元格选中一项回填。
     */
    public void fireF7ItemFillBack(F7ItemFillBackArgs args) {
        for (SpreadListener listener : new ArrayList<>(listeners)) {
            listener.f7ItemFillBack(args);
        }
    }
}
