/*
 * 平台界面状态 OperationStatus 的替身：界面以新增、修改还是查看状态打开。
 * Stand-in for the platform's operation status: whether a form opens to add, edit or view.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW(0),
    EDIT(1),
    VIEW(2);

    private final int value;

    OperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
