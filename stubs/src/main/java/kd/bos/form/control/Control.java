/*
 * 平台控件基类 Control 的替身：控件有标识，并挂在一个视图上。
 * Stand-in for the platform's control base: a control has a key and belongs to a view.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    private String key;

    private IFormView view;

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
