/*
 * 平台工具栏控件 Toolbar 的替身：可挂项点击监听者的控件，插件经 addItemClickListeners 挂上。
 * Stand-in for the platform's toolbar: a control with item click listeners.
 */
package kd.bos.form.control;

public class Toolbar extends Control {
}
