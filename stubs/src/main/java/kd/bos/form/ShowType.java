/*
 * 平台界面打开方式 ShowType 的替身：界面参数里记下的打开方式，视图按它记录打开的界面。
 * Stand-in for the platform's show type: how a form is to be opened, kept in its open style.
 */
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    NewTabPage,
    InCurrentForm
}
