/*
 * Coordinates fund-plan reports using repositories and domain services resolved from
 * FpmServiceFactory at construction. generateReportByPrepareId turns a preparation scheme into
 * reports saved without data: it selects eligible periods and templates, locks the templates,
 * skips org, period and template combinations that already have reports, and hands the rest to
 * IReportService. loadReport adds rows carried over from the previous rolling period and summed
 * rows from a reference period. smartGetVal fills rows from business bills matched by a rule and
 * relinks in/out pool collect records. The audit, unaudit and submit methods validate a report,
 * then update it, its main or child reports and its pool records in one transaction.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.dataproc.query.IMatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQParam;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.InoutCollectRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 报表服务类
 */
public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);
    /**
     * All collaborators below are assigned once in the constructor and then shared by every method
     * of this instance; none of them is reassigned afterwards.
     */
    private IDimensionRepository dimRepo;
    private IReportRepository reportRepo;
    private ITemplateRepository tempRepo;
    private IReportService reportService;
    private IReportDataQueryService reportDataQueryService;
    /**
     * Built with new rather than through FpmServiceFactory; it loads and saves the in/out pool
     * collect records that smartGetVal, auditReport and unAuditReport update alongside reports.
     */
    private IInoutCollectRepository inoutCollectRep;

    private StopWatchWithSummary stopWatch = StopWatchWithSummary.createUnstarted();

    /**
     * Each repository and service comes from FpmServiceFactory.getBizService when the object is
     * created, so a new ReportBizService resolves its dependencies once and reuses them for every
     * call.
     */
    public ReportBizService() {
        dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
        reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
        tempRepo = FpmServiceFactory.getBizService(ITemplateRepository.class);
        reportService = FpmServiceFactory.getBizService(IReportService.class);
        reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        inoutCollectRep = new InoutCollectRepository();
    }

    /**
     * 根据拟制方案，生成及暂存报表
     * @param prepareId
     * @return
     */
    @Override
    public FpmOperateResult<List<Long>> generateReportByPrepareId(Long prepareId){
        // Messages are collected on this result. Every early return below carries an error message
        // and leaves the data unset; only a full run sets the list of saved report IDs.
        FpmOperateResult<List<Long>> result = new FpmOperateResult<>();
        //得到拟制方案
        ReportPrepare prepare = this.reportRepo.loadReportPrepare(prepareId);
        //得到拟制方案的编报期间
        Long reportPeriodId = prepare.getReportPeriodId();
        //得到方案当前系统
        FundPlanSystem system = dimRepo.loadSystem(prepare.getSystemId());
        //根据编报周期Id获取周期类型
        ReportPeriodType periodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);
        //获取期间维度成员列表
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Each member returned here is treated as a root whose children of the scheme's period
        // type and report period are gathered below. With no members at all, the method stops
        // before any lock is taken.
        List<PeriodMember> periodMemberList = periodDim.getMemberList(PeriodMember.class);
        if(CollectionUtils.isEmpty(periodMemberList)){
            result.addErrMessage(ResManager.loadKDString("编报类型未查询到期间成员", "ReportBizService_0", "tmc-fpm-business"));
            return result;
        }
        //根据编报周期和年，筛选出期间集合
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        for (PeriodMember periodMember : periodMemberList) {
            // Children are gathered from every root member, so the list can cover periods far
            // outside the current window until the date filter trims it.
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType.getPeriodType(),reportPeriodId));
            //如果是月周的编报期间，需要加上周维度的期间成员
            if(PeriodType.MONTH_WEEK == periodType.getPeriodType()){
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodId));
            }

        }
        // This check runs before the date filter. A second, identical check after filtering and
        // after dropping disabled periods covers the case where members exist but none falls
        // inside the window.
        if(CollectionUtils.isEmpty(reportPeriodMemList)){
            result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员", "ReportBizService_1", "tmc-fpm-business"));
            return result;
        }
        //经当前期间过滤，如果方案中开启，经当前期间起始日期前若干天进行拟制  只拟制当前期间和预备期间
        Date nowDate = new Date();
        // Defaults to the current moment, so without PERIOD_START_BEFORE only periods that have
        // already started qualify. Example: run on day 15 with weekly periods starting on days 1,
        // 8, 15 and 22 of the month, the periods starting on days 1, 8 and 15 pass. With
        // startDateDay 10, the window end moves to day 25 and day 22 passes too.
        Date startDateEnd = new Date();
        if(prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE){
            //当前日期加上方案配置的提前天数，作为可拟制期间的最晚开始日期
            startDateEnd = DateUtils.getNextDay(nowDate, prepare.getStartDateDay());
        }
        //过滤条件为 当前月第一天 <= 期间开始日期 <= 可拟制的最晚开始日期
        Date currMonthFirstDay = DateUtils.getFirstDayOfCurMonth();
        // Copied into an effectively final variable because startDateEnd is reassigned above and
        // the filter lambda cannot capture it otherwise. The lower bound is the first day of the
        // current month, so a period that began last month is excluded even if it has not ended
        // yet.
        Date finalStartDateEnd = startDateEnd;
        reportPeriodMemList = reportPeriodMemList.stream().filter(periodMember -> {
            return currMonthFirstDay.compareTo(periodMember.getStartDate()) <= 0 && finalStartDateEnd.compareTo(periodMember.getStartDate()) >= 0;
        }).collect(Collectors.toList());
        // Disabled periods inside the window only produce a tip naming them. They are removed in
        // the next step and stop generation only when no enabled period remains.
        List<PeriodMember> unEnableList = reportPeriodMemList.stream().filter(periodMember -> !periodMember.isEnable()).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(unEnableList)){
            List<String> nameList = unEnableList.stream().map(DimMember::getName).collect(Collectors.toList());
            result.addTipsMessage(ResManager.loadKDString("期间【%s】被禁用，数据生成已跳过。", "ReportBizService_9", "tmc-fpm-business", String.join(",", nameList)));
        }
        reportPeriodMemList = reportPeriodMemList.stream().filter(periodMember -> periodMember.isEnable()).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(reportPeriodMemList)){
            result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员", "ReportBizService_1", "tmc-fpm-business"));
            return result;
        }
        // An effectively final copy for the nested lambdas that build the existence conditions and
        // the period lookup map.
        List<PeriodMember> finalReportPeriodMemList = reportPeriodMemList;
        //查询出符合条件的模板列表
        List<ReportTemplate> templateList = this.tempRepo.loadTemplateByPeriodType(prepare.getSystemId(), reportPeriodId);
        // Templates are loaded by system and report period ID. An empty list is reported before
        // filtering, and the same message is used again if the filter leaves none.
        if(templateList.size() == 0 ){
            result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板", "ReportBizService_2", "tmc-fpm-business"));
            return result;
        }
        //过滤，前提是 启用、发布、为主表，有编报组织的资金计划模板
        templateList = templateList.stream()
                .filter(template -> template.isRelease() && template.isEnable() && template.isMainTable() && !CollectionUtils.isEmpty(template.getUserIdList()) )
                .collect(Collectors.toList());
        // Past this point each remaining template is released, enabled, a main table and has a
        // non-empty report-org list, which the org loop below relies on.
        if(templateList.size() == 0 ){
            result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板", "ReportBizService_2", "tmc-fpm-business"));
            return result;
        }
        //先取得模板的主表子表模板的关联关系
        //查出 模板ID 和编报组织集合对应关系
        Map<Long, List<Long>> templateUserMap = templateList.stream().collect(Collectors.toMap(ReportTemplate::getId, ReportTemplate::getUserIdList, (oldValue, newValue) -> oldValue));
        //查出 模板ID 和模板对应的子表模板对应关系
        Map<Long, List<Long>> templateAndSubMap = templateList.stream()
                .collect(Collectors.toMap(ReportTemplate::getId, template -> template.getAccountSettings().stream()
                        .filter(accountItem -> accountItem.getChildTemplateId() != null).map(TemplateAccountSetting::getChildTemplateId).collect(Collectors.toList()),
                        (oldValue, newValue) -> oldValue));
        //要加锁的模板ID 生成报表时用模板ID作为加锁KEY
        List<String> requestIds = new ArrayList<>(10);
        //存储加锁成功的模板ID 生成结束后必须要解锁成功的ID
        List<String> requestSuccessIds = new ArrayList<>(10);
        // Any key that fails to lock aborts the whole generation. The acquired keys are kept so
        // that the finally block releases exactly those and none held by another caller.
        List<String> requestFailIds = new ArrayList<>(5);
        // Lock keys are the main template IDs plus every child template ID named in their account
        // settings, as strings, so a concurrent generation holding either a main or a child
        // template makes this call fail. templateUserMap and templateAndSubMap above keep the
        // first entry when two templates share an ID.
        requestIds.addAll(templateAndSubMap.keySet().stream().map(item -> item.toString()).collect(Collectors.toList()));
        List<String> subValues = templateAndSubMap.values().stream().flatMap(Collection::stream).map(item -> item.toString()).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(subValues)){
            requestIds.addAll(subValues);
        }
        //申请锁 领域模型：模板 操作：生成报表
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(requestIds, "fpm_template", "genReport");
        // The lock request sits just before this try, so the finally block runs on every exit
        // after locking, including the early return for failed keys and any rethrown exception.
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // Partial success is not used. A single failed key returns the busy message, and the
            // finally block still frees the keys that did lock.
            if (requestFailIds.size() >0 ) {
                result.addErrMessage(ResManager.loadKDString("数据正在处理中，请稍后重试", "ReportBizService_4", "tmc-fpm-business"));
                return result;
            }
            //做一个组合集合 存储 组织 期间 主表模板 和 子表模板，用于排除已生成的报表
            List<ReportUniqueCondition> conditionList = new ArrayList<>();
            // Builds one condition per template, period and report org, and for each child
            // template one more per org with parentTemplateId set to the main template. Example:
            // one main template with two orgs and one child template over three periods gives 3 ×
            // (2 + 2) = 12 conditions.
            templateList.stream().forEach(item -> {
                finalReportPeriodMemList.stream().forEach(periodMemberItem -> {
                    //拟制方案会在多个组织下执行，所以需要对编报组织循环 根据组织ID和期间ID和模板ID执行查询 是否已经生成报表
                    List<Long> reportOrgIds = templateUserMap.get(item.getId());
                    // The org list is the main template's user list, which the filter above keeps
                    // non-empty. Child templates reuse the same orgs because no org list of their
                    // own is read here.
                    for (Long reportOrgId:reportOrgIds){
                        ReportUniqueCondition reportUniqueCondition1 = new ReportUniqueCondition();
                        reportUniqueCondition1.setReportOrgId(reportOrgId);
                        reportUniqueCondition1.setReportPeriodId(periodMemberItem.getId());
                        reportUniqueCondition1.setTemplateId(item.getId());
                        //parentTemplateId 默认值为空，表示非子表模板 如果是子表模板，必须要设置值
                        conditionList.add(reportUniqueCondition1);
                    }
                    //子表模板
                    List<Long> subTemplateIds = templateAndSubMap.get(item.getId());
                    if(!CollectionUtils.isEmpty(subTemplateIds)){
                        for(Long subTemplateId: subTemplateIds){
                            for (Long reportOrgId:reportOrgIds) {
                                ReportUniqueCondition reportUniqueCondition1 = new ReportUniqueCondition();
                                reportUniqueCondition1.setReportOrgId(reportOrgId);
                                reportUniqueCondition1.setReportPeriodId(periodMemberItem.getId());
                                reportUniqueCondition1.setTemplateId(subTemplateId);
                                //parentTemplateId 默认值为空，表示非子表模板 如果是子表模板，必须要设置值
                                reportUniqueCondition1.setParentTemplateId(item.getId());
                                conditionList.add(reportUniqueCondition1);
                            }
                        }
                    }

                } );
            });
            //使用 组织+期间+模板+子模板 查询已存在的记录，返回 是否存在的Map结构的数据 不存在为false 存在为true
            Map<ReportUniqueCondition, Boolean> existResult = reportRepo.loadReportGenInfo(conditionList);
            //如果存在false 说明不是所有模板都生成报表了，存在至少有一类模板可以生成，进行下一步
            boolean hasNotExistRecord = existResult.containsValue(Boolean.FALSE);
            // If no combination is missing, the call ends with an error, so re-running a scheme
            // that has already produced every report creates nothing.
            if(!hasNotExistRecord){
                result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，不再重复生成", "ReportBizService_5", "tmc-fpm-business"));
                return result;
            }
            // Only missing combinations continue. A combination that already has a report is not
            // regenerated, even when its siblings are.
            List<ReportUniqueCondition> unGenInfoList = existResult.entrySet().stream().filter(item -> !item.getValue()).map(Map.Entry::getKey).collect(Collectors.toList());
            //过滤出需要生成的模板日志集合，进行获取备份模板
            List<Long> needBackupTemplateIdList = unGenInfoList.stream().map(ReportUniqueCondition::getTemplateId).collect(Collectors.toList());
            // Backups are requested for the template ID of each missing combination, so the same
            // ID may be passed once per org and period. backTemplateMap keys the copies by
            // getCopyId and is read with the condition's template ID, so each copy is found by
            // comparing its copyId with the template ID of the condition.
            List<ReportTemplate> backupTemplateList = tempRepo.backupTemplateList(needBackupTemplateIdList);
            //获取组织维度成员列表
            Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
            // The full org member list feeds orgMap, whose members supply the level used to choose
            // the close time below.
            List<DimMember> orgMemberList = orgDim.getAllDimMemberList();
            //声明生成报表的所需信息对象
            List<ReportGenerateInfo> reportGenerateInfoList = new ArrayList<>(5);
            //对所有的报表生成信息对象的key进行存储
            Map<String, ReportGenerateInfo> reportGenerateInfoMap = reportGenerateInfoList.stream().collect(Collectors.toMap(item -> String.join("#", item.getReportOrgId() + "", item.getPeriodMemberId() + "", item.getParentTemplateId() + ""), Function.identity(), (k1, k2) -> k1));
            //key：成员ID，value：组织成员
            Map<Long, DimMember> orgMap = orgMemberList.stream().collect(Collectors.toMap(item -> item.getId(), Function.identity(), (k1, k2) -> k1));
            // Duplicate IDs keep the first member in these lookup maps, so repeated IDs in the
            // source lists do not make toMap throw. reportGenerateInfoMap above starts empty and
            // is filled inside the loop below.
            Map<Long, PeriodMember> periodMap = finalReportPeriodMemList.stream().collect(Collectors.toMap(item -> item.getId(), Function.identity(), (k1, k2) -> k1));
            Map<Long, ReportTemplate> backTemplateMap = backupTemplateList.stream().collect(Collectors.toMap(item -> item.getCopyId(), Function.identity(), (k1, k2) -> k1));
            // Caches the computed start, close and rate dates under the key
            // periodMemberId#orgLevel, because those dates depend only on the period and, through
            // the close time, on the org level. Two orgs at the same level in the same period
            // share one computation.
            Map<String, JSONObject> pareDateMap = new HashMap<>(16);
            // Groups missing combinations into ReportGenerateInfo objects keyed
            // orgId#periodId#mainTemplateId, so a main template and its child templates for one
            // org and period end up in one info whose template list holds all of them. Example:
            // main template 10 with child 20, for org 5 in period 7, both map to key 5#7#10.
            for (ReportUniqueCondition reportUniqueCondition : unGenInfoList) {
                //组装报表生成信息传入
                Long currPeriodMemId = reportUniqueCondition.getReportPeriodId();
                Long currReportOrgId = reportUniqueCondition.getReportOrgId();
                // For a main-template condition parentTemplateId is null, so the template's own ID
                // is used. A child condition uses its parent, which places both under the same
                // key.
                Long parentTemplateId = reportUniqueCondition.getParentTemplateId() == null ? reportUniqueCondition.getTemplateId() : reportUniqueCondition.getParentTemplateId();
                //从已声明变量中获取，报表生成的对象 key:组织成员ID#期间成员ID#主表模板ID
                String reportGenerateInfoKey = String.format("%s#%s#%s", currReportOrgId + "", currPeriodMemId + "", parentTemplateId + "");
                //筛选符合条件的报表生成信息  如果存在就信息对内部成员进行修改，不存在就重新new一个新的
                ReportGenerateInfo reportGenerateInfo = reportGenerateInfoMap.get(reportGenerateInfoKey);
                // The first condition for a key creates and registers the info; later conditions
                // with that key only append their template.
                if(reportGenerateInfo == null){
                    reportGenerateInfo = new ReportGenerateInfo();
                    DimMember orgMember = orgMap.get(currReportOrgId);
                    PeriodMember periodMemberItem = periodMap.get(currPeriodMemId);
                    //同一期间、同一组织级别的开始日期、截止日期、汇率日期计算后缓存，避免重复计算（截止时间随组织级别而定）
                    String dataInfoKey = currPeriodMemId + "#" + orgMember.getLevel();
                    JSONObject dataInfo = pareDateMap.get(dataInfoKey);
                    if(dataInfo == null){
                        //本期期初
                        Date periodStartDate = periodMemberItem.getStartDate();
                        // startDate defaults to the period start. Under PERIOD_START_BEFORE it is
                        // moved startDateDay days earlier through DateUtils.getLastDay, matching
                        // the look-ahead used for the period window. Example: a period starting on
                        // day 10 with startDateDay 3 opens on day 7.
                        Date startDate = periodStartDate;
                        if(prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE){
                            startDate = DateUtils.getLastDay(periodStartDate, prepare.getStartDateDay());
                        }
                        //设置计划关闭日期 需要减去的天数 需要先确定日期
                        Date endDate = periodMemberItem.getEndDate();
                        // The close date is the period end by default. PERIOD_START_BEFORE counts
                        // closeDateDay days back from the period start, and PERIOD_END_BEFORE
                        // counts back from the period end. Example: for a period running from day
                        // 1 to day 30 with closeDateDay 2, PERIOD_END_BEFORE closes on day 28.
                        if(prepare.getCloseDateType() == ReportPreCloseType.PERIOD_START_BEFORE){
                            endDate = DateUtils.getLastDay(periodStartDate, prepare.getCloseDateDay());
                        }else if(prepare.getCloseDateType() == ReportPreCloseType.PERIOD_END_BEFORE) {
                            endDate = DateUtils.getLastDay(endDate, prepare.getCloseDateDay());
                        }
                        //按组织级别控制时，符合级别的下级组织使用下级截止时间
                        LocalTime closeTime = prepare.getCloseTime();
                        // Switches to subCloseTime only when org-level control is on and the org's
                        // level is at or beyond the chosen threshold. Example: with SIX_AND_BELOW,
                        // an org at level 6 or 7 uses subCloseTime while an org at level 4 keeps
                        // closeTime. With isCtrOrgLevel false, every org keeps closeTime.
                        if(prepare.isCtrOrgLevel() && ((prepare.getReportPreSubLevel() == ReportPreSubLevel.SIX_AND_BELOW && orgMember.getLevel() >=6)
                                || (prepare.getReportPreSubLevel() == ReportPreSubLevel.FIVE_AND_BELOW && orgMember.getLevel() >=5)
                                || (prepare.getReportPreSubLevel() == ReportPreSubLevel.FOUR_AND_BELOW && orgMember.getLevel() >=4)
                                || (prepare.getReportPreSubLevel() == ReportPreSubLevel.THREE_AND_BELOW && orgMember.getLevel() >=3)
                                || (prepare.getReportPreSubLevel() == ReportPreSubLevel.TWO_AND_BELOW && orgMember.getLevel() >=2)
                        )){
                            //下级组织截止时间
                            closeTime = prepare.getSubCloseTime();
                        }
                        // Keeps the calendar day of endDate in the server's default time zone and
                        // replaces its time of day with closeTime. Example: an endDate on day 28
                        // at 00:00 with closeTime 18:00 becomes day 28 at 18:00. This is the
                        // deadline that submitReport and unAuditReport later compare with the
                        // current time.
                        Instant instant = endDate.toInstant();
                        ZoneId zoneId = ZoneId.systemDefault();
                        LocalDate localDate = instant.atZone(zoneId).toLocalDate();
                        LocalDateTime localDateTime = LocalDateTime.of(localDate, closeTime);
                        endDate = Date.from(localDateTime.atZone(zoneId).toInstant());
                        //设置汇率日期
                        ReportPreRateDateType rateDateType = prepare.getRateDateType();
                        // rateDate stays null for any rate date type other than the four handled.
                        // REPORT_START_CUR uses startDate and PERIOD_STARTDAY_CUR uses the period
                        // start. PERIOD_LASTMONTH_END takes the last day of the month before
                        // startDate, so a startDate in March gives the last day of February.
                        // PERIOD_MONTHFIRST_FIRST takes the first day of the period start's month.
                        Date rateDate = null;
                        if(ReportPreRateDateType.REPORT_START_CUR == rateDateType){
                            rateDate = startDate;
                        }else if(ReportPreRateDateType.PERIOD_LASTMONTH_END == rateDateType){
                            Date lastMonth = DateUtils.getLastMonth(startDate, 1);
                            rateDate = DateUtils.getLastDayOfMonth(lastMonth);
                        }else if(ReportPreRateDateType.PERIOD_STARTDAY_CUR == rateDateType){
                            rateDate = periodStartDate;
                        }else if(ReportPreRateDateType.PERIOD_MONTHFIRST_FIRST == rateDateType){
                            rateDate = DateUtils.getFirstDayOfMonth(periodStartDate);
                        }
                        //在进行报表生成时的期间处理优化，
                        dataInfo = new JSONObject();
                        dataInfo.put("startDate",startDate);
                        dataInfo.put("endDate",endDate);
                        dataInfo.put("rateDate",rateDate);
                        pareDateMap.put(dataInfoKey, dataInfo);
                    }
                    Date startDate = dataInfo.getDate("startDate");
                    Date endDate = dataInfo.getDate("endDate");
                    Date rateDate = dataInfo.getDate("rateDate");

                    // setReportPeriodId receives the scheme's report period ID, the same ID used
                    // above to look up the period type. setPeriodMemberId receives the concrete
                    // period member of this combination.
                    reportGenerateInfo.setSystemId(prepare.getSystemId());
                    reportGenerateInfo.setCloseDate(endDate);
                    reportGenerateInfo.setExchangeRateDate(rateDate);
                    reportGenerateInfo.setExchangeRateTableId(prepare.getExchangeRateTableId());
                    reportGenerateInfo.setReportOrgId(currReportOrgId);
                    reportGenerateInfo.setReportPeriodId(prepare.getReportPeriodId());
                    reportGenerateInfo.setPeriodMemberId(currPeriodMemId);
                    reportGenerateInfo.setParentTemplateId(parentTemplateId);
                    reportGenerateInfo.setStartDate(startDate);
                    // Registering the info in both the list and the map lets later conditions with
                    // the same key find it, instead of creating a second info for the same org,
                    // period and main template.
                    reportGenerateInfoList.add(reportGenerateInfo);
                    reportGenerateInfoMap.put(reportGenerateInfoKey, reportGenerateInfo);
                }
                //添加template到reportGenerateInfo
                List<ReportTemplate> reportTemplates = reportGenerateInfo.getTemplateList();
                // A new info has no template list yet, so one is created and attached before the
                // backup template for this condition is appended. Main and child templates are
                // added in the order their conditions are visited.
                reportTemplates = reportTemplates == null ? new ArrayList<>(5) : reportTemplates;
                reportGenerateInfo.setTemplateList(reportTemplates);
                ReportTemplate reportTemplate = backTemplateMap.get(reportUniqueCondition.getTemplateId());
                reportTemplates.add(reportTemplate);
            }
            // All infos are generated in a single call. The reports are taken from getData and
            // saved header-only through saveReportWithoutData, and their IDs become this method's
            // data.
            FpmOperateResult<List<Report>> genResult = reportService.generateReport(system, reportGenerateInfoList);

            //对生成的报表信息进行存储，报表数据暂不存储
            List<Report> allReportList = genResult.getData();
            List<Long> ids = this.reportRepo.saveReportWithoutData(allReportList);
            result.setData(ids);
            return result;
        } catch (Exception ex) {
            // Any exception inside the try, including one from generation or saving, is logged and
            // rethrown as a KDBizException carrying the original message. The locks are still
            // released by the finally block.
            logger.error(ex);
            throw new KDBizException(ex.getMessage());
        }finally {
            //执行完成后进行释放锁 领域模型：模板 锁 生成报表
            MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_template", "genReport");
        }
    }


    /**
     * 根据ID查询报表
     */
    @Override
    public FpmOperateResult<Report> loadReport(Long reportId) {
        // Only KDBizException is turned into an error result. Other runtime exceptions, such as a
        // missing template dimension in the lookups below, propagate to the caller.
        try {
            Report report = this.reportRepo.loadReport(reportId);
            FundPlanSystem system = this.dimRepo.loadSystem(report.getSystemId());
            //滚动类型的编报 且 是打开页面而未进行保存 则获取前一期的数据
            ReportPeriodType reportPeriodType = report.getReportPeriodType();
            ReportTemplate template = report.getTemplate();
            //单期非滚动编报，不需要判断期初数和期末数
            if(reportPeriodType.isRoll() && !report.getInitFlag()){
                //reportPeriodMemberList 必然只会有一个期间参数、当前期间
                List<PeriodMember> periodMemberList = report.getPeriodMemberList();
                Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
                // For rolling period types on a report whose initFlag is false, the previous
                // period's effective data is copied in. saveReport and submitReport set initFlag
                // to true, so after the first save this branch no longer runs. The first period
                // member is taken as the current period.
                PeriodMember currPeriod = periodMemberList.get(0);
                //重新查询所有期间成员获取前一个期间成员
                List<PeriodMember> periodDimMemberList = periodDim.getMemberList(PeriodMember.class);
                PeriodType periodType = reportPeriodType.getPeriodType();
                List<PeriodMember> reportPeriodMemList = new ArrayList<>();
                // Collects every member of the report's period type under the same report period,
                // from all root period members, as candidates for the previous period.
                for (PeriodMember periodMember : periodDimMemberList) {
                    reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
                }
                // The previous period is the candidate with the latest start date strictly before
                // the current one. Example: with monthly members for January, February and March
                // and March current, February is chosen. For the earliest member no candidate
                // exists and nothing is copied.
                Optional<PeriodMember> prePeriodOp = reportPeriodMemList.stream().filter(item -> item.getStartDate().compareTo(currPeriod.getStartDate()) < 0)
                        .sorted(Comparator.comparing(PeriodMember::getStartDate).reversed()).findFirst();
                if(prePeriodOp.isPresent()){
                    // Only effective data is queried, for the template's copyId and the report's
                    // first company member, with the previous period as the report period.
                    ReportDataQueryObject queryDTO = new ReportDataQueryObject();
                    queryDTO.setEffectFlag(true);
                    PeriodMember prePeriodMember = prePeriodOp.get();
                    //查询上一期的报表,查询维度为期间，若有详细期间，转到详细编报期间
                    queryDTO.setOrgTemplateId( template.getCopyId());
                    queryDTO.setReportOrgId(report.getCompanyMemberList().get(0).getId());
                    queryDTO.setReportPeriodId(prePeriodMember.getId());
                    List<Dimension> dimIdList = new ArrayList<>(1);
                    dimIdList.add(periodDim);
                    queryDTO.setDimIdList(dimIdList);
                    //期间维度Id
                    PeriodType detailPeriodType = report.getReportPeriodType().getDetailPeriodType();
                    //判断是否为详细类型的期间类型
                    boolean hasDetailPeriod = detailPeriodType != null;
                    List<List<Object>> dimValList = new ArrayList<>(1);
                    // The period dimension filter uses the current report's period member IDs, or
                    // all their child members when the period type has a detail period type. The
                    // report period ID set above is the previous period.
                    List<Object> periDimValList = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
                    //有详细期间时，取所有子期间成员
                    if(hasDetailPeriod){
                        periDimValList = periodMemberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
                    }
                    dimValList.add(periDimValList);
                    queryDTO.setDimValList(dimValList);
                    List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);
                    //结果集做统一处理，将结果的初期转为期初存储
                    List<ReportData> reportDataList = report.getReportDataList();
                    // Each result row's dimension IDs are mapped to the template's TemplateDim
                    // objects in the same order, so the row's value list stays parallel to its
                    // dimension list. findFirst().get() throws if a result dimension is absent
                    // from the template.
                    for(ReportDataQueryResult reportDataQueryResult : resultList){
                        List<Object> currDimValList = reportDataQueryResult.getDimValList();
                        //期间分量依赖于模板的定义来处理
                        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
                        List<TemplateDim> dimList = new ArrayList<>(reportDataQueryResult.getDimIdList().size());
                        for(Long dimId: reportDataQueryResult.getDimIdList()){
                            TemplateDim templateDim = allTemplateDim.stream().filter(item -> dimId.equals(item.getDimensionId())).findFirst().get();
                            dimList.add(templateDim);
                        }
                        // For FIXED templates, a carried row is skipped when a report row already
                        // has the same dimensions and values, compared with containsAll in both
                        // directions so that order is ignored. Other template types append every
                        // result row.
                        if(template.getTemplateType() == TemplateType.FIXED){
                            Optional<ReportData> first = reportDataList.stream().filter(item -> item.getDimList().containsAll(dimList) && dimList.containsAll(item.getDimList())
                                    && item.getDimValList().containsAll(currDimValList) && currDimValList.containsAll(item.getDimValList())).findFirst();
                            if(first.isPresent()){
                                continue;
                            }
                        }
                        // The carried row takes the previous period's plan, actual and lock
                        // amounts and its amount unit. It is assigned to the current period member
                        // and gets the template's main-table flag.
                        ReportData reportData = new ReportData();
                        reportData.setActAmt(reportDataQueryResult.getActAmt());
                        reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
                        reportData.setLockAmt(reportDataQueryResult.getLockAmt());
                        //设置版本+1
                        reportData.setVersion(reportDataQueryResult.getVersion().intValue() + 1);
                        reportData.setDimValList(currDimValList);
                        //当前期间成员
                        reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                        //金额单位沿用查询结果的单位
                        reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
                        //是否主表与模板保持一致
                        reportData.setMainTable(template.isMainTable());
                        //当前计划单据中的，以期间型为主的维度类型
                        reportData.setDimList(dimList);
                        //添加到结果集并回填
                        reportDataList.add(reportData);
                    }
                }
            }

            //查询是否有参照期间，如果有，则查询参照期间的数据
            PeriodMember referencePeriodMember = report.getReferencePeriodMember();
            // A reference period adds summed rows from effective main-table data. Every non-period
            // template dimension is queried over its member scope, and the period dimension over
            // the reference period alone.
            if(referencePeriodMember != null){
                ReportDataQueryObject queryDTO = new ReportDataQueryObject();
                queryDTO.setEffectFlag(true);
                queryDTO.setMainTable(true);
                List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
                List<Dimension> dimIdList = new ArrayList<>(allTemplateDim.size() - 1);
                List<List<Object>> dimValList = new ArrayList<>(allTemplateDim.size() - 1);
                for (TemplateDim templateDim : allTemplateDim){
                    if(templateDim.getDimType() != DimensionType.PERIOD){
                        // Holds the system's main dimension of this template dimension's type.
                        // dimIdList and dimValList stay parallel, with one scope list per
                        // dimension.
                        Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
                        dimIdList.add(periodDim);
                        dimValList.add(new ArrayList(templateDim.getMemberScope()));
                    }
                }
                //期间维度按参照期间查询
                dimIdList.add(system.getMainDimensionByDimType(DimensionType.PERIOD));
                List<Object> periodValList = new ArrayList<>(1);
                // The period dimension goes last with a single value, the reference period
                // member's ID, so the query covers that period across the full scope of every
                // other dimension.
                periodValList.add(referencePeriodMember.getId());
                dimValList.add(periodValList);
                queryDTO.setDimIdList(dimIdList);
                queryDTO.setDimValList(dimValList);
                List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);
                //结果集做统一处理，将结果的初期转为期初存储
                List<ReportData> reportDataList = ReportHelper.convert(resultList);
                //按查询维度的值分组做汇总处理
                List<Long> targetDimIdList = dimIdList.stream().map(Dimension::getId).collect(Collectors.toList());
                // Rows are grouped by their values on the queried dimensions: the dimensions are
                // ordered by dimension ID and their values joined with '#'. Example: a row with
                // dimension IDs 7 and 2 holding values 100 and 55 gets the key 55#100. Rows that
                // differ only in a dimension that was not queried merge into one group.
                Map<String, List<ReportData>> dimValMap = reportDataList.stream().collect(Collectors.groupingBy(item -> {
                    List<TemplateDim> dimList = item.getDimList();
                    //统一排序计算进行处理
                    List<TemplateDim> sortedDimList = dimList.stream().filter(td -> targetDimIdList.contains(td.getDimensionId()))
                            .sorted(Comparator.comparingLong(TemplateDim::getDimensionId))
                            .collect(Collectors.toList());
                    //确定维度值 使用排序值
                    List<Object> currDimValList = item.getDimValList();
                    List<String> sortedValList = new ArrayList<>(currDimValList.size());
                    for(TemplateDim templateDim : sortedDimList){
                        // indexOf relies on dimList and dimValList being parallel; the value at
                        // the dimension's position in the row is taken.
                        int index = dimList.indexOf(templateDim);
                        Object val = currDimValList.get(index);
                        if(val==null){
                            val = "";
                        }
                        sortedValList.add(val.toString());
                    }
                    return String.join("#", sortedValList);
                }));
                List<ReportData> finalAddReportDataList = new ArrayList<>(reportDataList.size());
                Collection<List<ReportData>> values = dimValMap.values();
                for(List<ReportData> currReportDataList: values){
                    // Each group yields one row. The first row is deep-copied through serialize
                    // and deserialize and given the group's summed plan, actual and lock amounts,
                    // with nulls skipped. Example: plan amounts 100, null and 50 sum to 150, and a
                    // group that is all nulls sums to zero.
                    ReportData needCopyData = currReportDataList.get(0);
                    BigDecimal reduce = currReportDataList.stream().filter(item -> item.getPlanAmt() != null)
                            .map(ReportData::getPlanAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal actAmt = currReportDataList.stream().filter(item -> item.getActAmt() != null)
                            .map(ReportData::getActAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
                    BigDecimal lockAmt = currReportDataList.stream().filter(item -> item.getLockAmt() != null)
                            .map(ReportData::getLockAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
                    //需要新建一个对象，否则后续的修改会影响到dimValMap中的数据
                    ReportData reportData = FpmSerializeUtil.deserialize(FpmSerializeUtil.serialize(needCopyData), ReportData.class);
                    // Row and column are reset to 0 on the summed copy. The copy keeps the other
                    // values of the first row in its group, including its dimension values.
                    reportData.setRow(0);
                    reportData.setCol(0);
                    reportData.setPlanAmt(reduce);
                    reportData.setLockAmt(lockAmt);
                    reportData.setActAmt(actAmt);
                    finalAddReportDataList.add(reportData);
                }
                // The summed rows are appended after the rows already in the report, including
                // rows carried over in the rolling branch; no matching against existing rows
                // happens here.
                report.getReportDataList().addAll(finalAddReportDataList);
            }
            return FpmOperateResult.success(report);
        } catch (KDBizException kdBizException) {
            return FpmOperateResult.error(kdBizException.getMessage());
        }
    }

    /**
     * 报表保存
     * @param report 报表对象
     * @return 保存后的报表
     */
    @Override
    public FpmOperateResult<Report> saveReport(Report report) {
        // Setting initFlag before saving marks the report as saved, which stops loadReport from
        // copying previous-period rows into it on later loads.
        logger.info(String.format("报表保存，%s", report.getId()));
        report.setInitFlag(true);
        return FpmOperateResult.success(this.reportRepo.saveReport(report));
    }

    /**
     * 智能取值
     * @param matchRule 业务匹配规则
     * @param report 报表对象
     * @param system 资金计划当前体系
     * @param tplDimList 维度模板集合
     * @param isSyncPlanAmt 智能取值是否同步计划金额，true-同步计划金额
     * @return
     */
    @Override
    public FpmOperateResult<Report> smartGetVal(BillMatchRule matchRule, Report report, FundPlanSystem system, List<TemplateDim> tplDimList, boolean isSyncPlanAmt) {
        // Works in four stages: narrow the subject scope, build the bill query from the match rule
        // mappings, merge the matched bills into report rows, then relink the in/out pool collect
        // records and save the report and pool records in one transaction.
        logger.info("计划编制-智能取值");
        Long reportId = report.getId();
        //只会有一个计划科目的维度
        TemplateDim subjectTplDim = tplDimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        // The findFirst().get() above throws when tplDimList has no SUBJECTS dimension. The scope
        // starts as that dimension's member IDs.
        List<Long> subjectMemberScope = subjectTplDim.getMemberScope();
        //如果是固定模板，只保留手工可填报的计划科目
        ReportTemplate template = report.getTemplate();
        // FIXED templates keep only subjects whose account setting has input type MANUAL_INPUT.
        // Example: a scope of {1, 2, 3} with manual settings for 2 and 4 becomes {2}.
        if(template.getTemplateType() == TemplateType.FIXED){
            //筛选应用的模板科目，将允许手工输入和明细的交集筛选出来
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            List<Long> inputMemIdList = accountSettings.stream().filter(item -> item.getInputType() == ReportInputType.MANUAL_INPUT)
                    .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
            subjectMemberScope = subjectMemberScope.stream().filter(item -> inputMemIdList.contains(item)).collect(Collectors.toList());
        }
        //没有需要手工填报的计划科目，执行成功并提示
        if(CollectionUtils.isEmpty(subjectMemberScope)){
            // With no subject left, nothing is queried or saved and the pool records are
            // untouched. The unchanged report is returned as success with a message.
            FpmOperateResult<Report> success = FpmOperateResult.success(report);
            success.setSuccessMessage(ResManager.loadKDString("执行成功，对应计划编制表没有需要手工填报的计划科目。", "ReportBizService_10", "tmc-fpm-business"));
            return success;
        }
        //bizPropNameAndVal、bizPropAndPropType、otherQueryPropS
        MatchRuleBizBillQParam matchRuleBizBillQParam = new MatchRuleBizBillQParam();
        // The maps and list created next are attached to the query parameter before they are
        // filled, so the entries added in the mapping loop are what queryBillBizInfoS sees.
        matchRuleBizBillQParam.setEntityType(matchRule.getEntityType());
        matchRuleBizBillQParam.setBaseCondition(matchRule.getApplyCondition());
        //存储维度 和计划动作比较的值(如编报期间的日期、科目的编号和名称) Map<bizProp, List>
        Map<String, List<Object>> bizPropNameAndVal = new HashMap<>(16);
        //存储业务字段与匹配属性类型的关系，Map<bizProp,propType>
        Map<String, MatchPropType> bizPropAndPropType = new HashMap<>(16);
        matchRuleBizBillQParam.setBizPropNameAndVal(bizPropNameAndVal);
        matchRuleBizBillQParam.setBizPropAndPropType(bizPropAndPropType);
        List<String> otherQueryPropS = new ArrayList<>(1);
        matchRuleBizBillQParam.setOtherQueryPropS(otherQueryPropS);
        // Lookup tables by dimension ID for the system dimensions and the template dimensions.
        // toMap has no merge function here, so duplicate IDs throw IllegalStateException.
        List<Dimension> dimList = system.getDimList();
        Map<Long, Dimension> dimMap = dimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        Map<Long, TemplateDim> tplDimMap = tplDimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<MatchMapping> mappings = matchRule.getMappings();
        //将没有配置业务字段的去除处理 不参与关联条件
        mappings = mappings.stream().filter(item -> StringUtils.isNoneEmpty(item.getBizProp())).collect(Collectors.toList());
        //维度 和 对应的业务字段的对应关系
        Map<Long, String> dimAndPropMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getDimId, MatchMapping::getBizProp));
        //业务字段 和 维度之间的对应关系
        Map<String, Long> propAndDimMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getBizProp, MatchMapping::getDimId));
        // amtFiled stays empty unless a mapping targets a dimension whose detail type is
        // PLAN_AMOUNT. That field is only selected, not used as a condition, and is later read
        // from each bill as the row amount. dimAndPropMap and propAndDimMap above have no merge
        // function, so two mappings sharing a dimension or a field throw.
        String amtFiled = "";
        for (MatchMapping mapping : mappings) {
            Dimension currDim = dimMap.get(mapping.getDimId());
            if(currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                //金额字段
                amtFiled = mapping.getBizProp();
                otherQueryPropS.add(amtFiled);
                continue;
            }
            // Mappings whose dimension the template does not use are ignored, apart from the plan
            // amount field handled above.
            TemplateDim templateDim = tplDimMap.get(mapping.getDimId());
            if(templateDim == null){
                continue;
            }
            String bizProp = mapping.getBizProp();
            List<Long> memberScopeTemp = templateDim.getMemberScope();
            //如果是科目维度 需要考虑固定模板 使用筛选后的科目范围查询
            if(currDim.getDimType() == DimensionType.SUBJECTS){
                // For the subject dimension, the narrowed scope from above replaces the template's
                // own scope, so a FIXED template only queries bills for manual-input subjects.
                memberScopeTemp = subjectMemberScope;
            }
            List<Long> memberScope = memberScopeTemp;
            // By default the condition values are the member IDs; the branches below replace them
            // with dates, names or numbers depending on the field type and the mapping.
            List<Object> memberObjScope = memberScope.stream().map(item -> (Object)item).collect(Collectors.toList());
            //非明细维度 作为查询条件
            if(templateDim.getDimType() != DimensionType.DETAILDIM){
                //期间维度看字段类型，其他的看映射类型
                if(currDim.getDimType() == DimensionType.PERIOD){
                    //日期类型的取期间的最小开始日期和最大结束日期 文本类型的取名称 基础资料类型的取编号
                    IDataEntityProperty property = new MatchRuleHelper().getFieldType(mapping.getBizProp(), matchRule.getEntityType());
                    //min max
                    List<PeriodMember> periodMemberList = currDim.getAllDimMemberList().stream()
                            .filter(item -> memberScope.contains(item.getId())).map(item -> (PeriodMember) item).collect(Collectors.toList());
                    // A date field gets a two-value range: the earliest start and the latest end
                    // across the scoped period members. Example: monthly members for April to June
                    // give the start of April and the end of June. An empty scope makes
                    // min().get() throw.
                    if(property instanceof DateProp){
                        Date startDate = periodMemberList.stream().map(PeriodMember::getStartDate).min(Date::compareTo).get();
                        Date endDate = periodMemberList.stream().map(PeriodMember::getEndDate).max(Date::compareTo).get();
                        memberObjScope = new ArrayList<>(2);
                        memberObjScope.add(startDate);
                        memberObjScope.add(endDate);
                    }else if(property instanceof TextProp){
                        //string
                        memberObjScope = periodMemberList.stream().map(PeriodMember::getName).collect(Collectors.toList());;
                    }else if(property instanceof BasedataProp){
                        //string
                        memberObjScope = periodMemberList.stream().map(PeriodMember::getNumber).collect(Collectors.toList());;
                    }
                }else{
                    // Other dimensions use member names for NAME mappings and member numbers for
                    // NUMBER mappings; any other match type keeps the IDs. The period branch above
                    // also keeps IDs when the field is not a date, text or base data property.
                    if(mapping.getMatchPropType() == MatchPropType.NAME){
                        //名称列表 字符串类型
                        memberObjScope = currDim.getAllDimMemberList().stream()
                                .filter(item -> memberScope.contains(item.getId())).map(DimMember::getName).collect(Collectors.toList());
                    }else if(mapping.getMatchPropType() == MatchPropType.NUMBER){
                        //编号列表
                        memberObjScope = currDim.getAllDimMemberList().stream()
                                .filter(item -> memberScope.contains(item.getId())).map(DimMember::getNumber).collect(Collectors.toList());
                    }
                }
                // The field becomes a query condition with its values and the mapping's match
                // type; for a period field the match type recorded is still the mapping's.
                bizPropNameAndVal.put(bizProp, memberObjScope);
                bizPropAndPropType.put(bizProp, mapping.getMatchPropType());
            }else{
                // Detail dimensions are not filtered on. Their fields are only selected so that
                // their values can be placed on the rows.
                otherQueryPropS.add(bizProp);
            }
        }
        //使用筛选的条件进行业务单据的查询
        logger.info("计划编制-智能取值-查询业务单据信息");
        IMatchRuleBizBillQueryService matchRuleBizBillQueryService = new MatchRuleBizBillQueryService();
        // Bills come back with their matched field values. bizBillAndRDMap is then filled by
        // bizBillInReport with each bill ID and the row it fed, and it stays empty when no bill
        // matches.
        List<BillBizInfo> billBizInfoS = matchRuleBizBillQueryService.queryBillBizInfoS(matchRuleBizBillQParam);
        //业务单据 和 计划行的对应关系 key：单据ID，value：计划行集合
        Map<Long, List<ReportData>> bizBillAndRDMap = new HashMap<>();
        if(!CollectionUtils.isEmpty(billBizInfoS)){
            // getBaseDataProvider gathers all base-data names per entity from the bills and passes
            // them to BaseDataByNameProvider, which bizBillInReport then uses to resolve names to
            // IDs.
            logger.info("计划编制-智能取值-业务单据数量：{}", billBizInfoS.size());
            //基础资料需要用名称查询 先根据业务字段跟维度的关系构建基础资料提供者
            BaseDataByNameProvider baseDataByNameProvider = getBaseDataProvider(billBizInfoS, dimMap, propAndDimMap);
            //单据数据进行遍历 找到对应行或者追加新行
            bizBillInReport(baseDataByNameProvider, report, mappings, dimList, tplDimList, dimAndPropMap, bizBillAndRDMap, template, dimMap, billBizInfoS, amtFiled, isSyncPlanAmt);
        }
        //业务单据进出池信息汇总表 报表ID 对应 进出池汇总表的单据状态和申请状态
        Set<InoutCollect> needUpdateColl = new HashSet<>(16);
        //需要重新清理关联引用关系的进出池汇总表
        Set<Long> reportIdSet = new HashSet<>(1);
        reportIdSet.add(reportId);
        // Pool records already linked to this report are loaded so that the report's old links can
        // be dropped; a bill that no longer matches thus loses its link to this report.
        List<InoutCollect> needCleanColl = this.inoutCollectRep.loadByReportId(reportIdSet);
        Map<Long, InoutCollect> needCleanMap = needCleanColl.stream().collect(Collectors.toMap(InoutCollect::getId, Function.identity()));
        if(!CollectionUtils.isEmpty(needCleanColl)){
            //清理需要计算的数据项，过滤掉原来的报表信息，如果报表数据不只一条，需要保留其他还存在的数据
            for(InoutCollect inoutCollect : needCleanColl){
                // Relations that point at other reports are kept. If none remain, the record's
                // apply status becomes NOT_APPLY. Example: a record linked to reports 11 and 12,
                // cleaned for report 11, keeps only 12 and its status is left unchanged.
                List<InoutCollect.InoutReportRelation> resultList = inoutCollect.getInoutReportRelationList().stream()
                        .filter(item -> !item.getPlanReportId().equals(reportId)).collect(Collectors.toList());
                inoutCollect.setInoutReportRelationList(resultList);
                if(CollectionUtils.isEmpty(resultList)){
                    //如果是空，直接改为不涉及
                    inoutCollect.setApplyStatus(ApplyStatus.NOT_APPLY);
                }

                needUpdateColl.add(inoutCollect);
            }
        }
        // inoutCollectRep.load receives bill IDs, and each record's getId is then used to read
        // bizBillAndRDMap, so pool records are matched to bills by sharing the same ID.
        if(!CollectionUtils.isEmpty(bizBillAndRDMap.keySet())){
            List<InoutCollect> inoutCollectList = this.inoutCollectRep.load(new ArrayList<>(bizBillAndRDMap.keySet()));
            Long systemId = report.getSystemId();
            Long reportPeriodId = report.getReportPeriodType().getReportPeriodId();
            for(InoutCollect currInOutData: inoutCollectList){
                long id = currInOutData.getId();
                //优先使用已清理过关联关系的对象
                InoutCollect inOutData = needCleanMap.getOrDefault(id, currInOutData);
                // The cleaned instance is used when one exists so that the relation removal above
                // is kept; a freshly loaded record would still carry this report's old links.
                needUpdateColl.add(inOutData);
                List<ReportData> reportDataList = bizBillAndRDMap.get(id);
                // Org and period come from the first row this bill fed, read through the row's
                // dimension values by dimension type.
                Object orgId = reportDataList.get(0).getDimValByDimType(DimensionType.ORG, null);
                Object periodId = reportDataList.get(0).getDimValByDimType(DimensionType.PERIOD, null);
                //状态变为申报中
                inOutData.setApplyStatus(ApplyStatus.APPLYING);
                List<InoutCollect.InoutReportRelation> inoutReportRelationList = inOutData.getInoutReportRelationList();
                // An existing relation for the same system, report period type, period and org is
                // replaced, so repeated runs do not stack links. Example: a record already tied to
                // org 5 and period 7 of this system loses that relation and gets a fresh one
                // pointing at this report.
                List<InoutCollect.InoutReportRelation> collect = inoutReportRelationList.stream().filter(item ->
                    item.getBodySysId().equals(systemId)
                            && item.getReportTypeId().equals(reportPeriodId)
                            && item.getReportPeriodId().equals(periodId)
                            && item.getReportOrgId().equals(orgId)
                ).collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(collect)){
                    //移除已关联的单据数据
                    inoutReportRelationList.removeAll(collect);
                }
                // The new relation takes the record's current plan date and amount as its
                // reference values and names this report and its batch.
                InoutCollect.InoutReportRelation relationInfo = new InoutCollect.InoutReportRelation();
                relationInfo.setBodySysId(systemId);
                relationInfo.setBatchNo(inOutData.getBatchNo());
                relationInfo.setPlanReport(report.getName());
                relationInfo.setPlanReportId(reportId);
                relationInfo.setReportTypeId(report.getReportPeriodType().getReportPeriodId());
                relationInfo.setReportOrgId((Long)orgId);
                relationInfo.setReportPeriodId((Long)periodId);
                relationInfo.setReferPlanDate(inOutData.getCurrentPlanDate());
                relationInfo.setReferPlanAmount(inOutData.getCurrentPlanAmount());
                inoutReportRelationList.add(relationInfo);
            }
        }
        //报表保存 + 进出池汇总信息保存
        try (TXHandle h = TX.required()) {
            try {
                // The report and pool records commit or roll back together. On failure the
                // transaction is marked for rollback and an error result is returned instead of an
                // exception. saveReport's return value replaces the local report, and that is what
                // the success result carries.
                report = this.reportRepo.saveReport(report);
                if(!CollectionUtils.isEmpty(needUpdateColl)){
                    inoutCollectRep.save(new ArrayList<>(needUpdateColl));
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("智能取值异常异常", e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
        return FpmOperateResult.success(report);
    }

    /**
     * 单据数据进行遍历 找到对应行或者追加新行
     * @param baseDataByNameProvider 基础资料提供者
     * @param report 报表
     * @param mappings 维度与基础属性的映射关系
     * @param dimList 所有的维度
     * @param tplDimList 模板维度列表
     * @param dimAndPropMap 维度与业务字段对应的关系
     * @param bizBillAndRDMap 单据和数据行的对应关系
     * @param template 模板模型
     * @param dimMap 维度map对象
     * @param billBizInfoS 获取到的单据数据集合
     * @param amtFiled 金额业务字段ID
     * @param isSyncPlanAmt 是否同步计划金额
     */
    private void bizBillInReport(BaseDataByNameProvider baseDataByNameProvider, Report report,
                                 List<MatchMapping> mappings, List<Dimension> dimList, List<TemplateDim> tplDimList, Map<Long, String> dimAndPropMap,
                                 Map<Long, List<ReportData>> bizBillAndRDMap, ReportTemplate template, Map<Long, Dimension> dimMap,
                                 List<BillBizInfo> billBizInfoS, String amtFiled, boolean isSyncPlanAmt) {
        //智能取值设置方式
        TemplateSmartGetValSetType smartGetValSetType = template.getSmartGetValSetType();
        //声明最大行行号map 业务数据追加时进行递增 key：页维度成员ID#页维度成员ID
        Map<String, Integer> maxRowMap = new HashMap<>();
        //页维度Id
        List<Long> pageDimList = new ArrayList<>(3);
        // DETAIL templates number new rows per page. maxRowMap gets one counter per page-dimension
        // value combination, starting at 0, keyed by member IDs joined with '#' in pageDimList
        // order. Example: page dimensions with members 11 and 42 give the key 11#42.
        if(template.getTemplateType() == TemplateType.DETAIL){
            Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();
            pageDimList = pageDimAndValGroup.getLeft();
            List<List<Long>> right = pageDimAndValGroup.getRight();
            for (List<Long> pageDimIdList : right) {
                List<Object> collect = pageDimIdList.stream().map(item -> (Object)item).collect(Collectors.toList());
                //每个页维度组合的初始最大行号为0
                int currMaxRow =  0;
                String pageDimIdStr = String.join("#", pageDimIdList.stream().map(item -> item.toString()).collect(Collectors.toList()));
                maxRowMap.put(pageDimIdStr, currMaxRow);
            }
        }
        // Keyed by dimension ID. Each non-detail template dimension needs a mapping here, because
        // its match type is read below without a null check.
        Map<Long, MatchMapping> dimMappingMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getDimId, Function.identity()));
        //获取交易对手类型的维度
        Optional<Dimension> opTypeOptional = dimList.stream().filter(item -> DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType()).findFirst();
        // The counterparty type dimension, if the system has one, and its mapped field. Each
        // bill's value in that field chooses the entity used to resolve counterparty names.
        Dimension opTypeDim = opTypeOptional.orElse(null);
        String opTypeProp = opTypeDim == null ? null : dimAndPropMap.get(opTypeDim.getId());
        //已处理的计划行信息集合
        Set<ReportData> reportDataSet = new HashSet<>(billBizInfoS.size());
        //单据数据进行遍历 找到对应行或者追加新行
        for (BillBizInfo billBizInfo : billBizInfoS) {
            //该单据的业务字段信息
            List<BizProps> bizProps = billBizInfo.getBizProps();
            //Map<业务字段, 业务字段的值>
            Map<String, Object> bizValMap = bizProps.stream().collect(HashMap::new
                    , (m, v) -> m.put(v.getBizProp(), v.getValue()), HashMap::putAll);
            //交易对手类型
            Object opTypeVal = opTypeProp != null ? bizValMap.get(opTypeProp) :null;
            //存储行/列维度值
            List<Object> targetDimValList = new ArrayList<>(tplDimList.size());
            // Set when a non-detail dimension finds no member for the bill. The bill is then
            // skipped entirely, so a bill outside the template's member scope never reaches the
            // report.
            boolean breakFlag = false;
            // Builds targetDimValList in tplDimList order and skips dimensions whose detail type
            // is PLAN_AMOUNT, so it lines up with finalTplDimList and dimIdList, which are built
            // after this loop.
            for (TemplateDim templateDim : tplDimList) {
                //根据模板维度的配置，从单据中取出对应维度的值
                String bizProp = dimAndPropMap.get(templateDim.getDimensionId());
                Object bizVal = bizValMap.get(bizProp);
                Dimension currDim = dimMap.get(templateDim.getDimensionId());
                //非明细维度 在维度成员范围内按名称、编码或日期匹配成员并转换成ID
                if(templateDim.getDimType() != DimensionType.DETAILDIM){
                    MatchMapping matchMapping = dimMappingMap.get(templateDim.getDimensionId());
                    //需要通过名称或者编码进行筛选
                    MatchPropType matchPropType = matchMapping.getMatchPropType();
                    List<DimMember> allDimMemberList = currDim.getAllDimMemberList();
                    List<Long> currMemberScope = templateDim.getMemberScope();
                    //使用bizProp名称 编码 过滤出符合条件的期间信息 需要识别出来是日期 还是String类型的数据
                    Optional<DimMember> first;
                    // Period members match a string value by name or number. Any other value is
                    // converted with toString and parsed with the pattern yyyy-MM-dd, and it
                    // matches when the date lies within the member's start and end, inclusive. A
                    // null value matches nothing.
                    if(templateDim.getDimType() == DimensionType.PERIOD ){
                        first = allDimMemberList.stream().filter(item -> {
                            if (!currMemberScope.contains(item.getId())) {
                                return false;
                            } else {
                                //如果时间维度能找到时间字段 则看起始时间和结束时间之间是否包含该值
                                PeriodMember periodMember = (PeriodMember)item;
                                if (bizVal == null) {
                                    return false;
                                } else {
                                    if (bizVal instanceof String) {
                                        return periodMember.getName().equals(bizVal.toString()) ||
                                                periodMember.getNumber().equals(bizVal.toString());
                                    } else {
                                        Date date = DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
                                        return periodMember.getStartDate().compareTo(date) <= 0
                                                && periodMember.getEndDate().compareTo(date) >= 0;
                                    }
                                }
                            }
                        }).findFirst();
                    }else{
                        //按编码或名称匹配维度成员
                        first = allDimMemberList.stream().filter(item -> {
                            // Other dimensions match only members inside the template scope,
                            // comparing the bill value with the member number or name according to
                            // the mapping's match type. equals is used, so a value of another type
                            // does not match.
                            if(currMemberScope.contains(item.getId())){
                                if(matchPropType == MatchPropType.NUMBER){
                                    return item.getNumber().equals(bizVal);
                                }else{
                                    return item.getName().equals(bizVal);
                                }
                            }
                            return false;
                        }).findFirst();
                    }
                    // The first matching member's ID is stored, so members with equal names inside
                    // the scope resolve to whichever comes first in the member list.
                    if(first.isPresent()){
                        DimMember dimMember = first.get();
                        targetDimValList.add(dimMember.getId());
                    }else{
                        breakFlag = true;
                        break;
                    }
                }else{
                    //明细维度 根据当前的明细维度的成员类型进行赋值使用
                    MemberType memberType = currDim.getMemberType();
                    // PLAN_AMOUNT is left out of the value list; the amount is handled separately
                    // through amtFiled.
                    if(currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                        //计划金额不用在维度信息中注入
                        continue;
                    }
                    //基础资料 业务单据上是基础资料名称 从提供器中进行查询基础资料
                    Object finalBizVal = bizVal;
                    // Detail values are normalised by member type. Dates are parsed as yyyy-MM-dd,
                    // amounts become BigDecimal with zero when missing, and text becomes a string
                    // that is empty when missing. Other member types keep the raw value.
                    if(memberType == MemberType.DATE){
                        //日期
                        if(bizVal != null){
                            finalBizVal = DateUtils.stringToDate(bizVal.toString(),"yyyy-MM-dd");
                        }
                    }else if(memberType == MemberType.AMOUNT){
                        //数值
                        finalBizVal = bizVal != null ? new BigDecimal(bizVal.toString()) : BigDecimal.ZERO;
                    }else if(memberType == MemberType.TEXT){
                        //文本
                        finalBizVal = bizVal != null ? bizVal.toString() : "";
                    }else if(memberType == MemberType.BASE_DATA){
                        DetailDimType detailDimType = currDim.getDetailDimType();
                        DynamicObject baseData;
                        // Counterparty names are resolved in the entity named by the bill's
                        // counterparty type value, and resolve to null without that value. Other
                        // base data uses the entity from the detail type's ext value. An
                        // unresolved name is stored as 0L, not null.
                        if(detailDimType == DetailDimType.COUNTERPARTY_NAME){
                            //交易对手名称需要根据交易对手类型字段的值进行查询
                            baseData = opTypeVal != null ? baseDataByNameProvider.getBaseData(opTypeVal.toString(), bizVal) : null;
                        }else{
                            //基础资料
                            baseData = baseDataByNameProvider.getBaseData(detailDimType.getExtVal().toString(), bizVal);
                        }
                        if(baseData != null){
                            finalBizVal = baseData.getLong("id");
                        }else{
                            finalBizVal = 0L;
                        }
                    }
                    targetDimValList.add(finalBizVal);
                }
            }
            if(breakFlag){
                //有非明细维度未匹配到成员的单据跳过
                continue;
            }
            //声明计划行数据对象，用来接收符合条件的行对象和追加计划行数据对象
            Object amtObj = bizValMap.get(amtFiled);
            // A missing amount counts as zero; a non-numeric value makes new BigDecimal throw.
            BigDecimal amt = amtObj != null ? new BigDecimal(amtObj.toString()) : BigDecimal.ZERO;
            ReportData reportData = null;
            //排除计划金额维度 模板的维度值统一从 targetDimValList 进行拿取
            List<TemplateDim> finalTplDimList = tplDimList.stream().filter(item -> DetailDimType.PLAN_AMOUNT != item.getDetailDimType()).collect(Collectors.toList());
            // dimIdList mirrors finalTplDimList. It is used both to find existing rows and to
            // locate page dimension values in targetDimValList.
            List<Long> dimIdList = finalTplDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
            if(template.getTemplateType() == TemplateType.FIXED){
                // FIXED templates reuse an existing row only when exactly one row matches the
                // dimensions and values; zero or several matches lead to a new row being added.
                List<ReportData> dbDataList = report.getReportDataByDimInfo(dimIdList, targetDimValList);
                //唯一匹配时使用已有行
                if(dbDataList.size() == 1){
                    reportData = dbDataList.get(0);
                }
            }else{
                // DETAIL templates reuse the row whose source IDs already include this bill and
                // overwrite its dimensions and values with the freshly matched ones, so a rerun
                // updates the bill's row rather than adding another.
                Optional<ReportData> first = report.getReportDataList().stream().filter(item -> item.getSourceIdList() != null && item.getSourceIdList().contains(billBizInfo.getBillId())).findFirst();
                if(first.isPresent()){
                    reportData = first.get();
                    reportData.setDimList(finalTplDimList);
                    reportData.setDimValList(targetDimValList);
                }
            }
            if(reportData == null){
                reportData = new ReportData();
                if(template.getTemplateType() == TemplateType.DETAIL){
                    //获取页维度的key，需要与maxRowMap的构建相对应
                    List<String> dimMemIdStrList = new ArrayList<>(pageDimList.size());
                    for(Long pageDimId: pageDimList){
                        // Page values are read at each page dimension's index in dimIdList, which
                        // gives the same '#' key format used to seed maxRowMap.
                        dimMemIdStrList.add(targetDimValList.get(dimIdList.indexOf(pageDimId)).toString());
                    }
                    //当前页的最大行号
                    Integer currMaxRow =  maxRowMap.get(String.join("#", dimMemIdStrList));
                    // A new row takes the next number for its page, so the first new row on a page
                    // is row 1. Once the counter reaches the template's maximum line count,
                    // further new rows for that page are dropped.
                    if(currMaxRow >= template.getMaxLineCount()){
                        //超出模板最大行数的数据丢弃
                        continue;
                    }
                    //设置新行的行号
                    reportData.setRow(++currMaxRow);
                    //行数量自增
                    maxRowMap.put(String.join("#", dimMemIdStrList), currMaxRow);
                }
                // New rows belong to this report and its first period member, and take the
                // template's main-table flag and amount unit.
                reportData.setReportId(report.getId());
                reportData.setDimList(finalTplDimList);
                reportData.setDimValList(targetDimValList);
                //当前期间成员
                reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());

                reportData.setMainTable(template.isMainTable());
                reportData.setAmountUnit(template.getAmountUnit());
                //存储一份报表数据
                report.getReportDataList().add(reportData);
            }

            //记录计划行的来源单据
            List<Long> sourceIdList = reportData.getSourceIdList();
            sourceIdList = sourceIdList == null?new ArrayList<>(16) : sourceIdList;
            // The bill ID is appended to the row's sources, so a row fed by several bills lists
            // all of them. The DETAIL lookup above relies on these IDs.
            sourceIdList.add(billBizInfo.getBillId());
            reportData.setSourceIdList(sourceIdList);
            //多条单据对应一个计划行时金额累加，用已处理集合判断
            // AmountUnitEnum.valueOf needs a constant with the same name as the template's
            // AmountUnit, or it throws IllegalArgumentException. Each bill amount is treated as
            // being in ONE and converted to the template unit before it is added to the row.
            BigDecimal unitAmt = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, template.getAmountUnit().name()), amt);
            // The first bill to reach a row in this call sets its amounts, and later bills
            // reaching the same row add to them. Example: bills of 100 and 250 landing on one row
            // give a reference amount of 350 when the template unit is ONE. Amounts left by
            // earlier runs are overwritten by the first bill, not added to.
            BigDecimal finalPlanAmt = unitAmt;
            BigDecimal finalReferenceAmt = unitAmt;
            if(reportDataSet.contains(reportData)){
                finalPlanAmt = reportData.getPlanAmt() != null ? reportData.getPlanAmt().add(unitAmt) : unitAmt;
                finalReferenceAmt = reportData.getPlanReferenceAmt() != null ? reportData.getPlanReferenceAmt().add(unitAmt) : unitAmt;
            }else{
                reportDataSet.add(reportData);
            }
            // Each bill records the row it fed; smartGetVal later uses that row to pick the org
            // and period for the pool relation.
            bizBillAndRDMap.computeIfAbsent(billBizInfo.getBillId(), billId -> new ArrayList<>()).add(reportData);
            //计划参照金额 永远都会有
            // The reference amount is always written; the plan amount only under FILLPLANAMT or
            // when isSyncPlanAmt is true.
            reportData.setPlanReferenceAmt(finalReferenceAmt);
            // When neither condition holds, existing plan amounts stay untouched and only the
            // reference amount reflects the bills.
            if(smartGetValSetType == TemplateSmartGetValSetType.FILLPLANAMT || isSyncPlanAmt){
                //按模板的金额单位折算计划金额
                reportData.setPlanAmt(finalPlanAmt);
            }
        }
        //如果是固定的模板，没有有数据的行 都设置为0
        if(template.getTemplateType() == TemplateType.FIXED){
            // In FIXED templates, rows that no bill reached in this call get a zero reference
            // amount, and a zero plan amount under the same condition as above, so values from
            // earlier runs are cleared.
            report.getReportDataList().stream().forEach(item -> {
                if(!reportDataSet.contains(item)){
                    item.setPlanReferenceAmt(BigDecimal.ZERO);
                    if(smartGetValSetType == TemplateSmartGetValSetType.FILLPLANAMT || isSyncPlanAmt){
                        item.setPlanAmt(BigDecimal.ZERO);
                    }
                }
            });
        }
        //如果是详细模板，只保留本次单据处理的行和没有来源单据的行
        if(template.getTemplateType() == TemplateType.DETAIL){
            // In DETAIL templates, rows fed earlier by bills that did not match this time are
            // dropped, while rows without any source bill are kept.
            List<ReportData> finalList = report.getReportDataList().stream()
                    .filter(item -> reportDataSet.contains(item) || CollectionUtils.isEmpty(item.getSourceIdList())).collect(Collectors.toList());
            report.setReportDataList(finalList);
        }
    }


    /**
     * 获取基础资料提供对象
     * @param billBizInfoS 业务单据数据集合
     * @param dimMap 对应参与计划的维度集合
     * @param propAndDimMap 业务字段和维度的对应关系
     * @return
     */
    private BaseDataByNameProvider getBaseDataProvider(List<BillBizInfo> billBizInfoS, Map<Long, Dimension> dimMap, Map<String, Long> propAndDimMap) {
        // Collects, across all bills, the names held in base-data fields that map to detail
        // dimensions, grouped by entity key, and hands the map to BaseDataByNameProvider.
        List<List<BizProps>> bizPropsList = billBizInfoS.stream().map(BillBizInfo::getBizProps).collect(Collectors.toList());
        //定义Map<实体, 名称list> 用于基础资料信息的构建
        Map<String, List<String>> entityAndNameListMap = new HashMap<>();
        for (List<BizProps> bizProps : bizPropsList) {
            //过滤维度明细 并且 基础资料类型
            List<BizProps> needHandleList = bizProps.stream().filter(item -> {
                // Fields with no mapped dimension, or with a non-detail dimension, are ignored;
                // only single and multiple base-data member types pass.
                Dimension currDim = dimMap.get(propAndDimMap.get(item.getBizProp()));
                if(currDim == null){
                    return false;
                }
                if(currDim.getDimType() != DimensionType.DETAILDIM){
                    return false;
                }
                return MemberType.BASE_DATA == currDim.getMemberType() || MemberType.MUTI_BASE_DATA == currDim.getMemberType();
            }).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(needHandleList)){
                //过滤出交易对手类型的数据
                Optional<BizProps> first = needHandleList.stream().filter(item -> {
                    // The counterparty type field, if the bill has one, decides the entity key for
                    // that bill's counterparty names.
                    Dimension currDim = dimMap.get(propAndDimMap.get(item.getBizProp()));
                    return currDim.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE;
                }).findFirst();
                BizProps opTypeInfo = null;
                if(first.isPresent()){
                    opTypeInfo = first.get();
                }
                //构造需要查询的名称存储到集合中 跳过多选基础资料和空值
                for(BizProps props : needHandleList){
                    Dimension currDim = dimMap.get(propAndDimMap.get(props.getBizProp()));
                    // Multi-select base data and null values are skipped, so they are never sent
                    // to the provider; bizBillInReport only resolves single base data.
                    if(MemberType.MUTI_BASE_DATA == currDim.getMemberType() || props.getValue() == null){
                        continue;
                    }
                    DetailDimType detailDimType = currDim.getDetailDimType();
                    if(detailDimType == DetailDimType.COUNTERPARTY_NAME){
                        //交易对手名称按交易对手类型的值作为实体分组
                        if(opTypeInfo != null && opTypeInfo.getValue() != null){
                            // Counterparty names are grouped under the bill's counterparty type
                            // value and are not collected when that value is missing. Example:
                            // type value X with names A and B from two bills gives X mapped to [A,
                            // B]. Lists are not deduplicated.
                            entityAndNameListMap.computeIfAbsent(opTypeInfo.getValue().toString(), key -> new ArrayList<>(16)).add(props.getValue().toString());
                        }
                    }else{
                        //普通基础资料按明细维度类型对应的实体分组
                        entityAndNameListMap.computeIfAbsent(detailDimType.getExtVal().toString(), key -> new ArrayList<>(16)).add(props.getValue().toString());
                    }
                }
            }
        }
        BaseDataByNameProvider baseDataByNameProvider = new BaseDataByNameProvider(entityAndNameListMap);
        return baseDataByNameProvider;
    }

    @Override
    public FpmOperateResult auditReport(Report report, ReportOpType opType) {
        // Process status is set to AUDIT on the passed report before validation, so the object
        // carries that status even when a check fails and nothing is saved.
        logger.info(String.format("报表审核，%s", report.getId()));
        report.setProcessStatus(ReportProcessStatus.AUDIT);
        ReportTemplate template = report.getTemplate();
        FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
        // 校验报表表头和表体
        FpmOperateResult result = reportService.checkReport(report, fundPlanSystem, "audit");
        // checkReport runs with the operation key audit. A failed check is returned as is, before
        // any transaction starts.
        if (!result.isSuccess()) {
            return result;
        }
        try (TXHandle h = TX.required()) {
            try {
                List<Report> needUpdateList = new ArrayList<>(5);
                List<InoutCollect> inoutCollectList = null;
                // The audited report is always updated; the branch below adds either the parent
                // main report or the child reports.
                needUpdateList.add(report);
                //子表逻辑：
                if (!template.isMainTable()) {
                    //子表审核，读取主表 通过后对对应的主表报表进行对应计划单元的叠加
                    Report parentReport = reportRepo.queryParentReport(report.getCompanyMemberList().get(0).getId(),
                            report.getPeriodMemberList().get(0).getId(), report.getParentTemplateId());
                    // A child report is locked under fpm_report/lockSubReport by its own ID, and a
                    // failure means the main report is being edited, so the audit stops. The
                    // finally block releases the lock as soon as the check ends, so it is not held
                    // while summing.
                    List<String> reportIdS = new ArrayList<>(1);
                    List<String> requestSuccessIds = new ArrayList<>(1);
                    List<String> requestFailIds = new ArrayList<>(1);
                    reportIdS.add(report.getId().toString());
                    //申请锁 领域模型：主表报表 操作：锁定子表报表
                    try {
                        Map<String, Boolean> request = MutexServiceHelper.batchRequest(reportIdS, "fpm_report", "lockSubReport");
                        for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                            String key = entry.getKey();
                            if (entry.getValue()) {
                                requestSuccessIds.add(key);
                            } else {
                                requestFailIds.add(key);
                            }
                        }
                        if (requestFailIds.size() > 0) {
                            return FpmOperateResult.error(ResManager.loadKDString("【%s】所对应的%s主表正在编辑中，退出主表编辑方可审核本报表！", "ReportBizService_11", "tmc-fpm-business", report.getName(), parentReport.getName()));
                        }
                    }finally {
                        //执行完成后释放子表报表锁
                        MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockSubReport");
                    }

                    // Adds this child report's data into the parent main report; the parent is
                    // then updated together with the child.
                    FpmOperateResult fpmOperateResult = reportService.sumSubData(parentReport, report);
                    if (!fpmOperateResult.isSuccess()) {
                        return fpmOperateResult;
                    }
                    needUpdateList.add(parentReport);
                } else {
                    // A main report can be audited only after every child report has process
                    // status AUDIT.
                    List<Report> subReports = reportRepo.querySubReport(report.getId());
                    //需要校验所有的子表报表均审核成功，
                    List<Report> unAuditSubReportList = subReports.stream().filter(item -> item.getProcessStatus() != ReportProcessStatus.AUDIT).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(unAuditSubReportList)) {
                        List<String> subNameList = unAuditSubReportList.stream().map(Report::getName).collect(Collectors.toList());
                        return FpmOperateResult.error(ResManager.loadKDString("【%s】所对应的%s子表尚未审核，请确认所有子表均已审核后，方可提交本报表！"
                                , "ReportBizService_6", "tmc-fpm-business", report.getName(), String.join(",", subNameList)));
                    }
                    // On success, the main report and each child become ENABLE, their rows become
                    // effective, and each row's current plan amount is kept as its original plan
                    // amount.
                    report.setReportStatus(ReportStatus.ENABLE);
                    report.getReportDataList().stream().forEach(item ->
                    {
                        item.setEffectFlag(true);
                        //设置计划原始值
                        item.setOriginalPlanAmt(item.getPlanAmt());
                    });
                    for (Report subReport : subReports) {
                        //修改子报表的状态
                        subReport.setReportStatus(ReportStatus.ENABLE);
                        //修改子报表的报表数据的状态
                        subReport.getReportDataList().stream().forEach(item ->
                        {
                            item.setEffectFlag(true);
                            //设置计划原始值
                            item.setOriginalPlanAmt(item.getPlanAmt());
                        });
                    }
                    needUpdateList.addAll(subReports);
                    Set<Long> reportIdS = needUpdateList.stream().map(Report::getId).collect(Collectors.toSet());
                    // Pool records linked to the main report or to any of its children become
                    // APPLIED and AUDITED.
                    inoutCollectList = inoutCollectRep.loadByReportId(reportIdS);
                    //修改进出池单据中的申报状态为已申报 单据为已审核
                    inoutCollectList.stream().forEach(item -> {
                        item.setApplyStatus(ApplyStatus.APPLIED);
                        item.setBillStatus(BillStatus.AUDITED);
                    });
                }
                //修改, 数据重新刷入
                reportRepo.updateReport(needUpdateList);
                // reportRepo.audit is called only when opType's number equals SERVICE's; otherwise
                // only the updated report data is written.
                if (ReportOpType.SERVICE.getNumber().equals(opType.getNumber())) {
                    //修改状态
                    reportRepo.audit(report.getId());
                }
                if (!CollectionUtils.isEmpty(inoutCollectList)) {
                    this.inoutCollectRep.save(inoutCollectList);
                }
            } catch (Exception e) {
                // Any failure rolls back the report and pool updates together and returns an error
                // result.
                h.markRollback();
                logger.error("报表审核异常", e);
                return FpmOperateResult.error(e.getMessage());
            }
        }

        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult unAuditReport(Report report, ReportOpType opType) {
        logger.info(String.format("报表反审核，%s", FpmSerializeUtil.serialize(report)));
        // Status goes back to SAVE before validation, with the same check-then-transaction shape
        // as auditReport.
        report.setProcessStatus(ReportProcessStatus.SAVE);
        FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
        // 校验报表表头和表体
        FpmOperateResult result = reportService.checkReport(report, fundPlanSystem, "unaudit");
        if (!result.isSuccess()) {
            return result;
        }
        try (TXHandle h = TX.required()) {
            try {
                ReportTemplate template = report.getTemplate();
                List<InoutCollect> inoutCollectList = null;
                // Unaudit is refused once the report's close date, set at generation, lies in the
                // past.
                Date closeDate = report.getCloseDate();
                //如果当前时间已超过资金计划单据的申报截止时间，不支持反审核操作
                if(closeDate.compareTo(new Date()) < 0){
                    return FpmOperateResult.error(ResManager.loadKDString("当前时间已超过资金计划单据的申报截止时间，非”可申报“状态下资金计划记录暂不支持反审核操作，请确认后再操作！", "ReportBizService_8", "tmc-fpm-business"));
                }

                List<Report> needUpdateList = new ArrayList<>(5);
                //置为无效状态
                report.setReportStatus(ReportStatus.DISABLE);
                // The report and all its rows are made ineffective before the main and child
                // branches.
                report.getReportDataList().stream().forEach(item -> item.setEffectFlag(false));
                needUpdateList.add(report);
                //子表逻辑：
                if (!template.isMainTable()) {
                    //子表反审核，读取主表 通过后对对应的主表报表进行对应计划单元的扣减
                    Report parentReport = reportRepo.queryParentReport(report.getCompanyMemberList().get(0).getId(),
                            report.getPeriodMemberList().get(0).getId(), report.getParentTemplateId());
                    // The same lock check as in auditReport. After it, a child cannot be unaudited
                    // while its main report is SUBMIT or ENABLE.
                    List<String> reportIdS = new ArrayList<>(1);
                    List<String> requestSuccessIds = new ArrayList<>(1);
                    List<String> requestFailIds = new ArrayList<>(1);
                    reportIdS.add(report.getId().toString());
                    //申请锁 领域模型：主表报表 操作：锁定子表报表
                    try {
                        Map<String, Boolean> request = MutexServiceHelper.batchRequest(reportIdS, "fpm_report", "lockSubReport");
                        for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                            String key = entry.getKey();
                            if (entry.getValue()) {
                                requestSuccessIds.add(key);
                            } else {
                                requestFailIds.add(key);
                            }
                        }
                        if (requestFailIds.size() > 0) {
                            return FpmOperateResult.error(ResManager.loadKDString("【%s】所对应的%s主表正在编辑中，退出主表编辑方可反审核本报表！", "ReportBizService_11", "tmc-fpm-business", report.getName(), parentReport.getName()));
                        }
                    }finally {
                        //执行完成后释放子表报表锁
                        MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_report", "lockSubReport");
                    }
                    //所关联的主表为已提交状态时，子表不可反审核
                    if(parentReport.getProcessStatus() == ReportProcessStatus.SUBMIT){
                        return FpmOperateResult.error(ResManager.loadKDString("【%s】所关联的主表【%s】已提交，请先撤销对应的主表后，再做反审核处理", "ReportBizService_12", "tmc-fpm-business", report.getName(), parentReport.getName()));
                    }
                    //所关联的主表在计划状态为生效状态下，子表不可反审核
                    if(parentReport.getReportStatus() == ReportStatus.ENABLE){
                        return FpmOperateResult.error(ResManager.loadKDString("【%s】所关联的主表【%s】计划状态为“已生效”，请先反审核对应的主表后，再做反审核处理", "ReportBizService_3", "tmc-fpm-business", report.getName(), parentReport.getName()));
                    }

                    // Subtracts the child's data from the parent main report, the reverse of
                    // sumSubData in auditReport.
                    FpmOperateResult fpmOperateResult = reportService.subSubData(parentReport, report);
                    if (!fpmOperateResult.isSuccess()) {
                        return fpmOperateResult;
                    }
                    needUpdateList.add(parentReport);
                } else {
                    List<Report> subReports = reportRepo.querySubReport(report.getId());
                    // Unauditing a main report disables every child and its rows, whatever the
                    // children's process status.
                    for (Report subReport : subReports) {
                        //修改子表
                        subReport.setReportStatus(ReportStatus.DISABLE);
                        //修改子报表的报表数据的状态
                        subReport.getReportDataList().stream().forEach(item -> item.setEffectFlag(false));
                    }
                    needUpdateList.addAll(subReports);
                    Set<Long> reportIdS = needUpdateList.stream().map(Report::getId).collect(Collectors.toSet());
                    inoutCollectList = inoutCollectRep.loadByReportId(reportIdS);
                    //关联了其他已生效报表的进出池单据保持原状态，其余改为申报中
                    //找出还关联了其他报表的进出池单据
                    List<InoutCollect> otherInOutList = inoutCollectList.stream().filter(item -> {
                        List<InoutCollect.InoutReportRelation> inoutReportRelationList = item.getInoutReportRelationList();
                        // Picks records that also reference a report outside the affected set;
                        // only those other reports are loaded to check their status.
                        return inoutReportRelationList.stream().anyMatch(relation -> !reportIdS.contains(relation.getPlanReportId()));
                    }).collect(Collectors.toList());
                    List<Long> otherEnableReportIdS = null;
                    if(!CollectionUtils.isEmpty(otherInOutList)){
                        Set<Long> reportIdSet = otherInOutList.stream().map(InoutCollect::getInoutReportRelationList).flatMap(Collection::stream).map(InoutCollect.InoutReportRelation::getPlanReportId).collect(Collectors.toSet());
                        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
                        reportNeedPropDTO.setNeedReportStatus(true);
                        List<Report> reports = this.reportRepo.loadSimpleReport(reportIdSet, reportNeedPropDTO);
                        // Of those other reports, only the ones with ReportStatus ENABLE stop a
                        // record from being reset. Example: a record linked to this main report
                        // and to an enabled report 30 keeps its status.
                        otherEnableReportIdS = reports.stream().filter(item -> item.getReportStatus() == ReportStatus.ENABLE && !reportIdS.contains(item.getId())).map(Report::getId).collect(Collectors.toList());
                    }
                    List<Long> finalOtherEnableReportIdS = otherEnableReportIdS;
                    // With no such enabled report, every loaded record becomes APPLYING; otherwise
                    // records that reference an enabled outside report are skipped. Bill status is
                    // not changed here.
                    inoutCollectList.stream().filter(item -> {
                        if(CollectionUtils.isEmpty(finalOtherEnableReportIdS)){
                            return true;
                        }
                        List<InoutCollect.InoutReportRelation> inoutReportRelationList = item.getInoutReportRelationList();
                        return !inoutReportRelationList.stream().anyMatch(relation -> finalOtherEnableReportIdS.contains(relation.getPlanReportId()));
                    }).forEach(item -> item.setApplyStatus(ApplyStatus.APPLYING));
                }
                //修改, 数据重新刷入
                reportRepo.updateReport(needUpdateList);
                // Same SERVICE check as in auditReport, calling reportRepo.unAudit.
                if (ReportOpType.SERVICE.getNumber().equals(opType.getNumber())) {
                    //修改状态
                    reportRepo.unAudit(report.getId());
                }
                if (!CollectionUtils.isEmpty(inoutCollectList)) {
                    this.inoutCollectRep.save(inoutCollectList);
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("报表反审核异常", e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult submitReport(Report report, ReportOpType opType) {
        logger.info(String.format("报表提交，%s", FpmSerializeUtil.serialize(report)));
        // Process status is set to SUBMIT before validation with the operation key submit.
        report.setProcessStatus(ReportProcessStatus.SUBMIT);
        ReportTemplate template = report.getTemplate();
        FundPlanSystem fundPlanSystem = this.dimRepo.loadSystem(report.getSystemId());
        // 校验报表表头和表体
        FpmOperateResult result = reportService.checkReport(report, fundPlanSystem, "submit");
        if (!result.isSuccess()) {
            return result;
        }
        try (TXHandle h = TX.required()) {
            try {
                Date closeDate = report.getCloseDate();
                // Submission after the report's close date is refused; the check runs inside the
                // transaction but before any write.
                if(closeDate.compareTo(new Date()) < 0){
                    return FpmOperateResult.error(ResManager.loadKDString("已超过【%s】的申报截止时间，暂不允许提交，请确认后再处理", "ReportBizService_7", "tmc-fpm-business", report.getName()));
                }
                // Only main reports check their children, which must all be AUDIT. A child report
                // is submitted without looking at its parent.
                if (template.isMainTable()) {
                    List<Report> subReports = reportRepo.querySubReport(report.getId());
                    //需要校验所有的子表报表均审核成功，
                    List<Report> unAuditSubReportList = subReports.stream().filter(item -> item.getProcessStatus() != ReportProcessStatus.AUDIT).collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(unAuditSubReportList)){
                        List<String> subNameList = unAuditSubReportList.stream().map(Report::getName).collect(Collectors.toList());
                        return FpmOperateResult.error(ResManager.loadKDString("【%s】所对应的%s子表尚未审核，请确认所有子表均已审核后，方可提交本报表！"
                                , "ReportBizService_6", "tmc-fpm-business", report.getName(), String.join(",", subNameList)));
                    }
                }
                // Marks the report as saved so that loadReport stops copying previous-period rows,
                // then rebuilds its data through reBuildReportData and saves it before the
                // optional status write.
                report.setInitFlag(true);
                reportService.reBuildReportData(report);
                reportRepo.saveReport(report);
                if (ReportOpType.SERVICE.getNumber().equals(opType.getNumber())) {
                    //修改状态
                    reportRepo.submit(report.getId());
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("报表提交异常", e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
        return FpmOperateResult.success();
    }

    @Override
    public FpmOperateResult unSubmitReport(Report report, ReportOpType opType) {
        // Resets the process status to SAVE without validation, close-date check or transaction;
        // the repository write happens only for the SERVICE operation type.
        report.setProcessStatus(ReportProcessStatus.SAVE);
        if (ReportOpType.SERVICE.getNumber().equals(opType.getNumber())) {
            //修改状态
            reportRepo.unSubmit(report.getId());
        }
        return FpmOperateResult.success();
    }

}
