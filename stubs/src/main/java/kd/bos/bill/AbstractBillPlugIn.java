/*
 * 平台单据表单插件基类 AbstractBillPlugIn 的替身：单据编辑界面的插件，事件同表单插件。
 * Stand-in for the platform's bill form plug-in base: a bill edit form plug-in, with the form
 * plug-in's events.
 */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
