/*
 * After the record's data is bound, the current form is replaced in place by the fpm_reportplan
 * form. The record id is passed as report_id, pageType is set to "view", and the bill number is
 * used as the caption.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public class ReportPlanEdit extends AbstractBasePlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object id = this.getModel().getValue("id");
        Object billNo = this.getModel().getValue("billno");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setFormId("fpm_reportplan");
        showParameter.setCustomParam("report_id", id);
        showParameter.setCustomParam("pageType", "view");
        // billno must be filled, because its toString() is used as the caption of the opened form.
        showParameter.setCaption(billNo.toString());
        this.getView().showForm(showParameter);
    }
}
