/*
 * 平台消息框按钮组合 MessageBoxOptions 的替身：确认框给用户的按钮。
 * Stand-in for the platform's message box options: the buttons a confirm box offers.
 */
package kd.bos.form;

public enum MessageBoxOptions {
    OK,
    OKCancel,
    YesNo
}
