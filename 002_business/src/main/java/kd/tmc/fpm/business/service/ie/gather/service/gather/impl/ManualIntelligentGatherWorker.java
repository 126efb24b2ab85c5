/*
 * Runs one manual collection pass for a gather scheme, limited to organizations chosen by the
 * caller. doWork turns the scheme's applicability condition into a QFilter. It narrows the given
 * orgs to the scheme's applicable orgs, adds a main-org "in" clause, counts the matching source
 * bills and loads them page by page in descending id order. Each non-empty page goes to the
 * inherited work method, and the GatherRecords it returns are accumulated. The finally block
 * always builds and saves one gather log from the loaded-bill count, any stack trace, the records
 * and the final org set, tagged with the executing user.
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
 * 新智能采集 - 手动执行
 */
public class ManualIntelligentGatherWorker extends AbsIntelligentGatherWorker {
    private static final Log logger = LogFactory.getLog(ManualIntelligentGatherWorker.class);

    /**
     * 当前要执行的采集方案
     */
    private IntelligentGatherScheme scheme;

    /**
     * 分页大小
     */
    private int pageSize = 800;

    /**
     * 需要执行的组织
     */
    private Set<Long> orgs;

    /**
     * 执行人
     */
    private DynamicObject currUser;

    /**
     * 新智能采集构造器
     *
     * @param scheme   当前要执行的采集方案
     * @param orgs     要采集的组织
     * @param currUser 执行人
     * @param pageSize 分页大小
     */
    public ManualIntelligentGatherWorker(IntelligentGatherScheme scheme, Set<Long> orgs, DynamicObject currUser, int pageSize) {
        // Scheme and user go to the base worker and are also kept here, because doWork reads them
        // directly and passes the user to the log converter.
        super(scheme, currUser);
        this.scheme = scheme;
        this.pageSize = pageSize;
        this.orgs = orgs;
        this.currUser = currUser;
    }

    /**
     * 新智能采集构造器
     *
     * @param scheme   当前要执行的采集方案
     * @param orgs     要采集的组织
     * @param currUser 执行人
     */
    public ManualIntelligentGatherWorker(IntelligentGatherScheme scheme, Set<Long> orgs, DynamicObject currUser) {
        super(scheme, currUser);
        this.scheme = scheme;
        // Page size comes from the scheme's batch size instead of a caller-supplied value.
        this.pageSize = scheme.getBatchSize();
        this.orgs = orgs;
        this.currUser = currUser;
    }

    /**
     * 执行调度任务
     */
    @Override
    public void doWork() {
        logger.info(String.format("%s 采集方案开始采集：采集分页大小为-> %d，开始采集时间为 -> %s", scheme.getName(), pageSize, DateUtils.formatString(new Date(), "yyyyMMdd HH:mm:ss")));
        // These are declared before the try so the finally block can log whatever progress was
        // made before a failure.
        String breakError = null;
        DynamicObject[] bills = null;
        int gatherCount = 0;
        List<GatherRecord> records = new ArrayList<>(10);
        try {
            MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());                              // 要执行采集的源单实体

            // 解析方案的适用条件
            CRCondition applyFilter = Optional.ofNullable((CRCondition) SerializationUtils.fromJsonString(scheme.getApplyCondi(), CRCondition.class)).orElseGet(CRCondition::new);    // 适用条件，未设时为空条件

            // 收集本次需要查询的属性
            Set<String> attrs = SchemeGatherHelper.collectQueryAttr(scheme, sourceMainEntityType, applyFilter);
            String queryProps = attrs.stream().collect(Collectors.joining(","));
            logger.info(String.format("本次需要查询的属性有：%s", queryProps));

            // The applicability condition's filter is compiled against the source entity. A null
            // result means no usable condition, and the check below turns that into an error that
            // ends up in the log.
            FilterBuilder filterBuilder = new FilterBuilder(sourceMainEntityType, applyFilter.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            QFilter qFilter = filterBuilder.getQFilter();  // 取到适用条件对应的过滤器
            if (qFilter == null) {
                throw new KDBizException(ResManager.loadKDString("异常：适用条件为空，检查插件校验", "IntelligentGatherWorker_03", "tmc-fpm-business"));
            }

            // 获取实体的主组织
            String mainOrg = sourceMainEntityType.getMainOrg();

            // 指定组织后的查询逻辑：单据的主业务组织需要在 orgs 与 方案的适用组织 的交集中
            List<ApplyOrg> applyOrgs = scheme.getApplyOrgs();
            // When the scheme lists applicable orgs, the orgs field is replaced by its
            // intersection with them. For example, caller {1,2,3} and scheme {2,3,4} give {2,3}.
            // The log later records this narrowed set. When the scheme lists none, the caller's
            // orgs are used as given.
            if (EmptyUtil.isNoEmpty(applyOrgs)) {
                Set<Long> schemeApplyOrgIds = applyOrgs.stream().filter(Objects::nonNull).map(o -> o.getOrgId()).collect(Collectors.toSet());
                orgs = orgs.stream().filter(Objects::nonNull).filter(o -> schemeApplyOrgIds.contains(o)).collect(Collectors.toSet());
            }
            // If no org is left, the run stops here; the catch records the message and a log is
            // still saved with zero bills.
            if (EmptyUtil.isEmpty(orgs)) {
                throw new KDBizException(ResManager.loadKDString("异常：符合要求的使用组织为空，请检查采集方案配置的适用组织", "IntelligentGatherWorker_08", "tmc-fpm-business"));
            }
            // Only bills whose main business org is in the remaining org set are counted and
            // loaded.
            qFilter.and(new QFilter(mainOrg, "in", orgs));

            logger.info(String.format("适用条件过滤 QFilter：%s", qFilter.toString()));
            int count = TmcDataServiceHelper.count(scheme.getSourceBill(), new QFilter[]{qFilter});
            logger.info(String.format("业务来源单【%s】经适用条件过滤之后的总单数：%d", scheme.getSourceBill(), count));
            // The page count is count / pageSize rounded up. For example, 1700 bills with pageSize
            // 800 give 2.125, which rounds up to 3 pages of 800, 800 and 100.
            for (int inx = 0; inx < (int) Math.ceil(count / (pageSize * 1.0)); inx++) {
                // Sorting by id descending gives successive page indexes a fixed order, so pages
                // do not overlap while the data is unchanged.
                bills = BusinessDataServiceHelper.load(scheme.getSourceBill(), queryProps, new QFilter[]{qFilter}, "id desc", inx, pageSize);
                // gatherCount sums the bills actually loaded, not the earlier count, so it
                // reflects what was really read.
                gatherCount += bills.length;
                logger.info(String.format("【%s】采集方案开始第 %d 批次采集数据，本次采集 %s 条...", scheme.getName(), inx, bills.length));
                // An empty page is skipped rather than passed to work.
                if (bills.length != 0) {
                    List<GatherRecord> gatherRecordLst = super.work(bills, attrs);
                    records.addAll(gatherRecordLst);
                }
            }
        } catch (Exception e) {
            // Any exception ends the remaining pages, but records from pages already processed
            // stay in the list and are logged.
            logger.error("采集中断异常，排查：", e);
            breakError = ExceptionUtils.getStackTrace(e);
        } finally {
            // Runs on success and on failure alike, so each doWork call saves exactly one log
            // entry.
            Integer cnt = gatherCount;
            GatherLogger gatherLogger = GatherLoggerConvert.createGatherLogger(cnt, breakError, records, orgs, scheme);
            DynamicObject gatherLoggerDy = GatherLoggerConvert.convert(gatherLogger, currUser);
            TmcDataServiceHelper.save(new DynamicObject[]{gatherLoggerDy});
        }
    }
}
