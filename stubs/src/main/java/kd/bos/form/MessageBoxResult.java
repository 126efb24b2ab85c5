/*
 * 平台消息框结果 MessageBoxResult 的替身：用户在确认框上按下的按钮，由宿主运行器作答。
 * Stand-in for the platform's message box result: the button the user pressed, answered by the host.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No,
    OK,
    Cancel
}
