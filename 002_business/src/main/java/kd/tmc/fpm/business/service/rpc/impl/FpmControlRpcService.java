/*
 * Runs plan-control amount operations for a batch of bills and returns each outcome as a
 * serialized ControlResult string. prepareControlLog turns the bills into parameter DTOs through
 * GenerateControlExecLogParamHelper and the repository, then picks one prepare call on the
 * business service from the opType code. The six amount methods share one pattern: lock every bill
 * id under the "fpm-control" group, keyed by the first bill's entity type name, and refuse the
 * whole batch if any id cannot be locked. They then call one business-service method with the bill
 * ids, type name and version, and release the acquired locks in a finally block. A failure inside
 * that service call is stored through failExecuteRecord with the stack trace and returned as the
 * result, while any other exception is rethrown as KDBizException.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.ResultCode;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlBizService;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.impl.ControlBizService;
import kd.tmc.fpm.business.service.rpc.IFpmControlRpcService;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Keeps no per-call state in fields; the two service fields are created once per instance and
 * shared by every method.
 */
public class FpmControlRpcService implements IFpmControlRpcService {

    /**
     * Business service behind every prepare, write, cancel, release and failure-recording call;
     * the methods here only lock, dispatch and serialize around it.
     */
    private IControlBizService bizService = new ControlBizService();
    /**
     * Only prepareControlLog uses this repository, passing it to the helper that builds the
     * execution-log parameter DTOs.
     */
    private IControlRepository iControlRepository = new ControlRepository();
    private static final Log logger = LogFactory.getLog(FpmControlRpcService.class);

    /**
     * Prepares execution records for a batch: opType selects which of six prepare methods on
     * bizService receives the DTOs. It reads selectBills[0] before any check, so the array must
     * hold at least one bill.
     */
    @Override
    public String prepareControlLog(DynamicObject[] selectBills, String version, String opBizName, String opType) {
        logger.info(String.format("开始写入执行记录: version=[%s], opType=[%s], opBizName=[%s]", version, opType, opBizName));
        StopWatchWithSummary.createUnstarted();
        // The lock group comes from the first bill's entity type, so all bills in one call are
        // locked and released under that type name.
        String billSign = selectBills[0].getDataEntityType().getName();
        // Lock keys are the bills' id values as strings, in array order.
        List<String> requestIds = Arrays.stream(selectBills).map(item -> item.getString("id")).collect(Collectors.toList());
        List<String> requestSuccessIds = new ArrayList<>(selectBills.length);
        List<String> requestFailIds = new ArrayList<>(selectBills.length);
        // This call sits outside the try, so if it throws nothing has been added to
        // requestSuccessIds and nothing needs releasing. Each entry is sorted below by its
        // Boolean: only ids with true count as acquired and are released in finally.
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(requestIds, billSign, "fpm-control");
        try {
            // Example: ids A, B, C come back as A=true, B=false, C=true; requestSuccessIds becomes
            // [A, C] and requestFailIds [B].
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // A single unavailable id rejects the whole batch with a retry message. Continuing the
            // example, this return still runs the finally block, which releases A and C so the
            // partial lock set is not left held.
            if (requestFailIds.size() > 0) {
                ControlResult controlResult = new ControlResult();
                controlResult.setCode(ResultCode.ERROR);
                controlResult.setErrMsg(ResManager.loadKDString("数据正在处理中，请稍后重试", "ReportBizService_4", "tmc-fpm-business"));
                return FpmSerializeUtil.serialize(controlResult);
            }
            // Stays null when opType matches none of the branches, because no prepare call runs in
            // that case.
            ControlResult controlResult = null;
            try {
                // Every branch builds its DTOs with the same helper and differs only in the
                // PlanExecuteOpType it passes, which matches the prepare method it feeds: WRITE
                // goes to writeRealAmountPrepare, RELEASE to releaseRealAmountPrepare, and so on.
                if (PlanExecuteOpType.WRITE.getValue().equals(opType)) {
                    List<ControlExcuteServiceLogParamDTO> paramDTOs = GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(
                            selectBills, opBizName, iControlRepository, PlanExecuteOpType.WRITE);
                    controlResult = bizService.writeRealAmountPrepare(paramDTOs, version);
                } else if (PlanExecuteOpType.RELEASE.getValue().equals(opType)) {
                    List<ControlExcuteServiceLogParamDTO> paramDTOs = GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(
                            selectBills, opBizName, iControlRepository, PlanExecuteOpType.RELEASE);
                    controlResult = bizService.releaseRealAmountPrepare(paramDTOs, version);
                } else if (PlanExecuteOpType.PRE_OCCUPY_WRITE.getValue().equals(opType)) {
                    List<ControlExcuteServiceLogParamDTO> paramDTOs = GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(
                            selectBills, opBizName, iControlRepository, PlanExecuteOpType.PRE_OCCUPY_WRITE);
                    controlResult = bizService.writePreOccupyAmountPrepare(paramDTOs, version);
                } else if (PlanExecuteOpType.PRE_OCCUPY_RELEASE.getValue().equals(opType)) {
                    List<ControlExcuteServiceLogParamDTO> paramDTOs = GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(
                            selectBills, opBizName, iControlRepository, PlanExecuteOpType.PRE_OCCUPY_RELEASE);
                    controlResult = bizService.releasePreOccupyAmountPrepare(paramDTOs, version);
                } else if (PlanExecuteOpType.PRE_OCCUPY_DELETE.getValue().equals(opType)) {
                    List<ControlExcuteServiceLogParamDTO> paramDTOs = GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(
                            selectBills, opBizName, iControlRepository, PlanExecuteOpType.PRE_OCCUPY_DELETE);
                    controlResult = bizService.cancelPreOccupyAmountPrepare(paramDTOs, version);
                } else if (PlanExecuteOpType.CANCEL.getValue().equals(opType)) {
                    List<ControlExcuteServiceLogParamDTO> paramDTOs = GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(
                            selectBills, opBizName, iControlRepository, PlanExecuteOpType.CANCEL);
                    controlResult = bizService.cancelRealAmountPrepare(paramDTOs, version);
                } else {
                    // An unknown opType is only logged; nothing is thrown and controlResult
                    // remains null.
                    logger.error(String.format("%s 不支持的操作，操作编码： %s", opBizName, opType));
                }
            } catch (Exception e) {
                // Errors from DTO building or a prepare call become an ERROR result carrying the
                // exception message, so the caller receives a serialized failure instead of an
                // exception. Unlike the amount methods, no failure record is written here.
                logger.error("执行记录校验工作失败，异常信息如下：", e);
                controlResult = new ControlResult();
                controlResult.setCode(ResultCode.ERROR);
                controlResult.setErrMsg(e.getMessage());
            }
            logger.info("写入执行记录结束....");
            // The return value is computed before the finally block runs, so locks are released
            // only after serialization has finished.
            return FpmSerializeUtil.serialize(controlResult);
        } catch (Exception ex) {
            // Reached only by exceptions outside the inner try, for example during serialization;
            // they are rethrown as KDBizException carrying only the original message.
            logger.error(ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            // Releases only ids recorded as acquired, so ids whose entry was false are never
            // released from here.
            MutexServiceHelper.batchRelease(requestSuccessIds, billSign, "fpm-control");
        }
    }

    /**
     * Marks the bills' execution records as failed without taking the mutex. The null fourth
     * argument stores no stack trace, whereas the amount methods pass one when their service call
     * throws. An empty array returns null before any service call.
     */
    @Override
    public String bizFailed(DynamicObject[] selectBills, String version) {
        logger.info("开始异常记录....");
        if (selectBills.length == 0) {
            return null;
        }
        // The first bill's entity type name stands for every bill in the call when the failure is
        // recorded.
        String billSign = selectBills[0].getDataEntityType().getName();
        // Ids come from getIdsFromDyBills, the same helper the amount methods use, so failure
        // records are keyed the same way as the writes they follow.
        ControlResult controlResult = bizService.failExecuteRecord(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version, null);
        logger.info("异常记录结束....");
        return FpmSerializeUtil.serialize(controlResult);
    }

    /**
     * Writes executed amounts through bizService.writeRealAmount, passing bill ids, type name and
     * version, guarded by the same lock-all-or-reject steps as prepareControlLog.
     */
    @Override
    public String writeControlNumber(DynamicObject[] selectBills, String version) {
        logger.info("开始写入执行数....");
        StopWatchWithSummary.createUnstarted();
        String result = null;
        // An empty array returns null rather than a serialized result, and no lock is requested.
        if (selectBills.length == 0) {
            return result;
        }
        String billSign = selectBills[0].getDataEntityType().getName();
        List<String> requestIds = Arrays.stream(selectBills).map(item -> item.getString("id")).collect(Collectors.toList());
        List<String> requestSuccessIds = new ArrayList<>(selectBills.length);
        List<String> requestFailIds = new ArrayList<>(selectBills.length);
        // Same lock protocol as prepareControlLog: true entries are acquired ids, and any false
        // entry rejects the batch.
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(requestIds, billSign, "fpm-control");
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // Rejection returns before the service call, so bills that were merely locked
            // elsewhere get no failure record.
            if (requestFailIds.size() > 0) {
                ControlResult controlResult = new ControlResult();
                controlResult.setCode(ResultCode.ERROR);
                controlResult.setErrMsg(ResManager.loadKDString("数据正在处理中，请稍后重试", "ReportBizService_4", "tmc-fpm-business"));
                return FpmSerializeUtil.serialize(controlResult);
            }
            try {
                // The service result is serialized as is, whether its code reports success or an
                // error.
                ControlResult controlResult = bizService.writeRealAmount(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version);
                result = FpmSerializeUtil.serialize(controlResult);
            } catch (Exception e) {
                // A thrown write becomes a failure record carrying the full stack trace, and that
                // record's result is what the caller receives. If failExecuteRecord itself throws,
                // the outer catch rethrows it as KDBizException.
                ControlResult controlResult = bizService.failExecuteRecord(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version, ExceptionUtils.getStackTrace(e));
                result = FpmSerializeUtil.serialize(controlResult);
                logger.info("写入执行数失败....", e);
            }
            logger.info("写入执行数结束....");
        } catch (Exception ex) {
            // Exceptions escaping the inner try, such as from failExecuteRecord or serialization,
            // end up here and are rethrown with only their message.
            logger.error(ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            // Runs on normal returns, on the rejected-batch return and on rethrow, releasing only
            // this call's acquired ids.
            MutexServiceHelper.batchRelease(requestSuccessIds, billSign, "fpm-control");
        }
        // Reached only after the locks were obtained, so result holds either the serialized write
        // result or the serialized failure result.
        return result;
    }

    /**
     * Cancels executed amounts through bizService.cancelRealAmount, with the same empty-array,
     * locking and failure-recording steps as writeControlNumber.
     */
    @Override
    public String deleteControlNumber(DynamicObject[] selectBills, String version) {
        logger.info("开始删除执行数....");
        String result = null;
        if (selectBills.length == 0) {
            return result;
        }
        String billSign = selectBills[0].getDataEntityType().getName();
        List<String> requestIds = Arrays.stream(selectBills).map(item -> item.getString("id")).collect(Collectors.toList());
        List<String> requestSuccessIds = new ArrayList<>(selectBills.length);
        List<String> requestFailIds = new ArrayList<>(selectBills.length);
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(requestIds, billSign, "fpm-control");
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // Any id that could not be locked rejects the batch with the shared retry message,
            // before anything is cancelled.
            if (requestFailIds.size() > 0) {
                ControlResult controlResult = new ControlResult();
                controlResult.setCode(ResultCode.ERROR);
                controlResult.setErrMsg(ResManager.loadKDString("数据正在处理中，请稍后重试", "ReportBizService_4", "tmc-fpm-business"));
                return FpmSerializeUtil.serialize(controlResult);
            }
            try {
                // Exceptions from the cancel are not passed to the caller; the catch below turns
                // them into a failure record.
                ControlResult controlResult = bizService.cancelRealAmount(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version);
                result = FpmSerializeUtil.serialize(controlResult);
            } catch (Exception e) {
                // A failed cancel is stored with its stack trace through the same failure path as
                // the write methods, and that record's result is returned.
                ControlResult controlResult = bizService.failExecuteRecord(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version, ExceptionUtils.getStackTrace(e));
                result = FpmSerializeUtil.serialize(controlResult);
                logger.info("删除执行数失败....", e);
            }
            logger.info("删除执行数结束....");
        } catch (Exception ex) {
            logger.error(ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            // Releases only the ids this call locked, including when the rejected-batch return
            // above was taken.
            MutexServiceHelper.batchRelease(requestSuccessIds, billSign, "fpm-control");
        }
        return result;
    }

    /**
     * Writes pre-occupied amounts through bizService.writePreOccupyAmount, following the same
     * empty-array, locking and failure-recording rules as writeControlNumber.
     */
    @Override
    public String writePreOccupyNumber(DynamicObject[] selectBills, String version) {
        logger.info("开始写入预占数...");
        StopWatchWithSummary.createUnstarted();
        String result = null;
        if (selectBills.length == 0) {
            return result;
        }
        String billSign = selectBills[0].getDataEntityType().getName();
        List<String> requestIds = Arrays.stream(selectBills).map(item -> item.getString("id")).collect(Collectors.toList());
        List<String> requestSuccessIds = new ArrayList<>(selectBills.length);
        List<String> requestFailIds = new ArrayList<>(selectBills.length);
        // All amount methods share this lock group string, so a pre-occupy write on a bill is
        // rejected while any method here holds the same bill id under the same type.
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(requestIds, billSign, "fpm-control");
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            if (requestFailIds.size() > 0) {
                ControlResult controlResult = new ControlResult();
                controlResult.setCode(ResultCode.ERROR);
                controlResult.setErrMsg(ResManager.loadKDString("数据正在处理中，请稍后重试", "ReportBizService_4", "tmc-fpm-business"));
                return FpmSerializeUtil.serialize(controlResult);
            }
            try {
                ControlResult controlResult = bizService.writePreOccupyAmount(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version);
                result = FpmSerializeUtil.serialize(controlResult);
            } catch (Exception e) {
                // A thrown pre-occupy write becomes a failure record with the stack trace, and
                // that record's serialized result is returned instead of an exception.
                ControlResult controlResult = bizService.failExecuteRecord(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version, ExceptionUtils.getStackTrace(e));
                result = FpmSerializeUtil.serialize(controlResult);
                logger.info("预占数写入失败...", e);
            }
            logger.info("写入预占数结束...");
        } catch (Exception ex) {
            logger.error(ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            // Releases only acquired ids, whether the method returned normally, returned early on
            // rejection or is rethrowing.
            MutexServiceHelper.batchRelease(requestSuccessIds, billSign, "fpm-control");
        }
        return result;
    }

    /**
     * Deletes pre-occupied amounts through bizService.cancelPreOccupyAmount. An empty array
     * returns null, and a lock conflict returns an ERROR result with the retry message.
     */
    @Override
    public String deletePreOccupyNumber(DynamicObject[] selectBills, String version) {
        logger.info("开始删除预占数...");
        String result = null;
        if (selectBills.length == 0) {
            return result;
        }
        String billSign = selectBills[0].getDataEntityType().getName();
        List<String> requestIds = Arrays.stream(selectBills).map(item -> item.getString("id")).collect(Collectors.toList());
        List<String> requestSuccessIds = new ArrayList<>(selectBills.length);
        List<String> requestFailIds = new ArrayList<>(selectBills.length);
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(requestIds, billSign, "fpm-control");
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // A conflict on any single bill rejects all bills in the call, so a partly locked
            // batch is never deleted.
            if (requestFailIds.size() > 0) {
                ControlResult controlResult = new ControlResult();
                controlResult.setCode(ResultCode.ERROR);
                controlResult.setErrMsg(ResManager.loadKDString("数据正在处理中，请稍后重试", "ReportBizService_4", "tmc-fpm-business"));
                return FpmSerializeUtil.serialize(controlResult);
            }
            try {
                ControlResult controlResult = bizService.cancelPreOccupyAmount(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version);
                result = FpmSerializeUtil.serialize(controlResult);
            } catch (Exception e) {
                // A failed delete is recorded with its stack trace and that record's result is
                // returned, so the caller gets a serialized result either way.
                ControlResult controlResult = bizService.failExecuteRecord(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version, ExceptionUtils.getStackTrace(e));
                result = FpmSerializeUtil.serialize(controlResult);
                logger.info("预占数删除失败...", e);
            }
            logger.info("删除预占数结束...");
        } catch (Exception ex) {
            logger.error(ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            MutexServiceHelper.batchRelease(requestSuccessIds, billSign, "fpm-control");
        }
        return result;
    }

    /**
     * Releases pre-occupied amounts through bizService.releasePreOccupyAmount. This differs from
     * deletePreOccupyNumber, which calls cancelPreOccupyAmount, though both follow the shared lock
     * and failure steps.
     */
    @Override
    public String releasePreOccupyNumber(DynamicObject[] selectBills, String version) {
        logger.info("开始释放预占数...");
        String result = null;
        if (selectBills.length == 0) {
            return result;
        }
        String billSign = selectBills[0].getDataEntityType().getName();
        List<String> requestIds = Arrays.stream(selectBills).map(item -> item.getString("id")).collect(Collectors.toList());
        List<String> requestSuccessIds = new ArrayList<>(selectBills.length);
        List<String> requestFailIds = new ArrayList<>(selectBills.length);
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(requestIds, billSign, "fpm-control");
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // Rejection returns before the service call, so no failure record is written for bills
            // that were only locked by another call.
            if (requestFailIds.size() > 0) {
                ControlResult controlResult = new ControlResult();
                controlResult.setCode(ResultCode.ERROR);
                controlResult.setErrMsg(ResManager.loadKDString("数据正在处理中，请稍后重试", "ReportBizService_4", "tmc-fpm-business"));
                return FpmSerializeUtil.serialize(controlResult);
            }
            try {
                ControlResult controlResult = bizService.releasePreOccupyAmount(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version);
                result = FpmSerializeUtil.serialize(controlResult);
            } catch (Exception e) {
                // A thrown release is stored as a failure record with its stack trace and returned
                // as the serialized result.
                ControlResult controlResult = bizService.failExecuteRecord(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version, ExceptionUtils.getStackTrace(e));
                result = FpmSerializeUtil.serialize(controlResult);
                logger.info("预占数释放失败...", e);
            }
            logger.info("释放预占数结束...");
        } catch (Exception ex) {
            logger.error(ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            MutexServiceHelper.batchRelease(requestSuccessIds, billSign, "fpm-control");
        }
        return result;
    }

    /**
     * Releases executed amounts through bizService.releaseRealAmount under the shared empty-array,
     * lock-all-or-reject and failure-recording steps.
     */
    @Override
    public String releaseControlNumber(DynamicObject[] selectBills, String version) {
        logger.info("开始释放执行数...");
        String result = null;
        if (selectBills.length == 0) {
            return result;
        }
        String billSign = selectBills[0].getDataEntityType().getName();
        List<String> requestIds = Arrays.stream(selectBills).map(item -> item.getString("id")).collect(Collectors.toList());
        List<String> requestSuccessIds = new ArrayList<>(selectBills.length);
        List<String> requestFailIds = new ArrayList<>(selectBills.length);
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(requestIds, billSign, "fpm-control");
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // One unavailable id returns the shared retry error for the whole batch, and no amount
            // is released.
            if (requestFailIds.size() > 0) {
                ControlResult controlResult = new ControlResult();
                controlResult.setCode(ResultCode.ERROR);
                controlResult.setErrMsg(ResManager.loadKDString("数据正在处理中，请稍后重试", "ReportBizService_4", "tmc-fpm-business"));
                return FpmSerializeUtil.serialize(controlResult);
            }
            try {
                ControlResult controlResult = bizService.releaseRealAmount(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version);
                result = FpmSerializeUtil.serialize(controlResult);
            } catch (Exception e) {
                // A failed release is recorded with the full stack trace, and that record's
                // serialized result becomes the return value.
                ControlResult controlResult = bizService.failExecuteRecord(GenerateControlExecLogParamHelper.getIdsFromDyBills(selectBills), billSign, version, ExceptionUtils.getStackTrace(e));
                result = FpmSerializeUtil.serialize(controlResult);
                logger.info("执行数释放失败...");
            }
            logger.info("执行数释放结束...");
        } catch (Exception ex) {
            // Only exceptions outside the service call reach here; the finally block still
            // releases the locks before the KDBizException propagates.
            logger.error(ex);
            throw new KDBizException(ex.getMessage());
        } finally {
            MutexServiceHelper.batchRelease(requestSuccessIds, billSign, "fpm-control");
        }
        // Reached only after the locks were obtained, so result holds the serialized release
        // result or the serialized failure result.
        return result;
    }

}
