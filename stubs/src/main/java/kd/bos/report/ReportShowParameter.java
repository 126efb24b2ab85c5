/*
 * 平台报表显示参数 ReportShowParameter 的替身：打开一个报表界面的参数，同界面显示参数；宿主以报表视图打开它（本类载入时登记视图工厂）。
 * Stand-in for the platform's report show parameter: the parameter for opening a report form, as for any form;
 * the host opens it with a report view (the view factory is registered when this class loads).
 */
package kd.bos.report;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.report.ReportView;

public class ReportShowParameter extends FormShowParameter {

    static {
        FormDispatcher.registerViewFactory(ReportShowParameter.class, ReportView::create);
    }
}
