/*
 * 平台确认框类型 ConfirmTypes 的替身：视图记录确认框时带上的类型。
 * Stand-in for the platform's confirm box types.
 */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
