/*
 * 平台基础资料界面参数 BaseShowParameter 的替身：打开基础资料编辑界面的参数，同单据界面参数。
 * Stand-in for the platform's base data show parameter: the parameter for opening a base data
 * edit form, as for a bill form.
 */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
