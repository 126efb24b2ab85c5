/*
 * Decides whether a planning system has an execution-timing configuration covering a given bill
 * and operation. hasConfig loads the system's timing configs from ControlRepository, takes the
 * first one and requires it to be enabled. It then routes by operation type: WRITE, CANCEL and
 * RELEASE go to the actual-occupation entries, and the three PRE_OCCUPY types go to the
 * pre-occupation entries. Each checker keeps the entries whose trimmed bill code matches and cuts
 * the operator code at its first hyphen. It returns true once a kept entry's list for that
 * operation contains the code, and false otherwise.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;

public class ExecuteTimeServiceImpl implements IExecuteTimeService {
    /**
     * The repository is the only state the service holds, and the service only reads from it.
     */
    private ControlRepository controlRepository = new ControlRepository();
    private static Log logger = LogFactory.getLog(ControlBizService.class);

    @Override
    public boolean hasConfig(Long systemId, String operatorCode, String billCode, PlanExecuteOpType planExecuteOpType) {
        // Only null is rejected here; an empty operator code passes and simply matches nothing
        // later.
        if (Objects.isNull(operatorCode)) {
            logger.info("操作代码为空");
            return false;
        }
        // 获取体系执行时机
        List<ControlTime> controlTimes = controlRepository.loadControlTime(systemId, true);
        if (CollectionUtils.isEmpty(controlTimes)) {
            logger.info("体系：{}下没有执行时机配置", systemId);
            return false;
        }

        // Only the first loaded config is consulted, so any further configs for the system have no
        // effect on the result.
        ControlTime controlTime = controlTimes.get(0);
        if (!controlTime.getEnable()) {
            logger.info("体系:{}下的执行时机为禁用状态", systemId);
            return false;
        }

        // 按操作类型校验实占或预占执行时机
        switch (planExecuteOpType) {
            case CANCEL:
            case RELEASE:
            case WRITE: {
                List<ControlActTime> controlActTimeList = controlTime.getControlActTimeList();
                if (CollectionUtils.isEmpty(controlActTimeList)) {
                    logger.info("体系：{}，单据编号：{}未预占执行时机配置", systemId, billCode);
                    return false;
                }
                // The empty check is repeated inside checkAclConfig, so the helper stays correct
                // if it is called from elsewhere.
                return checkAclConfig(systemId, controlActTimeList, billCode, operatorCode, planExecuteOpType);
            }
            case PRE_OCCUPY_DELETE:
            case PRE_OCCUPY_RELEASE:
            case PRE_OCCUPY_WRITE: {
                List<ControlPreTime> controlPreTimeList = controlTime.getControlPreTimeList();
                if (CollectionUtils.isEmpty(controlPreTimeList)) {
                    logger.info("体系：{}，单据编号：{}未实占执行时机配置", systemId, billCode);
                    return false;
                }
                return checkPreConfig(systemId, controlPreTimeList, billCode, operatorCode, planExecuteOpType);
            }
        }
        return false;
    }

    private boolean checkAclConfig(Long systemId, List<ControlActTime> controlActTimeList, String billCode, String opType, PlanExecuteOpType planExecuteOpType) {
        if (CollectionUtils.isEmpty(controlActTimeList)) {
            return false;
        }
        // Both sides are trimmed, so a bill code of " BILL01 " matches a configured "BILL01".
        List<ControlActTime> actTimeList = controlActTimeList.stream().filter(controlActTime -> StringUtils.equals(billCode.trim(), controlActTime.getBizBill().trim())).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(actTimeList)) {
            return false;
        }
        // The operator code is compared only up to its first hyphen: "submit-xyz" becomes
        // "submit", and a code without a hyphen is kept whole.
        opType = opType.split("-")[0];
        // An entry counts only if the list for the requested operation contains the code, so a
        // WRITE request ignores an entry's cancel and release lists. The first hit returns, so
        // entry order never changes the outcome.
        for (ControlActTime controlActTime : actTimeList) {
            switch (planExecuteOpType) {
                case WRITE: {
                    // 实占时机
                    List<String> actTime = controlActTime.getActTime();
                    if (CollectionUtils.isNotEmpty(actTime) && actTime.contains(opType)) {
                        return true;
                    }
                    break;
                }
                case CANCEL: {
                    // 实占撤销
                    List<String> cancelActTime = controlActTime.getCancelActTime();
                    if (CollectionUtils.isNotEmpty(cancelActTime) && cancelActTime.contains(opType)) {
                        return true;
                    }
                    break;
                }
                case RELEASE: {
                    // 实占释放
                    List<String> actReleaseTime = controlActTime.getReleaseActTime();
                    if (CollectionUtils.isNotEmpty(actReleaseTime) && actReleaseTime.contains(opType)) {
                        return true;
                    }
                    break;
                }
            }
        }
        // The log serializes the whole unfiltered list, so it also shows entries for other bills
        // when diagnosing a miss.
        logger.info("体系：{}，单据编号：{}，操作编码：{}不存在对应的实占时机配置:{}", systemId, billCode, opType, FpmSerializeUtil.serialize(controlActTimeList));
        return false;
    }

    private boolean checkPreConfig(Long systemId, List<ControlPreTime> controlPreTimeList, String billCode, String opType, PlanExecuteOpType planExecuteOpType) {
        if (CollectionUtils.isEmpty(controlPreTimeList)) {
            return false;
        }
        // Bill matching mirrors the actual-occupation check: trimmed, exact, case-sensitive
        // comparison via StringUtils.equals.
        List<ControlPreTime> preTimeListList = controlPreTimeList.stream().filter(controlPreActTime -> StringUtils.equals(billCode.trim(), controlPreActTime.getBizBill().trim())).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(preTimeListList)) {
            logger.info("体系：{}，单据编号：{}为配置预占执行时机", systemId, billCode);
            return false;
        }
        // The same first-hyphen cut as in checkAclConfig, so configured pre-occupation codes must
        // be stored without any suffix.
        opType = opType.split("-")[0];
        // Each operation reads its own list from the entry, either preTime, cancelPreTime or
        // releasePreTime, and returns true on the first entry whose list contains the code.
        for (ControlPreTime controlPreTime : preTimeListList) {
            switch (planExecuteOpType) {
                case PRE_OCCUPY_WRITE: {
                    // 预占时机
                    List<String> preTime = controlPreTime.getPreTime();
                    if (CollectionUtils.isNotEmpty(preTime) && preTime.contains(opType)) {
                        return true;
                    }
                    break;
                }
                case PRE_OCCUPY_DELETE: {
                    // 预占删除
                    List<String> cancelPreTime = controlPreTime.getCancelPreTime();
                    if (CollectionUtils.isNotEmpty(cancelPreTime) && cancelPreTime.contains(opType.split("-")[0])) {
                        return true;
                    }
                    break;
                }
                case PRE_OCCUPY_RELEASE: {
                    // 预占释放
                    List<String> releasePreTime = controlPreTime.getReleasePreTime();
                    if (CollectionUtils.isNotEmpty(releasePreTime) && releasePreTime.contains(opType)) {
                        return true;
                    }
                    break;
                }
            }
        }
        // Reached when bill entries exist but none lists the code for this operation. The logged
        // code is the already-cut form.
        logger.info("体系：{}，单据编号：{}，操作编码：{}不存在对应的预占时机配置:{}", systemId, billCode, opType, FpmSerializeUtil.serialize(controlPreTimeList));
        return false;
    }

}
