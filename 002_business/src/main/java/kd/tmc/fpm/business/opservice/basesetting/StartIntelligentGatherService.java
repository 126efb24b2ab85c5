/*
 * Starts intelligent gathering for each selected record. The schemes come from the scheme id given
 * to the constructor. With no such id, they are every enabled fpm_smartcollect scheme whose
 * sourcebill matches the record's source bill number. The ids are turned into scheme models, org
 * ids are read from orgrange, and the workers run on a one-off pool thread, so process returns
 * without waiting. getSelector adds the two header fields that process reads.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.IEGatherSchemeDataConvert;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherWorker;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.ManualIntelligentGatherWorker;

/**
 * 开始智能采集
 */
public class StartIntelligentGatherService extends AbstractTmcBizOppService {

    /**
     * Field keys read in process; getSelector adds them so the loaded records carry them.
     */
    private static final String HEAD_SOURCEBILL = "sourcebill";
    private static final String HEAD_ORGRANGE = "orgrange";
    /**
     * When empty, the schemes are looked up for each record from its source bill; otherwise the
     * same single scheme is used for every record.
     */
    private String schemeId = null;

    public StartIntelligentGatherService(String schemeId) {
        this.schemeId = schemeId;
    }

    @Override
    public List<String> getSelector() {
        // Extends the selector from the base class with the source bill and org range fields.
        List<String> seletor = super.getSelector();
        seletor.add(HEAD_SOURCEBILL);
        seletor.add(HEAD_ORGRANGE);
        return seletor;
    }

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        for (DynamicObject dataEntity : dataEntitys) {
            // The source bill's number is both the scheme lookup key and part of the thread name.
            String sourceBill = dataEntity.getDynamicObject(HEAD_SOURCEBILL).getString("number");
            //若指定方案Id，则直接查询Id对应的方案
            Set<Long> schemeIds = new HashSet<>(1);
            // With no scheme id set, the set gathers the id of every matching enabled scheme; if
            // none match, it stays empty and no worker runs.
            if (EmptyUtil.isEmpty(schemeId)) {
                //获取采集单据下包含的方案
                QFilter filter = new QFilter("enable", "=", "1");
                filter.and(new QFilter("sourcebill", "=", sourceBill));
                DynamicObject[] smartCollectPlans = TmcDataServiceHelper.load("fpm_smartcollect", String.format("%s,%s", "name", "id"),
                        new QFilter[]{filter});
                Set<Long> ids = Arrays.stream(smartCollectPlans)
                        .filter(Objects::nonNull)
                        .map(smartColPlan -> smartColPlan.getLong("id"))
                        .collect(Collectors.toSet());
                schemeIds.addAll(ids);
            } else {
                // The scheme id is parsed as a Long, so a non-numeric value throws a
                // NumberFormatException here.
                schemeIds.add(Long.valueOf(schemeId));
            }
            List<IntelligentGatherScheme> schemes = IEGatherSchemeDataConvert.getSmartCollectScheme(schemeIds);
            DynamicObjectCollection orgDys = dataEntity.getDynamicObjectCollection(HEAD_ORGRANGE);
            // Collects the ids of the org base data entries, with duplicates removed by the set.
            Set<Long> orgs = orgDys.stream()
                    .filter(Objects::nonNull)
                    .map(o -> o.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            //手动触发开始采集，异步执行
            ThreadPools.executeOnce(getThreadName(sourceBill), new Runnable() {
                @Override
                public void run() {
                    // Runs on the pool thread after process returns, using the schemes and orgs
                    // captured for this record.
                    startGatherWork(schemes, orgs);
                }
            });
        }
    }

    /**
     * Combines the bill number with the current time to the second, so runs for the same bill
     * started in different seconds get different thread names.
     */
    private String getThreadName(String sourceBill) {
        return String.format("%s-bill-intelligent-gather-%s", sourceBill, DateUtils.formatDate(new Date(), new Object[]{"yyyyMMddHHmmss"}));
    }

    private void startGatherWork(List<IntelligentGatherScheme> schemes, Set<Long> orgs) {
        // 获取执行用户，交给采集任务使用
        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        // The current user is loaded once and handed to every worker created below.
        DynamicObject currUser = BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user");
        for (IntelligentGatherScheme scheme : schemes) {
            IGatherWorker worker = null;
            // A non-zero batch size uses the three-argument worker; a zero batch size passes 600
            // as an extra argument.
            if (scheme.getBatchSize() != 0) {
                worker = new ManualIntelligentGatherWorker(scheme, orgs, currUser);
            } else {
                worker = new ManualIntelligentGatherWorker(scheme, orgs, currUser, 600);
            }
            // Schemes run one after another on the same thread, each worker finishing before the
            // next starts.
            worker.doWork();
        }
    }
}
