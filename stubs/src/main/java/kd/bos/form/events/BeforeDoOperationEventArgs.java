/*
 * 平台表单操作执行前事件参数 BeforeDoOperationEventArgs 的替身：事件源为要执行的操作（FormOperate），
 * 插件可取消；取消后操作不执行，也不发执行后事件。
 * Stand-in for the platform's before-operation event arguments: the source is the operation about to
 * run; a plug-in may cancel it, and then it neither runs nor fires the after event.
 */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
