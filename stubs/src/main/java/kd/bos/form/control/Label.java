/*
 * 平台文字标签控件 Label 的替身：保存插件设置的文字。
 * Stand-in for the platform's label: keeps the text that the plug-in sets.
 */
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
        clientCall("setText", text);
    }
}
