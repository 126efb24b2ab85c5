/*
 * Runs one scheduled collection pass for a gather scheme, with no executing user and no
 * caller-chosen orgs. doWork compiles the scheme's applicability condition into a QFilter. It adds
 * a main-org clause only when the scheme lists applicable orgs, counts the matching source bills,
 * then loads them page by page in descending id order. Each non-empty page goes to the inherited
 * work method, and the GatherRecords it returns are accumulated. The finally block always saves a
 * single gather log holding the loaded count, any stack trace, the records and the org set, which
 * may be null.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.business.service.ie.gather.model.ApplyOrg;
import kd.tmc.fpm.business.service.ie.gather.model.GatherLogger;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 新智能采集 - 定时采集工作器
 */
public class TimingIntelligentGatherWorker extends AbsIntelligentGatherWorker {
    private static final Log logger = LogFactory.getLog(TimingIntelligentGatherWorker.class);
    /**
     * 分页大小
     */
    private int pageSize = 800;
    /**
     * 当前采集方案
     */
    private IntelligentGatherScheme scheme;
    /**
     * 新智能采集调度器构造器，分页大小取采集方案的批量大小
     *
     * @param scheme 采集方案
     */
    public TimingIntelligentGatherWorker(IntelligentGatherScheme scheme) {
        // No user is passed to the base worker, and the log is later converted with a null user as
        // well.
        super(scheme, null);
        this.scheme = scheme;
        this.pageSize = scheme.getBatchSize();
    }
    /**
     * 新智能采集调度器构造器
     *
     * @param scheme   采集方案
     * @param pageSize 分页大小
     */
    public TimingIntelligentGatherWorker(IntelligentGatherScheme scheme, int pageSize) {
        super(scheme, null);
        this.scheme = scheme;
        this.pageSize = pageSize;
    }

    /**
     * 执行调度任务
     */
    @Override
    public void doWork() {
        logger.info(String.format("%s 采集方案开始采集：采集分页大小为-> %d，开始采集时间为 -> %s", scheme.getName(), pageSize, DateUtils.formatString(new Date(), "yyyyMMdd HH:mm:ss")));
        String breakError = null;
        DynamicObject[] bills = null;
        int gatherCount = 0;
        // orgs stays null unless the scheme lists applicable orgs, and that null is what the log
        // receives.
        Set<Long> orgs = null;
        List<GatherRecord> records = new ArrayList<>(10);
        try {

            MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());                              // 要执行采集的源单实体
            // 解析方案的适用条件
            CRCondition applyFilter = Optional.ofNullable((CRCondition) SerializationUtils.fromJsonString(scheme.getApplyCondi(), CRCondition.class)).orElseGet(CRCondition::new);    // 适用条件，未设时为空条件

            FilterBuilder filterBuilder = new FilterBuilder(sourceMainEntityType, applyFilter.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            QFilter qFilter = filterBuilder.getQFilter();  // 取到适用条件对应的过滤器
            if (qFilter == null) {
                throw new KDBizException(ResManager.loadKDString("异常：适用条件为空，检查插件校验", "IntelligentGatherWorker_03", "tmc-fpm-business"));
            }

            List<ApplyOrg> applyOrgs = scheme.getApplyOrgs();
            // With no applicable orgs configured, no org restriction is added and every bill
            // matching the condition is collected.
            if (EmptyUtil.isNoEmpty(applyOrgs)) {
                orgs = applyOrgs.stream().filter(Objects::nonNull).map(o -> o.getOrgId()).collect(Collectors.toSet());
                String mainOrg = sourceMainEntityType.getMainOrg();
                qFilter.and(new QFilter(mainOrg, "in", orgs));
            }

            logger.info(String.format("适用条件过滤 QFilter：%s", qFilter.toString()));
            int count = TmcDataServiceHelper.count(scheme.getSourceBill(), new QFilter[]{qFilter});
            logger.info(String.format("业务来源单【%s】经适用条件过滤之后的总单数：%d", scheme.getSourceBill(), count));

            // 收集本次需要查询的属性
            Set<String> attrs = SchemeGatherHelper.collectQueryAttr(scheme, sourceMainEntityType, applyFilter);
            String queryProps = attrs.stream().collect(Collectors.joining(","));
            logger.info(String.format("本次需要查询的属性有：%s", queryProps));

            // The page count is count / pageSize rounded up. For example, 801 bills with pageSize
            // 800 give 2 pages of 800 and 1.
            for (int inx = 0; inx < (int) Math.ceil(count / (pageSize * 1.0)); inx++) {
                bills = BusinessDataServiceHelper.load(scheme.getSourceBill(), queryProps, new QFilter[]{qFilter}, "id desc", inx, pageSize);
                // The running total counts bills actually loaded per page, which can differ from
                // the earlier count if data changes in between.
                gatherCount += bills.length;
                logger.info(String.format("【%s】采集方案开始第 %d 批次采集数据，本次采集 %s 条...", scheme.getName(), inx, bills.length));
                if (bills.length != 0) {
                    List<GatherRecord> gatherRecordLst = super.work(bills, attrs);
                    records.addAll(gatherRecordLst);
                }
            }
        } catch (Exception e) {
            // A failure on any step stops further pages but keeps the records already gathered for
            // the log.
            logger.error("采集中断异常，排查：", e);
            breakError = ExceptionUtils.getStackTrace(e);
        } finally {
            Integer cnt = gatherCount;
            GatherLogger gatherLogger = GatherLoggerConvert.createGatherLogger(cnt, breakError, records, orgs, scheme);
            // The log carries no executing user, since scheduled runs have none.
            DynamicObject gatherLoggerDy = GatherLoggerConvert.convert(gatherLogger, null);
            TmcDataServiceHelper.save(new DynamicObject[]{gatherLoggerDy});
        }
    }
}
