/*
 * 平台单据界面状态 BillOperationStatus 的替身：单据界面以新增、修改还是查看状态打开。
 * Stand-in for the platform's bill operation status: whether a bill form opens to add, edit or view.
 */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
