/*
 * 平台前端视图代理 IClientViewProxy 的替身：插件通过它直接调用前端控件的方法。
 * 这里视图记下每次调用（控件标识、方法名、参数），供运行器输出。
 * Stand-in for the platform's client view proxy: calls to client control methods, recorded by the view.
 */
package kd.bos.form;

public interface IClientViewProxy {

    /**
     * 调用前端控件的方法。
     *
     * @param key 控件标识
     * @param methodName 方法名
     * @param args 参数
     */
    void invokeControlMethod(String key, String methodName, Object... args);
}
