/*
 * 平台查看流程图 AbstractViewFlowchart 的替身：按单据（实体、主键字段、主键）在给定视图上打开流程图界面，
 * 单据的这些信息作为界面的自定义参数，视图记下打开的界面。
 * Stand-in for the platform's view-flowchart action: opens the flowchart form for a bill (entity, key field,
 * key) from the given view, with the bill's identity as custom parameters; the view records the opened form.
 */
package kd.bos.workflow.form.operate.flowchart;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class AbstractViewFlowchart {

    /**
     * 流程图界面的表单标识。
     */
    private static final String FLOWCHART_FORM_ID = "wf_flowchart";

    private Object billId;

    private String billIdField;

    private String entityName;

    public void setBillId(Object billId) {
        this.billId = billId;
    }

    public void setBillIdField(String billIdField) {
        this.billIdField = billIdField;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 在 view 上以模态窗口打开本单据的流程图。
     */
    public void showFlowchart(IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FLOWCHART_FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityName", entityName);
        parameter.setCustomParam("billIdField", billIdField);
        parameter.setCustomParam("billId", billId);
        view.showForm(parameter);
    }
}
