/*
 * 平台 F7 选择前监听 BeforeF7SelectListener 的替身：基础资料字段控件在打开 F7 前把事件交给它。
 * Stand-in for the platform's before-F7-select listener.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
