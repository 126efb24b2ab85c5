/*
 * Edits one dimension of a body system in a popup form. beforeBindData sets status C and, for a
 * new record, copies the body system id from the show parameters. In edit mode it locks the base
 * table choice. For the org dimension it also makes the business base data mandatory, and locks it
 * once members outside the body system's orgs exist. Choosing a base table writes its number and
 * its enum name into the record. A validated operation closes the popup, and a save also switches
 * the form to edit status with a success message.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

public class DimensionEditPlugin extends AbstractBasePlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "status", "C");
        if (OperationStatus.EDIT.getValue() == fsp.getStatus().getValue()) {
            DynamicObject bodysystem = this.getModel().getDataEntity().getDynamicObject("bodysystem");
            String basedata = (String) this.getModel().getValue("basedata");
            // A record without a base table leaves both fields editable in edit mode.
            if (basedata != null) {
                DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(basedata);

                // basedatabiz is made mandatory, and possibly locked, only for the org dimension.
                if (DimsionEnums.ORG.getNumber().equals(dimEnums.getNumber())) {
                    BasedataEdit tBasedataEdit = (BasedataEdit)this.getControl("basedatabiz");
                    tBasedataEdit.setMustInput(true);
                    //根据体系编码,检查维度成员是否已存在，已存在则锁定
                    QFilter tQFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue()).and(new QFilter("dimtype", "=", dimEnums.getNumber()));

                    //维度有维度成员的不可修改
                    //sourceid不在体系组织范围内
                    List<Long> tBodySystemList = new ArrayList<>();
                    // Collects the org ids of this body system, one id per returned row; a body
                    // system with orgs 101 and 102 gives [101, 102].
                    DynamicObjectCollection tBodySystems = QueryServiceHelper.query("fpm_bodysysmanage", "org.id", new QFilter[]{new QFilter("id", "=", bodysystem.getPkValue())});
                    for(DynamicObject tBodySystem:tBodySystems){
                        tBodySystemList.add(tBodySystem.getLong("org.id"));
                    }
                    // Together with the body system and dimtype conditions, this locks basedatabiz
                    // only when some org-dimension member of this body system has a sourceid
                    // outside the list, for example sourceid 103 when the list is [101, 102].
                    tQFilter.and("sourceid", "not in", tBodySystemList);
                    if (QueryServiceHelper.exists("fpm_member", new QFilter[]{tQFilter})) {
                        getView().setEnable(Boolean.FALSE, new String[]{"basedatabiz"});
                    }
                }

                // Once a record that has a base table is edited, the base table stays fixed
                // whatever the dimension is.
                getView().setEnable(Boolean.FALSE, new String[]{"basedata" });
            }
        } else if (OperationStatus.ADDNEW.getValue() == fsp.getStatus().getValue()) {
            Map<String, Object> customParams = fsp.getCustomParams();
            //获取体系id
            Object modelId = customParams.get("bodysystem");
            // A new record takes its body system from the bodysystem custom parameter passed by
            // the caller.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bodysystem", modelId);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Without an operation result there is nothing to check, and the getValidateResult call
        // below would fail.
        if (e.getOperationResult() == null) {
            return;
        }
        String operateKey = e.getOperateKey();
        // Success is judged by the validation result alone.
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        if (issuccess) {
            // Only btnsave switches the form to edit status and shows a message; every validated
            // operation closes the popup below.
            if ("btnsave".equals(operateKey)) {
                //状态跟新为编辑
                this.getView().setStatus(OperationStatus.EDIT);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DimensionEditPlugin_1", "tmc-fpm-formplugin", new Object[0]));
            }
            //关闭当前弹窗
            this.getView().close();
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("bar_confirm", "bar_cancel");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        PropertyChangedArgs pg = e;
        String key =  pg.getProperty().getName();
        switch (key) {
            case "basedata":
                //维度	选择基表后回写
                Object newValue = pg.getChangeSet()[0].getNewValue();
                this.getModel().setValue("number", newValue);
                DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber((String) newValue);
                this.getModel().setValue("name", dimEnums.getName());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("bar_confirm".equals(((Control) evt.getSource()).getKey())) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // Confirm closes the popup only in edit status; in any other status this handler does
            // nothing.
            if (OperationStatus.EDIT.equals(status)) {
                String basedata = (String) this.getModel().getValue("basedata");
                if("".equals(basedata)){
                }
                this.getView().close();
            }
        }

    }


}
