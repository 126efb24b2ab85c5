/*
 * 平台操作交互上下文的替身：操作插件或服务交给界面的自定义参数（如新建的单据 id）。
 * Stand-in for the platform's interaction context: custom parameters that an operation hands back
 * to the form (such as the id of a bill it created).
 */
package kd.bos.entity.operate.result;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 操作交互上下文。
 */
public class InteractionContext {

    private final Map<String, String> custShowParameter = new LinkedHashMap<>();

    /**
     * 自定义参数，可直接往里放。
     */
    public Map<String, String> getCustShowParameter() {
        return custShowParameter;
    }
}
