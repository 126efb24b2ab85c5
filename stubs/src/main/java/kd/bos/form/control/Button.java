/*
 * 平台按钮控件 Button 的替身：可挂点击监听者的控件。
 * Stand-in for the platform's button: a control with click listeners.
 */
package kd.bos.form.control;

public class Button extends Control {
}
