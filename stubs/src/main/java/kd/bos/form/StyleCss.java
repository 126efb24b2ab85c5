/*
 * 平台界面样式 StyleCss 的替身：弹出界面的宽和高，记在打开方式里。
 * Stand-in for the platform's inline style: the width and height of an opened form.
 */
package kd.bos.form;

public class StyleCss {

    private String width;

    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
