/*
 * 平台界面打开前事件参数 PreOpenFormEventArgs 的替身：宿主打开界面前发给插件，插件可取消打开。
 * 事件源为界面显示参数。
 * Stand-in for the platform's pre-open event arguments: sent before a form opens; the plug-in may
 * cancel. The source is the form's show parameter.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() {
        return (FormShowParameter) getSource();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
