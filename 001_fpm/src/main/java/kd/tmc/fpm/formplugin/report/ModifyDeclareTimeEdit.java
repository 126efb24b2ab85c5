/*
 * Lets the user set a new declare deadline for a batch of reports. The report ids arrive as the
 * custom parameter "modify_declare_time" and are kept in the page cache, because the confirm
 * handler runs on a later request and can only read them back from there. On the "comfirm"
 * operation, the reports are reloaded and the picked time is written to each one's
 * declaredeadline. The time is applied only if it is later than the current system time.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * @description: 报表修改停报截止时间插件
 */
public class ModifyDeclareTimeEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        List<Object> ids = (List<Object>) fsp.getCustomParam("modify_declare_time");
        this.getView().getPageCache().put("ids_pagecache", FpmSerializeUtil.serialize(ids));
        // The reports are loaded here only to check that at least one exists; when none load, the
        // date field is left without a minimum.
        DynamicObject[] reports = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
        if (reports.length <= 0){
            return;
        }
        DateTimeEdit dateTimeEdit = this.getControl("declaretime");
        // The picker's lower bound is the moment the form opened, so the later after(now) check in
        // afterDoOperation still matters if the form stays open.
        dateTimeEdit.setMinDate(new Date());

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        if (!Objects.equals(operateKey, "comfirm")) {
            return;
        }
        String idJson = this.getView().getPageCache().get("ids_pagecache");
        List<Object> ids = FpmSerializeUtil.deserializeList(idJson, Object.class);
        // The reports are reloaded at confirm time, so each save works on current data rather than
        // the copies loaded when the form opened.
        DynamicObject[] reports = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
        Date declaretime = (Date) this.getModel().getValue("declaretime");
        Date now = new Date();
        // The comparison is strict: a time equal to now is rejected and shown in the error
        // message, and nothing is saved.
        if (declaretime.after(now)) {
            Arrays.stream(reports).forEach(o -> o.set("declaredeadline", declaretime));
            TmcDataServiceHelper.save(reports);
            // The parent form receives "success" before this form closes, and only on this path.
            this.getView().returnDataToParent("success");
            this.getView().close();
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("新指定的停报截止时间（%s），不可小于当前系统时间（%s）",
                    "ModifyDeclareTimeEdit_1", "tmc-fpm-formplugin",
                    DateUtils.formatString(declaretime, "yyyy-MM-dd HH:mm:ss"), DateUtils.formatString(now, "yyyy-MM-dd HH:mm:ss")));
        }


    }
}
