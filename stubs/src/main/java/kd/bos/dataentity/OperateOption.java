/*
 * 平台操作选项 OperateOption 的替身：调用操作时带上的变量（名字到文本值）。
 * Stand-in for the platform's operate option: the variables (name to text value) passed to an
 * operation.
 */
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /**
     * 变量值；没有这个变量时为 null。
     */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    /**
     * 变量值；没有这个变量时为 defaultValue。
     */
    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
