/*
 * Scheduled job that generates collect bills for each enabled fpm_cronplanmaintain record. execute
 * reads the future-days parameter, loads the enabled record ids and, in batches of
 * SINGLE_EXEC_LIMIT, puts the days and a comma-joined id list as variables on one shared
 * OperateOption. Each batch runs a fresh CronPlanCollectGenerateBillService through
 * doGenerateBill, and processResult logs its outcome. A failed batch is only logged, so later
 * batches still run.
 */
package kd.tmc.fpm.business.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.opservice.inoutpool.CronPlanCollectGenerateBillService;

import org.apache.commons.collections.CollectionUtils;

public class CronPlanGenInoutCollectBillTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CronPlanGenInoutCollectBillTask.class);
    public static final int SINGLE_EXEC_LIMIT = 10;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        int futureDays = getParamValOrDefault(map);
        logger.info("周期性任务执行参数：futureDays:{}", futureDays);
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_cronplanmaintain", "id", new QFilter[]{qFilter});

        // With no enabled record the job fails with KDBizException instead of finishing silently.
        if (load == null || load.length == 0 ) {
            String errorMessage = ResManager.loadKDString("没有可用的模板", "CronPlanGenInoutCollectBillTask_0", "tmc-fpm-business");
            logger.info(errorMessage);
            throw new KDBizException(errorMessage);
        }
        // If every id is filtered out, the list is empty; the loop still makes one call with an
        // empty id string and then stops because end 0 equals size 0.
        List<String> stringList = Arrays.stream(load).map(DataEntityBase::getPkValue).filter(EmptyUtil::isNoEmpty).map(String::valueOf).collect(Collectors.toList());
        // The days variable is set once; the template-id variable is overwritten on every pass, so
        // each batch sees only its own ids.
        OperateOption operateOption = OperateOption.create();
        // 传递日期参数
        operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS", String.valueOf(futureDays));
        // 分批执行，每批次10条
        int index = 0;
        int count = 1;
        while (true) {
            List<String> subList;
            int end;
            // Lists of up to ten ids go in one call. Larger ones are sliced: with 23 ids the
            // batches are [0,10), [10,20) and [20,23), and the loop stops once end reaches 23.
            if (stringList.size() <= SINGLE_EXEC_LIMIT) {
                subList = stringList;
                end = stringList.size();
            } else {
                end = index + SINGLE_EXEC_LIMIT;
                if (end > stringList.size()) {
                    end = stringList.size();
                }
                subList = stringList.subList(index, end);
                index = end;
            }
            String templateIdStr = String.join(",", subList.toArray(new String[0]));
            operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID", templateIdStr);
            OperationResult operationResult = doGenerateBill(operateOption);
            processResult(operationResult, count);
            count++;
            if (end == stringList.size()) {
                break;
            }
        }
    }

    private OperationResult doGenerateBill(OperateOption operateOption) {
        logger.info("任务调度-开始执行单据生成");
        CronPlanCollectGenerateBillService cronPlanCollectGenerateBillService = new CronPlanCollectGenerateBillService();
        // A new service with a fresh OperationResult per batch keeps results from mixing between
        // batches. process receives null, so the batch is described only by the variables.
        cronPlanCollectGenerateBillService.setOperationResult(new OperationResult());
        cronPlanCollectGenerateBillService.setOperationVariable(operateOption.getVariables());
        cronPlanCollectGenerateBillService.process(null);
        OperationResult operationResult = cronPlanCollectGenerateBillService.getOperationResult();
        logger.info("任务调度-单据生成执行结束");
        return operationResult;
    }

    private void processResult(OperationResult operationResult, int count) {
        if (operationResult.isSuccess()) {
            logger.info("第{}批生成单据结果： " + operationResult.getMessage(), count);
        } else {
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            if (CollectionUtils.isEmpty(allErrorInfo)) {
                logger.info("第{}批生成单据结果： " + operationResult.getMessage(), count);
                return;
            }
            // Only the first error is logged; any further errors of the batch are dropped.
            OperateErrorInfo operateErrorInfo = allErrorInfo.get(0);
            logger.info("第{}批生成单据结果： " + operateErrorInfo.getMessage(), count);
        }
    }

    private int getParamValOrDefault(Map<String, Object> map) {
        String FUTURE_DAYS_KEY = "futuredays";
        Object futureDaySObj = map.get(FUTURE_DAYS_KEY);
        // Defaults to 30. An Integer is taken as is, including zero or negatives. A String is
        // parsed, and an unparsable one is logged and leaves 30. Any other type, such as Long,
        // leaves 30 without a log entry.
        int futureDays = 30;
        if (EmptyUtil.isEmpty(futureDaySObj)) {
            logger.info("没有配置参数【{}】或参数值为空，将使用默认值：30天", FUTURE_DAYS_KEY);
        } else if (futureDaySObj instanceof Integer) {
            futureDays = (Integer) futureDaySObj;
            logger.info("{}:参数值为:{}", FUTURE_DAYS_KEY, futureDays);
        } else if (futureDaySObj instanceof String) {
            try {
                futureDays = Integer.parseInt((String) futureDaySObj);
                logger.info("{}:参数值为:{}", FUTURE_DAYS_KEY, futureDays);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return futureDays;
    }
}
