/*
 * Generates planning reports for each selected report preparation and logs the run on that record.
 * It reloads the preparations, asks ReportBizService to generate reports from each id and appends
 * one entry row. The row holds the time, the result, a detail text and the user. It then renumbers
 * the entry rows so the newest gets seq 1. When generation fails, an error keyed to the record
 * goes into the operation result and marks it failed, but a FAIL row is still written. All
 * reloaded records are saved together at the end.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.common.enums.ReportPrepareExecResultEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 按报表编制生成资金计划报表
 */
public class ReportPreparationGenReportService extends AbstractTmcBizOppService {

    /**
     * Created in the constructor and used for every record passed to process.
     */
    private IReportBizService reportBizService;

    public ReportPreparationGenReportService(){
        this.reportBizService = new ReportBizService();
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        List<Object> idList = Arrays.stream(dynamicObjects).map(item -> item.get("id")).collect(Collectors.toList());
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_reportpreparation"));
        // Maps the reloaded records by primary key; entry rows are added to these copies, and
        // these are the objects saved at the end.
        Map<Object, DynamicObject> dbDataMap = Arrays.stream(dbDataArr).collect(Collectors.toMap(item -> item.getPkValue(), Function.identity()));
        for(DynamicObject dynamicObject: dynamicObjects){
            DynamicObject dbData = dbDataMap.get(dynamicObject.getPkValue());
            // The preparation id comes from the reloaded record's primary key, read as text and
            // parsed to a Long.
            FpmOperateResult<List<Long>> result = reportBizService.generateReportByPrepareId(Long.valueOf(dbData.getPkValue().toString()));
            // 更新报表编制的执行结果分录
            DynamicObjectCollection entryColl = dbData.getDynamicObjectCollection("entryentity");
            DynamicObject newEntryData = entryColl.addNew();
            newEntryData.set("exectime", new Date());
            // Temporary value; every row's seq is recalculated after sorting below.
            newEntryData.set("seq",1);
            if (result.isSuccess()) {
                List<Long> dataList = result.getData();
                List<String> reportIdList = dataList.stream().map(item -> item.toString()).collect(Collectors.toList());
                newEntryData.set("execresult", ReportPrepareExecResultEnum.SUCCESS.getValue());
                // The count is the number of generated report ids, so three ids give a message
                // reporting 3 bills; any tips are then appended after a semicolon.
                String successInfo = String.format(ResManager.loadKDString("本次生成资金计划单据%s条", "ReportPreparationGenReportService_0", "tmc-fpm-business", new Object[]{}), reportIdList.size());
                List<String> tipsInfoList = result.getTipsInfoList();
                if (CollectionUtils.isNotEmpty(tipsInfoList)) {
                    successInfo = String.format("%s;%s", successInfo, String.join(";", tipsInfoList));
                }
                newEntryData.set("execresultdetail", successInfo);
                // Stores the generated ids joined by semicolons, for example "101;102".
                newEntryData.set("planreportbillids_tag", String.join(";", reportIdList));
            } else {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                // Prefixes the messages with the record's number so the error shows which
                // preparation failed.
                operateErrorInfo.setMessage(dynamicObject.get("number") + ":" + String.join(";", result.getMessageList()));
                operateErrorInfo.setPkValue(dynamicObject.getPkValue());
                this.operationResult.addErrorInfo(operateErrorInfo);
                this.operationResult.setSuccess(false);
                newEntryData.set("execresult", ReportPrepareExecResultEnum.FAIL.getValue());
                newEntryData.set("execresultdetail", String.join(";", result.getMessageList()));
            }
            newEntryData.set("opreateuser", RequestContext.get().getUserId());
            // Sorts rows by exectime, oldest first; when either date is null the comparator
            // returns 1 and treats the first row as the later one.
            List<DynamicObject> entryCollList = entryColl.stream()
                    .filter(Objects::nonNull)
                    .sorted((o1, o2) -> {
                        Date date1 = o1.getDate("exectime");
                        Date date2 = o2.getDate("exectime");
                        if (date1 != null && date2 != null) {
                            return date1.compareTo(date2);
                        }
                        return 1;
                    })
                    .collect(Collectors.toList());
            // Counts down from the row count, so with three rows the oldest gets 3 and the newest
            // gets 1.
            int tMaxSeq = entryColl.size();
            for (DynamicObject tEntryData : entryCollList) {
                tEntryData.set("seq", tMaxSeq--);
            }
        }
        // Runs once after the loop, so all records, successful or failed, are saved with their new
        // log rows.
        SaveServiceHelper.save(dbDataArr);
    }
}
