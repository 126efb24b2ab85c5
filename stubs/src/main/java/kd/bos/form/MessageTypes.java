/*
 * 平台消息框类型 MessageTypes 的替身：视图记录消息时带上的类型。
 * Stand-in for the platform's message box types.
 */
package kd.bos.form;

public enum MessageTypes {
    Default
}
