/*
 * Opens fpm_reportplan for a report id in a new main tab, with status always EDIT; pageType
 * "write" or "view" follows isEdit.
 */
package kd.tmc.fpm.formplugin.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class ReportShowHelper {

  public static void showReportPlanView(IFormView formView, Object reportId,boolean isEdit) {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setAppId("fpm");
    showParameter.setStatus(OperationStatus.EDIT);
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    showParameter.setFormId("fpm_reportplan");
    showParameter.setCustomParam("report_id", reportId);
    showParameter.setCustomParam("pageType", isEdit ? "write" : "view");
    formView.showForm(showParameter);
  }
}
