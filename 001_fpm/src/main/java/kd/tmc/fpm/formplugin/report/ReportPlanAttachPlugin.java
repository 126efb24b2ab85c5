/*
 * Links an attachment sub-form to a fund plan report. Every operation first loads the report named
 * by the model's reportid. "addattach" opens fpm_reportattachment as a modal, choosing view, edit
 * or add-new from the report's status and any existing attachment. When that form closes,
 * closedCallBack caches the id it returns in the page cache. A later successful "save" writes the
 * cached id into the report's attachinfo and saves the report, so the attachment form has to be
 * closed before the save.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.Objects;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;

/**
 * 资金计划附表新增
 */
public class ReportPlanAttachPlugin extends AbstractBasePlugIn {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        IDataModel dataModel = this.getView().getModel();

        // reportid must hold a value whose text parses as a Long, since it is read for every
        // operation, including ones that ignore it.
        Long reportId = Long.valueOf(dataModel.getValue("reportid").toString());
        DynamicObject reportDy = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType("fpm_report"));
        switch (opKey) {
            case "save":
                // A failed save leaves the report's attachment link unchanged.
                if (args.getOperationResult().isSuccess()) {
                    // The id comes from the page cache filled by closedCallBack. If the attachment
                    // form never returned one, the existing link is kept.
                    Long attachId = Optional.ofNullable(this.getView().getPageCache().get("attachId"))
                            .map(o -> Long.valueOf(o))
                            .orElseGet(() -> null);
                    if (attachId != null) {
                        reportDy.set("attachinfo", attachId);
                        TmcDataServiceHelper.save(new DynamicObject[]{reportDy});
                    }
                }
                break;
            case "addattach":
                OperationStatus operationStatus = OperationStatus.ADDNEW;
                BaseShowParameter showParameter = new BaseShowParameter();
                // A missing billstatus stays null. A null status matches no branch below, so the
                // form opens as add-new with no pkId.
                ReportProcessStatus billstatus = Optional.ofNullable(reportDy.get("billstatus"))
                        .map(o -> ReportProcessStatus.getStatusByVal(o.toString()))
                        .orElseGet(() -> null);
                // An absent attachinfo becomes 0L, and 0 is then treated as "no attachment". For
                // example, a report with no attachment gives 0 and no pkId is set.
                Long attachId1 = Optional.ofNullable(reportDy.getDynamicObject("attachinfo"))
                        .filter(Objects::nonNull)
                        .map(o -> Long.valueOf(o.getPkValue().toString()))
                        .orElseGet(() -> 0L);

                // Submitted or audited reports open the attachment read-only. If there is no
                // attachment, the view form opens without a pkId.
                if (billstatus == ReportProcessStatus.SUBMIT || billstatus == ReportProcessStatus.AUDIT) {
                    if (attachId1 != null && !(attachId1.compareTo(0L) == 0)) {
                        showParameter.setPkId(attachId1);
                    }
                    operationStatus = OperationStatus.VIEW;
                } else if (billstatus == ReportProcessStatus.SAVE) {
                    if (attachId1 != null && !(attachId1.compareTo(0L) == 0)) {
                        showParameter.setPkId(attachId1);
                        operationStatus = OperationStatus.EDIT;
                    } else {
                        operationStatus = OperationStatus.ADDNEW;
                    }
                }

                showParameter.setStatus(operationStatus);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("fpm_reportattachment");
                // The report's id and name are passed to the attachment form as custom parameters
                // "linkreportid" and "linkreportname".
                showParameter.setCustomParam("linkreportid", reportDy.getPkValue());
                showParameter.setCustomParam("linkreportname", reportDy.getString("name"));
                // The action id must match the one checked in closedCallBack, or the returned
                // attachment id is never cached.
                showParameter.setCloseCallBack(new CloseCallBack(this, "callback_linkattach_close"));
                showParameter.setShowClose(false);
                this.getView().showForm(showParameter);
            default:
        }
    }

    @Override // 附表窗口关闭之后 获取附表id
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        if ("callback_linkattach_close".equals(key)) {
            // Return data is parsed from its string form into a Long id.
            Long attachId = Optional.ofNullable(event.getReturnData())
                    .map(o -> Long.valueOf(o.toString()))
                    .orElseGet(() -> null);
            // A close with no return data leaves any earlier cached id in place, so a later save
            // still links that one.
            if (attachId != null) {
                this.getView().getPageCache().put("attachId", attachId.toString());
            }
        }
    }
}
