/*
 * Turns the outcome of one platform operation over a batch of gathered bills into one log record
 * per bill, and shortens strings. Validation errors from the operation result are flattened and
 * grouped by the index of the bill they refer to, and each group becomes a failure record. Every
 * bill left after those are removed from the caller's list gets a success record.
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;

/**
 * @see 采集执行日志生成
 */
public class GatherLoggerHelper {

    /**
     * @see 采集日志生成
     * @param opName 操作名称
     * @param operationResult 操作执行结果
     * @param opbills 采集单据
     */
    public static List<GatherRecord> gatherExecLogger(String opName, OperationResult operationResult, List<DynamicObject> opbills){
        List<GatherRecord> records = new ArrayList<>(10);
        List<DynamicObject> errBills = new ArrayList<>(10);
        GatherRecord gatherRecord;
        List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
        List<OperateErrorInfo> allErrorInfo = new ArrayList<>(10);
        for (ValidateResult validateError : validateErrors) {
            allErrorInfo.addAll(validateError.getAllErrorInfo());
        }
        // Grouping by data entity index gives one failure record per bill, however many messages
        // that bill has. Each index must be a valid position in opbills, because it is used to
        // fetch the bill. Example: errors at index 0 twice and at index 2 once, over three bills,
        // give failures for bills 0 and 2, with bill 0's two messages joined by ";\n".
        Map<Integer, List<OperateErrorInfo>> errMsgGroupMap = allErrorInfo.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(o->o.getDataEntityIndex()));
        Iterator<Map.Entry<Integer, List<OperateErrorInfo>>> iterator = errMsgGroupMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<Integer, List<OperateErrorInfo>> next = iterator.next();
            Integer inx = next.getKey();
            List<OperateErrorInfo> operateErrorInfos = next.getValue();
            String errMsg = operateErrorInfos.stream().filter(Objects::nonNull).map(o -> o.getMessage()).collect(Collectors.joining(";\n"));
            DynamicObject opbill = opbills.get(inx);
            errBills.add(opbill);
            errMsg = String.format("%s:%s:%s",opName,operationResult.getMessage(),errMsg);
            gatherRecord = GatherLoggerConvert.createGatherRecord(opbill, errMsg,Boolean.FALSE,false);
            records.add(gatherRecord);
        }

        // This removes the failed bills from the caller's own list, so after the call opbills
        // holds only the successful ones. Failure records come first in the result and success
        // records after them.
        opbills.removeAll(errBills);

        if(EmptyUtil.isNoEmpty(opbills)){
            for (DynamicObject opbill : opbills){
                String message = String.format("%s:%s",opName,ResManager.loadKDString("采集成功","GatherLoggerHelper_01","tmc-fpm-business"));
                gatherRecord = GatherLoggerConvert.createGatherRecord(opbill, message,Boolean.TRUE,false);
                records.add(gatherRecord);
            }
        }
        return records;
    }


    /**
     * @see 截取前79个字符串
     */
    public static String cut(String str){
        if(EmptyUtil.isEmpty(str)){
            return null;
        }
        // A string of 81 or more characters comes back as its first 79 characters. One of 80 or
        // fewer is returned unchanged.
        return str.length() > 80 ? str.substring(0,79) : str;
    }
}
