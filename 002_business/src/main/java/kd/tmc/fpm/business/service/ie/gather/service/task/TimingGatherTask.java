/*
 * Runs as a scheduled job that loads every enabled smart-collect plan and gathers data for it. The
 * job reads fpm_smartcollect rows where enable = 1 and converts their ids into
 * IntelligentGatherScheme models. It then starts one pooled thread through
 * ThreadPools.executeOnce, so execute returns before any gathering finishes. On that thread the
 * schemes are processed one after another in list order, each with its own gather worker.
 */
package kd.tmc.fpm.business.service.ie.gather.service.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.convert.IEGatherSchemeDataConvert;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherWorker;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.TimingIntelligentGatherWorker;

/**
 * <p>procject:tmc-fpm</p>
 * <p>class:kd.tmc.fpm.business.service.ie.gather.service.task.TimingGatherTask.java</p>
 * <p>description: 智能采集定时任执行的类</p>
 */

public class TimingGatherTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 获取所有启用的智能采集计划
        DynamicObject[] smartCollectPlans = TmcDataServiceHelper.load("fpm_smartcollect", "sourcebill", new QFilter[]{new QFilter("enable", "=", "1")});
        // Only primary keys are passed on, and collecting into a Set drops duplicate ids.
        Set<Long> schemeIds = Arrays.stream(smartCollectPlans)
                .filter(plan -> Objects.nonNull(plan))
                .map(scheme -> Long.valueOf(scheme.getPkValue().toString()))
                .collect(Collectors.toSet());
        // 将计划转换成智能采集计划
        List<IntelligentGatherScheme> schemes = IEGatherSchemeDataConvert.getSmartCollectScheme(schemeIds);
        // 在新线程中依次执行各方案的采集
        String threadName = StringUtils.randomWord(32);
        ThreadPools.executeOnce(threadName, new Runnable() {
            @Override
            public void run() {
                startGatherWork(schemes);
            }
        });
    }
    private void startGatherWork(List<IntelligentGatherScheme> schemes) {

        for (IntelligentGatherScheme scheme : schemes) {
            IGatherWorker worker = null;
            // A batch size of 0 is treated as unset, and the worker is then built with 600 passed
            // explicitly as its second argument.
            if (scheme.getBatchSize() != 0) {
                worker = new TimingIntelligentGatherWorker(scheme);
            } else {
                worker = new TimingIntelligentGatherWorker(scheme, 600);
            }
            // doWork runs synchronously, so a slow scheme delays the ones after it, and an
            // exception from one worker ends the loop for the rest.
            worker.doWork();
        }
    }
}
