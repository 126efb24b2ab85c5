/*
 * 平台基础资料表单插件基类 AbstractBasePlugIn 的替身：基础资料编辑界面的插件，行为同单据表单插件。
 * Stand-in for the platform's base data form plug-in base: a base data edit form plug-in that
 * behaves like a bill form plug-in.
 */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
