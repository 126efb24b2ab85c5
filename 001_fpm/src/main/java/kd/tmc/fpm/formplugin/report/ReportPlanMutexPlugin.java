/*
 * Guards a report process page with mutex locks unless it is opened with pageType view. It records
 * the report id as the bill id and tries to lock every child plan report that has the same
 * template, period and organization. Ids whose lock succeeded are cached as JSON, so pageRelease
 * frees exactly those. doAction shows a bill-occupied tip and sets pageType to view, the same
 * value that makes afterCreateNewData skip locking.
 */
package kd.tmc.fpm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.formplugin.dync.AbstractTmcDynBillPlugin;
import kd.tmc.fpm.formplugin.dync.DynBillMutexLock;

@DynBillMutexLock(entityName = "fpm_report_process", lockId = "{billId}")
public class ReportPlanMutexPlugin extends AbstractTmcDynBillPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        //如果是查看,则不进行并发控制
        if("view".equals(pageType)){
            return ;
        }
        FormShowParameter sp = this.getView().getFormShowParameter();
        // report_id must be present as a Long custom parameter; its string form goes to setBillId
        // before the base afterCreateNewData runs at the end.
        Long reportId = (Long) sp.getCustomParam("report_id");
        setBillId(reportId.toString());//供互斥锁使用
        DynamicObject dbData = TmcDataServiceHelper.loadSingle(reportId, MetadataServiceHelper.getDataEntityType("fpm_report"));
        long templateId = dbData.getLong("template.id");// 表格ID
        long periodId = dbData.getLong("reportperiod.id");// 报表期间ID
        long orgId = dbData.getLong("reportorg.id");
        // 查询同报表期间同组织下的子计划表
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report","id", new QFilter[]{
                new QFilter("parenttemplate.id", "=", Long.valueOf(templateId)),
                new QFilter("reportperiod", "=", Long.valueOf(periodId)),
                new QFilter("reportorg", "=", Long.valueOf(orgId))});
        // Child reports are those whose parent template is this report's template, in the same
        // period and organization.
        List<String> idList = Arrays.stream(ids).map(item-> item.getString("id")).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(idList)) {
            List<String> requestSuccessIds = new ArrayList<>(10);
            //申请成功返回true,失败返回false
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "fpm_report", "lockSubReport");
            // Only ids whose lock request succeeded are kept, so pageRelease releases no lock this
            // page did not obtain.
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if(entry.getValue()) {
                    requestSuccessIds.add(key);
                }
            }
            getPageCache().put("requestSuccessIds", JSON.toJSONString(requestSuccessIds));
        }
        // The base afterCreateNewData runs after the child locks and is skipped entirely in view
        // mode.
        super.afterCreateNewData(e);
    }

    public void pageRelease(EventObject e) {
        String requestSuccessIdsStr = getPageCache().get("requestSuccessIds");
        // When locking was skipped or no lock succeeded, the cached list is missing or empty and
        // nothing is released.
        List<String> requestSuccessIds = JSONObject.parseArray(requestSuccessIdsStr, String.class);
        if(!CollectionUtils.isEmpty(requestSuccessIds)) {
            MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockSubReport");
        }
    }

    @Override
    protected void doAction() {
        this.getView().showTipNotification(ResManager.loadKDString("当前单据已被占用，以查看的方式打开。", "ReportPlanMutexPlugin_1", "tmc-fbp-formplugin"));
        this.getView().getFormShowParameter().setCustomParam("pageType", "view");
    }

}
