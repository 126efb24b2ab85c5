/*
 * 平台报表视图 IReportView 的替身：报表界面的视图，即表单视图（过滤面板的字段在它的数据模型上）；
 * 实现见 kd.bos.mvc.report.ReportView。
 * Stand-in for the platform's report view: the view of a report form, a form view whose data model holds the
 * filter panel's fields; implemented by kd.bos.mvc.report.ReportView.
 */
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
