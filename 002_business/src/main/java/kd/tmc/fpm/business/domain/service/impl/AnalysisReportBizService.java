/*
 * Builds the data of fund plan analysis reports and works out period-start balances. Each
 * loadReport gets a Report from the analysis service, clears its detail period type when the
 * header excludes detail periods, and resolves the exchange rate table, date and per-currency
 * rates through initExchangeRate. It then fills the report data list with one of three builders,
 * chosen by report type. Each builder turns the header filters and template scopes into parallel
 * dimension and value lists, queries the highest-version effective main-table data, converts the
 * rows through converterToReportData and appends extra fixed-template rows from queryFixSubData.
 * The balance methods read bank balance records and convert them to the report currency and the
 * header's amount unit.
 */
package kd.tmc.fpm.business.domain.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.IAnalysisReportService;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 分析报表业务服务实现类
 *
 */
public class AnalysisReportBizService implements IAnalysisReportBizService {

    /**
     * Shared by every instance; used to log raw query results and converted report data, which
     * helps when the rows returned do not match the template.
     */
    private static Log logger = LogFactory.getLog(AnalysisReportBizService.class);

    /**
     * Each collaborator is created directly with its concrete implementation when the service is
     * constructed, so every instance has its own set. They are not injected. The analysis service
     * builds templates and reports and recalculates them. The query service reads max-version
     * report data. The repositories load the plan system, simple reports and templates.
     */
    private IAnalysisReportService analysisReportService = new AnalysisReportService();
    private IReportDataQueryService reportDataQueryService = new ReportDataQueryService();
    private IDimensionRepository dimensionRepository = new DimensionRepository();
    private IReportRepository reportRepository = new ReportRepository();
    private ITemplateRepository templateRepository = new TemplateRepository();

    /**
     * 生成并加载分析报表
     *
     * @param type            分析报表类型
     * @param reportTemplate  模板
     * @param headerInfo    参数信息
     * @return 返回分析报表实例
     */
    @Override
    public FpmOperateResult<Report> loadReport(AnalysisReportType type, ReportTemplate reportTemplate, AnalysisHeader headerInfo){
        // This overload loads the plan system itself from the header's body system id. The
        // builders need the system's dimensions and period types to turn header filters into query
        // values.
        FundPlanSystem system = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        // The report is generated from the caller's template and header. Its data list is filled
        // in place by the builders further down.
        FpmOperateResult<Report> tAnalysisReport = analysisReportService.generateAnalysisReport(reportTemplate,headerInfo);
        Report report = tAnalysisReport.getData();
        // The builders read the same header flag to decide whether period members are expanded to
        // their children. Clearing the detail period type keeps the report's period type
        // consistent with that choice.
        if(!headerInfo.isContainDetailReportType()){
            report.getReportPeriodType().setDetailPeriodType(null);
        }
        // Runs before the data builders. It sets the exchange rate table, date and rate map on
        // both the header and the report, and it throws KDBizException when any currency pair has
        // no rate. In that case no data is queried.
        initExchangeRate(report, headerInfo);
        //补充报表数据
        if(AnalysisReportType.POSITION.getNumber().equals(type.getNumber()) ){
            buildPositionReportData(system,report,headerInfo);
        }else if(AnalysisReportType.MULTI == type){
            buildMultiReportData(system,report,headerInfo);
        }else if(AnalysisReportType.PLANEXECANALYS == type){
            buildPlanExecAnalysReportData(system,report,headerInfo);
        }

        // Unlike the overload below, this one neither rebuilds system info nor calls
        // calculateAnalysisReport. The report is returned with the raw queried rows only.
        return FpmOperateResult.success(report);
    }

    /**
     * 生成并加载分析报表
     *
     * @param type       分析报表类型
     * @param headerInfo 参数信息
     * @param system     资金计划体系
     * @return 返回分析报表实例
     */
    @Override
    public FpmOperateResult<Report> loadReport(AnalysisReportType type, AnalysisHeader headerInfo, FundPlanSystem system) {

        // 重新构建系统信息，如果期间、维度取值或预算成员权限不足以获取到数据，这里直接校验不通过即可
        FpmOperateResult<Void> rebuildSystemInfoResult = analysisReportService.rebuildSystemInfo(system, type, headerInfo);
        // An error here stops the load before any template or report exists. Its messages are
        // passed on unchanged to the caller.
        if(!rebuildSystemInfoResult.isSuccess()){
            return FpmOperateResult.error(rebuildSystemInfoResult.getMessageList());
        }

        // 加载分析模板
        FpmOperateResult<ReportTemplate> tAnalysisTemplate = analysisReportService.generateAnalysisTemplate(system, type, headerInfo);
        // The template is derived from the rebuilt system, the report type and the header. A
        // failure returns its messages and nothing else is queried.
        if(!tAnalysisTemplate.isSuccess()){
            return FpmOperateResult.error(tAnalysisTemplate.getMessageList());
        }

        //生成分析报表
        FpmOperateResult<Report> tAnalysisReport = analysisReportService.generateAnalysisReport(tAnalysisTemplate.getData(),headerInfo);
        // From here the steps match the other overload. The one difference is that this path uses
        // the system passed in rather than reloading it by id.
        Report report = tAnalysisReport.getData();
        if(!headerInfo.isContainDetailReportType()){
            report.getReportPeriodType().setDetailPeriodType(null);
        }
        initExchangeRate(report, headerInfo);
        //补充报表数据
        if(AnalysisReportType.POSITION.getNumber().equals(type.getNumber()) ){
            buildPositionReportData(system,report,headerInfo);
        }else if(AnalysisReportType.MULTI == type){
            buildMultiReportData(system,report,headerInfo);
        }else if(AnalysisReportType.PLANEXECANALYS == type){
            buildPlanExecAnalysReportData(system,report,headerInfo);
        }

        // Logged before recalculation, so comparing it with the log after calculateAnalysisReport
        // shows what the recalculation added or changed.
        logger.info(String.format("查询到的报表数据，【%s】", ReportHelper.getLoggerInfo(report,system)));


        // 重新计算报表，补齐缺失的维度、重算加总数据
        FpmOperateResult<Report> reportFpmOperateResult = analysisReportService.calculateAnalysisReport(report, headerInfo);
        report = reportFpmOperateResult.getData();
        logger.info(String.format("重新计算后的报表数据，【%s】", ReportHelper.getLoggerInfo(report,system)));
        return FpmOperateResult.success(report);
    }


    /**
     * Finds the exchange rate settings of the plan report that covers the header's periods, then
     * builds a map from currency member id to the rate into the report currency. It mutates both
     * the header and the report.
     */
    private void initExchangeRate(Report report,AnalysisHeader headerinfo){
        // First lookup: an effective main-table report of the same body system whose report period
        // is one of the header's period ids.
        DynamicObject exchangerate = QueryServiceHelper.queryOne("fpm_report",
                "id,exratetable.id,exchangeratedate,maindimentry.version",
                new QFilter[] {
                        new QFilter("bodysys","=",headerinfo.getBodySystemId()).
                                and(String.join(".", "maindimentry","effectflag"),"=","1").
                                and(String.join(".", "maindimentry","maintable"),"=","1")
                                .and("reportperiod.id","in",headerinfo.getPeriodId())
                });
        // Fallback when no report matches by report period. It matches on the period member of the
        // main dimension entry instead, sorts by version descending and keeps the first row, which
        // is the highest version.
        if(exchangerate ==null){
            DynamicObjectCollection exchangeRateCollection = QueryServiceHelper.query("fpm_report",
                    "id,exratetable.id,exchangeratedate,maindimentry.version",
                    new QFilter[] {
                            new QFilter("bodysys","=",headerinfo.getBodySystemId()).
                                    and(String.join(".", "maindimentry","effectflag"),"=","1").
                                    and(String.join(".", "maindimentry","maintable"),"=","1")
                                    .and("maindimentry.periodmem.id","in",headerinfo.getPeriodId())
                    },"maindimentry.version desc");
            if (exchangeRateCollection.size()>0){
                exchangerate = exchangeRateCollection.get(0);
            }
        }
        // When neither lookup finds a report, nothing is set. The header and report keep whatever
        // exchange values they had, and the report gets no rate map.
        if (exchangerate != null) {
            headerinfo.setExchangeRateTableId(exchangerate.getLong("exratetable.id"));
            headerinfo.setExchangeRateDate(exchangerate.getDate("exchangeratedate"));
            // A report without an exchange rate date falls back to the current date. The report
            // then receives the same table id and date as the header.
            if(headerinfo.getExchangeRateDate() == null){
                headerinfo.setExchangeRateDate(new Date());
            }
            report.setExchangeRateDate(headerinfo.getExchangeRateDate());
            report.setExchangeRateTableId(headerinfo.getExchangeRateTableId());

            // The report currency is a plan member id. Its sourceid is the base currency id that
            // the rate table lookup expects as the target.
            DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", "name,sourceid",
                    new QFilter[]{new QFilter("id", "=", headerinfo.getReportCurrency())});

            List<String> errMsg = new ArrayList<>();
            Map<Object, BigDecimal> exchangeRateMap = new HashMap<>();
            // Currency members of the body system, narrowed to the header's currencies when any
            // are given. When the header list is empty, every currency member of the system gets a
            // rate.
            QFilter tQFilter = new QFilter("bodysystem", "=", headerinfo.getBodySystemId());
            tQFilter.and("dimtype", "=", DimensionType.CURRENCY.getNumber());
            if(headerinfo.getCurrency() != null && headerinfo.getCurrency().size() > 0){
                tQFilter.and("id","in",headerinfo.getCurrency());
            }
            DynamicObjectCollection currencyRanges = QueryServiceHelper.query("fpm_member", "id,sourceid",
                    new QFilter[]{tQFilter});
            for (DynamicObject currencyRange : currencyRanges) {
                Long sourceCurrencyId = currencyRange.getLong("id");
                BigDecimal exchangeRate;
                // The member id is compared with the report currency member id, but the rate is
                // looked up by source ids. For example, member 101 with sourceid 7, against a
                // report currency member whose sourceid is 1, asks the rate table for 7 to 1 on
                // the report's exchange rate date. The report currency member itself gets a rate
                // of 1.
                if(sourceCurrencyId.compareTo(headerinfo.getReportCurrency()) != 0){
                    sourceCurrencyId = currencyRange.getLong("sourceid");
                    exchangeRate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceCurrencyId, targetCurrency.getLong("sourceid"), report.getExchangeRateDate());
                    // A missing rate does not stop the loop. Its message is collected and the
                    // member is skipped, so all missing pairs are reported together in a single
                    // exception.
                    if (exchangeRate == null) {
                        DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingle(sourceCurrencyId, "bd_currency");
                        errMsg.add(String.format(ResManager.loadKDString("%s和%s币别之间缺少转换汇率，请先进行维护。", "ReportPoConverter_0", "tmc-fpm-business")
                                , sourceCurrency.getString("name"), targetCurrency.getString("name")));
                        continue;
                    }
                }else {
                    exchangeRate = new BigDecimal(1);
                }
                // The map is keyed by plan member id, not by base currency id. Report data refers
                // to currencies by member id.
                exchangeRateMap.put(currencyRange.getLong("id"), exchangeRate);
            }
            // Any missing rate aborts the whole report load. Each message goes on its own line of
            // the exception text.
            if (errMsg != null && errMsg.size() > 0) {
                throw new KDBizException(String.join("\n", errMsg));
            }
            // An empty result, for example when the system has no matching currency members,
            // leaves the report's rate map as it was.
            if (exchangeRateMap != null && exchangeRateMap.size() > 0) {
                report.setExchangeRateMap(exchangeRateMap);
            }
        }
    }


    /**
     * 获取期间初账户余额
     */
    @Override
    public FpmOperateResult<PeriodStartBalance> queryStartPeriodAmount(List<Long> accountIdS,Date date,Long rateTableId,Date rateDate,Long targetCurrencyId,List<Long> sourceCurrencyIdS) {
        // Sums the latest bank balance of each account and currency on or before the given date.
        // The total is converted into the target currency, and per-currency subtotals are kept in
        // their own currency. All ids here are base currency ids.
        PeriodStartBalance periodStartBalance = new PeriodStartBalance();
        // Balance records of the given accounts dated on or before the cutoff and in the requested
        // source currencies. Each record carries an amount, an account, a business date and a
        // currency.
        DynamicObjectCollection balanceColl = QueryServiceHelper.query("bei_bankbalance",
                "id,amount,accountbank.id,bizdate,currency.id",
                new QFilter[]{
                        //里面实际上对应的是账户的资金头寸（资金账户）
                        new QFilter("accountbank.id", "in", accountIdS),
                        //银行账户 账期余额信息（日期）
                        new QFilter("bizdate", "<=", date),
                        new QFilter("currency.id", "in", sourceCurrencyIdS)
                });
        // With no source currencies given, the currency list is taken from the distinct currencies
        // of the rows returned.
        List<Long> sourceCurrencyList = CollectionUtils.isEmpty(sourceCurrencyIdS) ? balanceColl.stream().map(item -> item.getLong("currency.id")).distinct().collect(Collectors.toList()) : sourceCurrencyIdS;
        // 比率
        Map<Long,BigDecimal> rateMap = Maps.newHashMapWithExpectedSize(sourceCurrencyList.size());
        // 币种余额
        Map<Long, BigDecimal> currAmountMap = Maps.newHashMapWithExpectedSize(16);
        for (Long sourceCurrencyId : sourceCurrencyList) {
            currAmountMap.put(sourceCurrencyId,new BigDecimal(0));
            // Rates are needed only for currencies other than the target. Unlike initExchangeRate,
            // the first missing rate throws at once, naming both currencies.
            if(!sourceCurrencyId.equals(targetCurrencyId)){
                BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(rateTableId, sourceCurrencyId, targetCurrencyId, rateDate);
                if (exchangeRate == null) {
                    DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingle(sourceCurrencyId, "bd_currency");
                    DynamicObject targetCurrency = TmcDataServiceHelper.loadSingle(targetCurrencyId, "bd_currency");
                    throw new KDBizException(String.format(ResManager.loadKDString("%s和%s币别之间缺少转换汇率，请先进行维护。", "ReportPoConverter_0", "tmc-fpm-business")
                            , sourceCurrency.getString("name"), targetCurrency.getString("name")));
                }
                rateMap.put(sourceCurrencyId,exchangeRate);
            }
        }
        // key 是资金账户
        Map<Long, List<DynamicObject>> balanceMap = balanceColl.stream().collect(Collectors.groupingBy(item -> item.getLong("accountbank.id")));

        BigDecimal amount = new BigDecimal(0);
        Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = balanceMap.entrySet().iterator();
        // 遍历每个账户。
        while (iterator.hasNext()) {
            Map.Entry<Long, List<DynamicObject>> next = iterator.next();
            List<DynamicObject> currUserDataList = next.getValue();
            // 资金账户下的资金累计余额集合，key为币种
            Map<Long, List<DynamicObject>> balanceCurrMap = currUserDataList.stream().collect(Collectors.groupingBy(item -> item.getLong("currency.id")));
            Iterator<Map.Entry<Long, List<DynamicObject>>> balanceCurrIterator = balanceCurrMap.entrySet().iterator();
            while (balanceCurrIterator.hasNext()){
                Map.Entry<Long, List<DynamicObject>> iteNext = balanceCurrIterator.next();
                List<DynamicObject> value = iteNext.getValue();
                Long currencyId = iteNext.getKey();
                // Every currency in the rows normally has a seeded zero. The null guard covers a
                // currency that was not in the list.
                BigDecimal currAmount = currAmountMap.get(currencyId);
                currAmount = currAmount == null ? new BigDecimal(0):currAmount;
                // Sorted by business date, newest first. The balance taken is the latest snapshot
                // on or before the cutoff, not a sum of records.
                List<DynamicObject> balanceDataList = value.stream().sorted(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
                    }
                }.reversed()).collect(Collectors.toList());
                BigDecimal currBalance = balanceDataList.get(0).getBigDecimal("amount");
                // For example, account A has a latest USD balance of 100 at a rate of 7, and
                // account B has a latest balance of 50 in the target currency. The total is
                // 100*7+50=750, while the currency map holds USD 100 and target 50.
                if(!currencyId.equals(targetCurrencyId)){
                    BigDecimal rate = rateMap.get(currencyId);
                    amount= amount.add(currBalance.multiply(rate));
                }else {
                    amount = amount.add(currBalance);
                }
                // Per-currency subtotals add up across accounts in the original currency. No rate
                // is applied to them.
                currAmount = currAmount.add(currBalance);
                currAmountMap.put(currencyId,currAmount);
            }
        }
        periodStartBalance.setAllBalance(amount);
        periodStartBalance.setCurrencyBalance(currAmountMap);
        return FpmOperateResult.success(periodStartBalance);
    }

    /**
     * 获取期间初余额
     * @param report
     * @param headerInfo
     * @return
     */
    @Override
    public FpmOperateResult<PeriodStartBalance> queryStartPeriodAmount(Report report, AnalysisHeader headerInfo,FundPlanSystem system) {
        // Prepares the inputs for the list-based overload from a generated report: base currency
        // ids, the report currency's base id, and a cutoff from the earliest period. It then
        // converts the amounts into the header's amount unit and rekeys them by currency member.
        Dimension currDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        // 找一个分析报表参数中币种有关联集团币种的币种成员
        List<DimMember> allDimMemberList = currDim.getAllDimMemberList();
        // Currency members that pass the header's currency filter (all of them when the filter is
        // empty) and have a source id, keyed by that source id. Two such members sharing one
        // source id make Collectors.toMap throw IllegalStateException.
        Map<Long, DimMember> sourceCurrencyMap = allDimMemberList.stream().filter(item -> (CollectionUtils.isEmpty(headerInfo.getCurrency()) || headerInfo.getCurrency().contains(item.getId())) && item.getSourceId()!= null).collect(Collectors.toMap(DimMember::getSourceId, Function.identity()));
        List<Long> sourceCurrencyIds = new ArrayList<>(sourceCurrencyMap.keySet());
        // 参数的本位币
        Long reportCurrency = headerInfo.getReportCurrency();
        // 本位币的集团币种
        Long reportCurrencySo = allDimMemberList.stream().filter(item->item.getId().equals(reportCurrency)).findFirst().get().getSourceId();

        // The template's column dimensions must include a period dimension. Its member scope
        // decides which periods the report covers.
        List<TemplateDim> colDimList = report.getTemplate().getColDimList();
        TemplateDim templateDim = colDimList.stream().filter(o1 -> o1.getDimType() == DimensionType.PERIOD).findFirst().get();
        List<Long> memberScope = templateDim.getMemberScope();


        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<DimMember> allPeriodMemberList = periodDim.getAllDimMemberList();
        // Among the period members in that scope, the one with the earliest start date is chosen.
        // Its start date is the basis for the balance cutoff date.
        PeriodMember periodMember = allPeriodMemberList.stream().filter(item -> memberScope.contains(item.getId())).map(item -> (PeriodMember)item).sorted(Comparator.comparing(PeriodMember::getStartDate)).findFirst().get();
        // Uses the exchange table and date that initExchangeRate set on the report. Source
        // currencies are the base ids gathered above, and the cutoff comes from
        // DateUtils.getLastDay on the earliest start date.
        FpmOperateResult<PeriodStartBalance> amountResult = queryStartPeriodAmount(headerInfo.getFundPositionAcctIds(), DateUtils.getLastDay(periodMember.getStartDate(), 1), report.getExchangeRateTableId(), report.getExchangeRateDate(),reportCurrencySo,sourceCurrencyIds);
        if (!amountResult.isSuccess()) {
            return FpmOperateResult.error(amountResult.getMessageList());
        }

        // Balances are read in unit ONE and converted to the header's unit. The enum is matched by
        // name, so AmountUnit and AmountUnitEnum must share constant names or valueOf throws
        // IllegalArgumentException.
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        PeriodStartBalance balanceResult = amountResult.getData();
        BigDecimal allBalance = balanceResult.getAllBalance();
        allBalance = allBalance == null ?new BigDecimal(0):allBalance;
        //换算为参数的金额单位
        allBalance = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), allBalance);

        balanceResult.setAllBalance(allBalance);
        Map<Long, BigDecimal> currencyBalance = balanceResult.getCurrencyBalance();
        // Rekeys each balance from its base currency id to the plan member id through
        // sourceCurrencyMap, converting the unit as it goes. For example, base id 7 with 1000000
        // becomes member 101 with the amount in the header's unit.
        HashMap<Long, BigDecimal> newCurrencyBalance = Maps.newHashMapWithExpectedSize(currencyBalance.size());
        Iterator<Map.Entry<Long, BigDecimal>> iterator = currencyBalance.entrySet().iterator();
        // 各币种余额换算金额单位，key转为币种成员
        while (iterator.hasNext()){
            Map.Entry<Long, BigDecimal> next = iterator.next();
            BigDecimal value = next.getValue();
            newCurrencyBalance.put(sourceCurrencyMap.get(next.getKey()).getId(),AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), value));
        }
        balanceResult.setCurrencyBalance(newCurrencyBalance);
        return FpmOperateResult.success(balanceResult);
    }


    /**
     * Builds the query for the multi-dimensional report. Subjects are always filtered, periods
     * only when the header names periods, and org, currency, settlement type and company only when
     * the header gives values. The dimension list and value list are filled in parallel and must
     * stay index-aligned.
     */
    private void buildMultiReportData(FundPlanSystem system,Report report,AnalysisHeader headerInfo){

        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        List<Dimension> dimIdList = new ArrayList<>(0);
        List<List<Object>> dimValList = new ArrayList<>(0);
        ReportTemplate template = report.getTemplate();
        List<Dimension> dimList = system.getDimList();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        for (Dimension dimension:dimList) {
            // This branch handles every dimension other than the subject dimension and, when
            // header periods are given, the period dimension. When the header has no periods, the
            // period dimension falls here, matches no case and gets no filter.
            if(!(DimensionType.SUBJECTS == dimension.getDimType() || (DimensionType.PERIOD == dimension.getDimType()  && !CollectionUtils.isEmpty(headerInfo.getPeriodId())))){
                if((DimensionType.ORG == dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getOrg()))){
                    //组织
                    dimIdList.add(dimension);
                    List<DimMember> orgMemberList = dimension.getAllDimMemberList();
                    // The header's orgs plus all of their descendants. A descendant that is also
                    // selected in the header appears twice in the value list.
                    List<DimMember> orgMemList = orgMemberList.stream().filter(item -> headerInfo.getOrg().contains(item.getId())).collect(Collectors.toList());
                    orgMemList.addAll(orgMemList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).collect(Collectors.toList()));
                    List<Long> orgMemberIdList = orgMemList.stream().map(DimMember::getId).collect(Collectors.toList());
                    dimValList.add(orgMemberIdList.stream().map(item -> item).collect(Collectors.toList()));
                }else if(DimensionType.CURRENCY==dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getCurrency())){
                    //币种
                    dimIdList.add(dimension);
                    dimValList.add(headerInfo.getCurrency().stream().map(item -> item).collect(Collectors.toList()));
                }else if(DimensionType.SETTLEMENT_TYPE ==dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getSettlementMethod())){
                    //结算方式
                    dimIdList.add(dimension);
                    dimValList.add(headerInfo.getSettlementMethod().stream().map(item -> item).collect(Collectors.toList()));
                }else if(DimensionType.COMPANY == dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getCompany())){
                    //公司
                    dimIdList.add(dimension);
                    dimValList.add(headerInfo.getCompany().stream().map(item -> item).collect(Collectors.toList()));
                }

                // Optional filters never consult the template. Skipping ahead keeps them out of
                // the template-dimension lookup below, which would fail for dimensions the
                // template lacks.
                continue;
            }
            dimIdList.add(dimension);
            // The template must have a dimension of the same type, otherwise get() throws
            // NoSuchElementException.
            TemplateDim templateDim = allTemplateDim.stream().filter(item -> item.getDimType() == dimension.getDimType()).findFirst().get();
            if(DimensionType.PERIOD ==dimension.getDimType()){
                Long reportTypeId = headerInfo.getReportTypeId();
                ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportTypeId);
                PeriodType periodType = reportPeriodType.getPeriodType();
                List<PeriodMember> reportPeriodMemList = new ArrayList<>();
                List<PeriodMember> periodList = dimension.getMemberList(PeriodMember.class);
                for (PeriodMember periodMember:periodList) {
                    // Collects the children of each period member that match the report's period
                    // type and report period id. A MONTH_WEEK report also collects YEAR_WEEK
                    // children.
                    reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType,reportPeriodType.getReportPeriodId()));
                    if(PeriodType.MONTH_WEEK == periodType){
                        reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK,reportPeriodType.getReportPeriodId()));
                    }
                }

                // Only periods within the template's period scope are kept.
                List<PeriodMember> periodMemberList = reportPeriodMemList.stream().filter(item -> templateDim.getMemberScope().contains(item.getId())).collect(Collectors.toList());
                // With detail periods, each kept period is replaced by all of its child members.
                // The query then filters on those children rather than on the report periods
                // themselves.
                if(headerInfo.isContainDetailReportType()){
                    periodMemberList = periodMemberList.stream().map(item -> item.getAllChildMember()).flatMap(Collection::stream).map(item->(PeriodMember)item).collect(Collectors.toList());
                }
                dimValList.add(periodMemberList.stream().map(item -> item.getId()).collect(Collectors.toList()));
            }else {
                // 如果传入科目为空，取各流向层级最小的科目
                if (CollectionUtils.isEmpty(headerInfo.getSubjects())) {
                    List<AccountMember> tAccountMemberList = dimension.getAllDimMemberList()
                            .stream().map(v -> ((AccountMember) v)).collect(Collectors.toList());
                    Map<FlowType, List<AccountMember>> tAccountMemberMap = tAccountMemberList.stream().collect(Collectors.groupingBy(AccountMember::getFlowType));
                    Map<FlowType, Integer> tFlowTypeMap = new HashMap<>(0);
                    tAccountMemberMap.forEach((key,value)->{
                        Optional<Integer> levelOP = value.stream().map(DimMember::getLevel).min(Integer::compareTo);
                        // Level 1 is a fallback used only when a flow group yields no minimum.
                        Integer level = levelOP.isPresent()? levelOP.get():1;
                        tFlowTypeMap.put(key,level);
                    });

                    // Levels are compared by int value, so members whose level equals their flow
                    // type's minimum pass.
                    dimValList.add(tAccountMemberList.stream()
                            .filter(item -> item.getLevel() == tFlowTypeMap.get(item.getFlowType()).intValue())
                            .map(v -> (Object) v.getId()).collect(Collectors.toList()));
                }else {
                    // Each chosen subject maps to its highest selected ancestor. The values can
                    // repeat, so the query may list one account several times.
                    Map<Long,Long> tParentIdMap = getParentIdMap(dimension.getMemberList(AccountMember.class), headerInfo.getSubjects());
                    dimValList.add(tParentIdMap.values().stream().map(v -> (Object) v).collect(Collectors.toList()));
                }
            }
        }
        queryObject.setDimIdList(dimIdList);
        queryObject.setDimValList(dimValList);
        queryObject.setEffectFlag(true);
        queryObject.setMainTable(true);
        // Effective, main-table data at the highest version, filtered on the parallel dimension
        // and value lists.
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryMaxVersionReportData(queryObject);
        logger.info(String.format("查询到的数据-DBDATA，【%s】", JSON.toJSONString(resultList)));
        List<ReportData> reportDataList = report.getReportDataList();
        reportDataList.addAll(converterToReportData(resultList, allTemplateDim));
        // Runs after the main rows are in the list, because it reads their report ids to load the
        // report templates.
        reportDataList.addAll(queryFixSubData(reportDataList,system,queryObject,allTemplateDim,headerInfo,AnalysisReportType.MULTI));

    }

    /**
     * Maps each chosen subject to the highest ancestor that is also chosen. The search starts from
     * the first account member in list order that is the subject or has it among its descendants.
     * A subject missing from the member list makes get() throw NoSuchElementException.
     */
    private Map<Long,Long> getParentIdMap(List<AccountMember> tAccountMemberList, List<Long> subjects) {
        Map<Long,Long> tParentIdMap = new HashMap<>(0);
        subjects.forEach(subject -> {
            tParentIdMap.put(subject,
                    getParentId(tAccountMemberList.stream().filter(item -> item.getAllChildMember()
                                    .stream().filter(v -> subject.compareTo(v.getId()) == 0).findFirst().isPresent()||item.getId().compareTo(subject) == 0)
                            .findFirst().get().getAllChildMember(), subjects, subject));
        });
        return tParentIdMap;
    }

    /**
     * Walks up from the subject while each parent is also chosen, but only through members inside
     * the list. For example, if B is a child of A and both are chosen, B's parent A is chosen, and
     * A is not inside its own child list, so B resolves to A.
     */
    private Long getParentId(List<DimMember> tAccountMemberList, List<Long> subjects, Long subject) {
        Optional<DimMember> parent = tAccountMemberList.stream().filter(item -> item.getId().compareTo(subject) == 0).map(v -> v.getParent()).findFirst();
        if(parent.isPresent()){
            if(subjects.contains(parent.get().getId())){
                return getParentId(tAccountMemberList, subjects,parent.get().getId());
            }else {
                return subject;
            }
        }else {
            return subject;
        }
    }

    /**
     * Builds the position report query. Subject and period values always come from the template
     * scope, and org, currency, settlement type and company filters are added when the header has
     * values. Orgs are used as given, without adding descendants.
     */
    private void buildPositionReportData(FundPlanSystem system,Report report,AnalysisHeader headerInfo){
        ReportTemplate template = report.getTemplate();
        List<Dimension> dimList = system.getDimList();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        ReportDataQueryObject queryParamObj = new ReportDataQueryObject();
        List<Dimension> dimIdList = new ArrayList<>(5);
        List<List<Object>> dimValList = new ArrayList<>(5);
        for (Dimension dimension:dimList) {
            // Subject and period dimensions are always filtered. The matching template dimension
            // must exist or get() throws.
            if(DimensionType.SUBJECTS == dimension.getDimType() || DimensionType.PERIOD ==dimension.getDimType()){
                dimIdList.add(dimension);
                TemplateDim templateDim = allTemplateDim.stream().filter(item -> item.getDimType() == dimension.getDimType()).findFirst().get();
                if(DimensionType.PERIOD ==dimension.getDimType()){
                    Long reportTypeId = headerInfo.getReportTypeId();
                    ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportTypeId);
                    PeriodType periodType = reportPeriodType.getPeriodType();
                    List<PeriodMember> reportPeriodMemList = new ArrayList<>();
                    List<PeriodMember> periodList = dimension.getMemberList(PeriodMember.class);
                    for (PeriodMember periodMember:periodList) {
                        // Period selection is the same as in the multi report. It takes the
                        // children of the report period type, plus YEAR_WEEK children for
                        // MONTH_WEEK, trimmed to the template scope and optionally expanded to
                        // detail periods.
                        reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType,reportPeriodType.getReportPeriodId()));
                        if(PeriodType.MONTH_WEEK == periodType){
                            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK,reportPeriodType.getReportPeriodId()));
                        }
                    }
                    List<PeriodMember> periodMemberList = reportPeriodMemList.stream().filter(item -> templateDim.getMemberScope().contains(item.getId())).collect(Collectors.toList());
                    if(headerInfo.isContainDetailReportType()){
                        periodMemberList =  periodMemberList.stream().map(item -> item.getAllChildMember()).flatMap(Collection::stream).map(item->(PeriodMember)item).collect(Collectors.toList());
                    }
                    dimValList.add(periodMemberList.stream().map(item->item.getId()).collect(Collectors.toList()));
                }else{
                    // Subject values are the template's subject scope as listed, with no parent
                    // collapsing.
                    dimValList.add(templateDim.getMemberScope().stream().map(item -> item).collect(Collectors.toList()));
                }
            }
            // The header's org ids are used directly here. The multi and plan execution builders
            // also add each org's descendants.
            if(DimensionType.ORG == dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getOrg())){
                dimIdList.add(dimension);
                dimValList.add(headerInfo.getOrg().stream().map(item -> item).collect(Collectors.toList()));
            }
            if(DimensionType.CURRENCY==dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getCurrency())){
                dimIdList.add(dimension);
                dimValList.add(headerInfo.getCurrency().stream().map(item -> item).collect(Collectors.toList()));
            }
            if(DimensionType.SETTLEMENT_TYPE ==dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getSettlementMethod())){
                dimIdList.add(dimension);
                dimValList.add(headerInfo.getSettlementMethod().stream().map(item -> item).collect(Collectors.toList()));
            }
            if(DimensionType.COMPANY ==dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getCompany())){
                dimIdList.add(dimension);
                dimValList.add(headerInfo.getCompany().stream().map(item -> item).collect(Collectors.toList()));
            }
        }
        queryParamObj.setDimIdList(dimIdList);
        queryParamObj.setDimValList(dimValList);
        queryParamObj.setEffectFlag(true);
        queryParamObj.setMainTable(true);
        // Main-table, effective, highest-version rows for the built filters.
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryMaxVersionReportData(queryParamObj);
        List<ReportData> reportDataList = report.getReportDataList();
        reportDataList.addAll(converterToReportData(resultList, allTemplateDim));
        reportDataList.addAll(queryFixSubData(reportDataList,system,queryParamObj,allTemplateDim,headerInfo,AnalysisReportType.POSITION));
    }

    /**
     * Builds the plan execution analysis query. It is the same as the position report except that
     * header orgs are expanded to include their descendants.
     */
    private void buildPlanExecAnalysReportData(FundPlanSystem system,Report report,AnalysisHeader headerInfo){
        ReportTemplate template = report.getTemplate();
        List<Dimension> dimList = system.getDimList();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        ReportDataQueryObject queryParamObj = new ReportDataQueryObject();
        List<Dimension> dimIdList = new ArrayList<>(5);
        List<List<Object>> dimValList = new ArrayList<>(5);
        for (Dimension dimension:dimList) {
            if(DimensionType.SUBJECTS == dimension.getDimType() || DimensionType.PERIOD ==dimension.getDimType()){
                dimIdList.add(dimension);
                // The template must define subject and period dimensions, or get() throws
                // NoSuchElementException.
                TemplateDim templateDim = allTemplateDim.stream().filter(item -> item.getDimType() == dimension.getDimType()).findFirst().get();
                if(DimensionType.PERIOD ==dimension.getDimType()){
                    Long reportTypeId = headerInfo.getReportTypeId();
                    ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportTypeId);
                    PeriodType periodType = reportPeriodType.getPeriodType();
                    List<PeriodMember> reportPeriodMemList = new ArrayList<>();
                    List<PeriodMember> periodList = dimension.getMemberList(PeriodMember.class);
                    for (PeriodMember periodMember:periodList) {
                        reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType,reportPeriodType.getReportPeriodId()));
                        if(PeriodType.MONTH_WEEK == periodType){
                            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK,reportPeriodType.getReportPeriodId()));
                        }
                    }
                    List<PeriodMember> periodMemberList = reportPeriodMemList.stream().filter(item -> templateDim.getMemberScope().contains(item.getId())).collect(Collectors.toList());
                    if(headerInfo.isContainDetailReportType()){
                        periodMemberList =  periodMemberList.stream().map(item -> item.getAllChildMember()).flatMap(Collection::stream).map(item->(PeriodMember)item).collect(Collectors.toList());
                    }
                    // These period ids are either report period members or, with detail periods,
                    // their children.
                    dimValList.add(periodMemberList.stream().map(item->item.getId()).collect(Collectors.toList()));
                }else{
                    dimValList.add(templateDim.getMemberScope().stream().map(item -> item).collect(Collectors.toList()));
                }
            }
            if(DimensionType.ORG == dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getOrg())){
                dimIdList.add(dimension);
                List<DimMember> orgMemberList = dimension.getAllDimMemberList();
                List<DimMember> orgMemList = orgMemberList.stream().filter(item -> headerInfo.getOrg().contains(item.getId())).collect(Collectors.toList());
                // Selected orgs plus all descendants. The stream is collected before addAll, so
                // the list is not changed while it is being read.
                orgMemList.addAll(orgMemList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).collect(Collectors.toList()));
                List<Long> orgMemberIdList = orgMemList.stream().map(DimMember::getId).collect(Collectors.toList());
                dimValList.add(orgMemberIdList.stream().map(item -> item).collect(Collectors.toList()));
            }
            if(DimensionType.CURRENCY==dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getCurrency())){
                dimIdList.add(dimension);
                dimValList.add(headerInfo.getCurrency().stream().map(item -> item).collect(Collectors.toList()));
            }
            if(DimensionType.SETTLEMENT_TYPE ==dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getSettlementMethod())){
                dimIdList.add(dimension);
                dimValList.add(headerInfo.getSettlementMethod().stream().map(item -> item).collect(Collectors.toList()));
            }
            if(DimensionType.COMPANY ==dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getCompany())){
                dimIdList.add(dimension);
                dimValList.add(headerInfo.getCompany().stream().map(item -> item).collect(Collectors.toList()));
            }
        }
        queryParamObj.setDimIdList(dimIdList);
        queryParamObj.setDimValList(dimValList);
        queryParamObj.setEffectFlag(true);
        queryParamObj.setMainTable(true);
        // As in the other builders, the main rows are added first and queryFixSubData runs on them
        // afterwards.
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryMaxVersionReportData(queryParamObj);
        List<ReportData> reportDataList = report.getReportDataList();
        reportDataList.addAll(converterToReportData(resultList, allTemplateDim));
        reportDataList.addAll(queryFixSubData(reportDataList,system,queryParamObj,allTemplateDim,headerInfo,AnalysisReportType.PLANEXECANALYS));
    }


    /**
     * Returns extra rows from fixed-template non-main tables, reusing and mutating the caller's
     * query object and its value lists. For reports other than MULTI, it queries the children of
     * every account that is detail-input in its report's template. When header subjects are given,
     * it also keeps fixed rows whose account has a detail-input ancestor in the parent template.
     */
    private List<ReportData> queryFixSubData(List<ReportData> reportDataList, FundPlanSystem system,ReportDataQueryObject queryParamObj,List<TemplateDim> allTemplateDim,AnalysisHeader headerInfo,AnalysisReportType type){
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedTemplate(true);
        // Report ids of the rows gathered so far. Each is loaded with its template to read how its
        // accounts are entered.
        Set<Long> reportIdSet = reportDataList.stream().map(ReportData::getReportId).collect(Collectors.toSet());
        List<Report> reports = reportRepository.loadSimpleReport(reportIdSet, reportNeedPropDTO);
        // Per report id, a map of account member id to account setting. A template with two
        // settings for the same account makes toMap throw.
        Map<Long, Map<Long, TemplateAccountSetting>> reportMap = reports.stream().collect(Collectors.toMap(item -> item.getId(), item -> {
            ReportTemplate template = item.getTemplate();
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            Map<Long, TemplateAccountSetting> accountSettingMap1 = accountSettings.stream().collect(Collectors.toMap(currItem -> currItem.getAccountMemId(), Function.identity()));
            return accountSettingMap1;
        }));

        Dimension accountDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<Object> accountIdList = new ArrayList<>(16);
        List<Dimension> dimIdList = queryParamObj.getDimIdList();
        List<List<Object>> dimValList = queryParamObj.getDimValList();
        List<ReportData> finalReportDataList = new ArrayList<>(16);
        // Every builder adds the subject dimension, so its position in the parallel lists locates
        // the subject value list.
        Optional<Dimension> accountOptional = dimIdList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst();
        int index = dimIdList.indexOf(accountOptional.get());
        // The original subject values are kept so they can be put back before the header-subject
        // query.
        List<Object> subjectList = dimValList.get(index);
        // For MULTI this first pass is skipped, so the result starts empty.
        if(type != AnalysisReportType.MULTI){
            for (ReportData reportData:reportDataList) {
                Map<Long, TemplateAccountSetting> accountSettingMap = reportMap.get(reportData.getReportId());
                Object accountId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
                TemplateAccountSetting templateAccountSetting = accountSettingMap.get(accountId);
                // Only accounts entered as detail in their report's template contribute their
                // descendant ids. An account can add the same children more than once when several
                // rows share it.
                if(templateAccountSetting.getInputType() == ReportInputType.DETAIL_INPUT){
                    AccountMember accountMember = accountDim.getDimMemberByDimId(AccountMember.class, (Long) accountId);
                    List<DimMember> allChildMember = accountMember.getAllChildMember();
                    if(CollectionUtils.isNotEmpty(allChildMember)){
                        accountIdList.addAll(allChildMember.stream().map(DimMember::getId).collect(Collectors.toList()));
                    }
                }
            }

            if(accountOptional.isPresent()){
                // The subject filter is replaced in place with the collected child ids. The change
                // is visible through queryParamObj because these are its own lists.
                dimValList.remove(index);
                dimValList.add(index,accountIdList);
            }else{
                dimIdList.add(accountDim);
                dimValList.add(accountIdList);
            }
            // The query is switched from the main table to fixed-template data. The object keeps
            // these settings for the second query below.
            queryParamObj.setMainTable(false);
            queryParamObj.setTemplateType(TemplateType.FIXED);
            List<ReportDataQueryResult> resultList = reportDataQueryService.queryMaxVersionReportData(queryParamObj);
            // These rows become the start of the result.
            finalReportDataList = converterToReportData(resultList, allTemplateDim);
        }
        if(CollectionUtils.isNotEmpty(headerInfo.getSubjects())){
            // Puts the original subject values back at the subject index. For MULTI these are the
            // collapsed ancestors from getParentIdMap, and for other types they are the template's
            // subject scope.
            index = dimIdList.indexOf(accountOptional.get());
            dimValList.remove(index);
            dimValList.add(index,subjectList);
            queryParamObj.setMainTable(false);
            queryParamObj.setTemplateType(TemplateType.FIXED);
            List<ReportDataQueryResult> fixSubDataList = reportDataQueryService.queryMaxVersionReportData(queryParamObj);
            List<ReportData> fixSubReportDataList = converterToReportData(fixSubDataList, allTemplateDim);
            Set<Long> fixSubReportDataId = fixSubDataList.stream().map(ReportDataQueryResult::getReportId).collect(Collectors.toSet());
            reportNeedPropDTO.setNeedTemplate(true);
            // The reports of the fixed rows are loaded to find their parent template ids. Account
            // settings are read from those parent templates, not from the fixed templates.
            List<Report> reportList = reportRepository.loadSimpleReport(fixSubReportDataId, reportNeedPropDTO);
            if(CollectionUtils.isNotEmpty(reportList)){
                Map<Long, Report> fixReportMap = reportList.stream().collect(Collectors.toMap(item -> item.getId(), Function.identity()));
                Set<Long> templateIdSet = fixReportMap.values().stream().map(Report::getParentTemplateId).collect(Collectors.toSet());
                List<ReportTemplate> reportTemplates = templateRepository.loadTemplate(new ArrayList<>(templateIdSet));
                // Per parent template id, a map of account member id to account setting.
                Map<Long, Map<Long, TemplateAccountSetting>> templateMap = reportTemplates.stream().collect(Collectors.toMap(item -> item.getId(), item -> {
                    List<TemplateAccountSetting> accountSettings = item.getAccountSettings();
                    Map<Long, TemplateAccountSetting> accountSettingMap1 = accountSettings.stream().collect(Collectors.toMap(currItem -> currItem.getAccountMemId(), Function.identity()));
                    return accountSettingMap1;
                }));
                for (ReportData reportData:fixSubReportDataList) {
                    Report report = fixReportMap.get(reportData.getReportId());
                    Long parentTemplateId = report.getParentTemplateId();
                    Object accountId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
                    AccountMember accountMember = accountDim.getDimMemberByDimId(AccountMember.class, (Long) accountId);
                    List<DimMember> allParentMember = accountMember.getAllParentMember();
                    Map<Long, TemplateAccountSetting> currAccountSetMap = templateMap.get(parentTemplateId);
                    // A row qualifies when any ancestor of its account is detail-input in the
                    // parent template. Ancestors with no setting are ignored.
                    for (DimMember dimMember:allParentMember) {
                        TemplateAccountSetting templateAccountSetting = currAccountSetMap.get(dimMember.getId());
                        if(templateAccountSetting !=null && templateAccountSetting.getInputType() == ReportInputType.DETAIL_INPUT){
                            // Checked by row id against everything collected so far, including the
                            // rows of the first pass. A row that has several qualifying ancestors
                            // is still added only once.
                            if(!finalReportDataList.stream().anyMatch(item -> item.getId().equals(reportData.getId()))){
                                finalReportDataList.add(reportData);
                            }
                        }
                    }
                }
            }
        }
        // For MULTI without header subjects this is an empty list.
        return finalReportDataList;
    }



    /**
     * 状态表转reportData动态对象
     * @param resultList
     * @param allTemplateDim
     * @return
     */
    private List<ReportData> converterToReportData(List<ReportDataQueryResult> resultList, List<TemplateDim> allTemplateDim) {
        // Turns query rows into ReportData, dropping rows that have more dimensions than the
        // template and rows whose plan, actual and lock amounts are all zero.
        List<ReportData> result = new ArrayList<>(resultList.size());
        resultList =  resultList.stream().filter(item -> item.getDimIdList().size() <= allTemplateDim.size()).collect(Collectors.toList());
        logger.info(String.format("查询到的数据-converterToReportData，【%s】", JSON.toJSONString(resultList)));
        for (ReportDataQueryResult reportDataQueryResult : resultList) {

            // compareTo ignores scale, so 0.00 counts as zero. A row with any non-zero amount is
            // kept.
            if (!(reportDataQueryResult.getPlanAmt().compareTo(BigDecimal.ZERO) == 0
                    && reportDataQueryResult.getActAmt().compareTo(BigDecimal.ZERO) == 0
                    && reportDataQueryResult.getLockAmt().compareTo(BigDecimal.ZERO) == 0)) {
                //确定维值
                List<Object> currDimValList = reportDataQueryResult.getDimValList();
                List<TemplateDim> currDimList = new ArrayList<>(reportDataQueryResult.getDimIdList().size());
                // Each dimension id is matched to a template dimension by dimension id. Ids with
                // no match are left out of the dimension list, while the value list is copied
                // whole.
                for (Long dimId : reportDataQueryResult.getDimIdList()) {
                    Optional<TemplateDim> first = allTemplateDim.stream().filter(item -> dimId.equals(item.getDimensionId())).findFirst();
                    if (first.isPresent()) {
                        currDimList.add(first.get());
                    }
                }
                ReportData reportData = new ReportData();
                reportData.setId(reportDataQueryResult.getId());
                reportData.setActAmt(reportDataQueryResult.getActAmt());
                reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
                reportData.setLockAmt(reportDataQueryResult.getLockAmt());
                reportData.setOriginalPlanAmt(reportDataQueryResult.getApplyPlanAmt());
                // 版本取状态表的version+1
                reportData.setVersion(reportDataQueryResult.getVersion().intValue() + 1);
                reportData.setDimValList(currDimValList);
                // The report period id is the id of the period template dimension. A row without a
                // matched period dimension makes get() throw NoSuchElementException.
                reportData.setReportPeriodId(currDimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get().getId());
                reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
                reportData.setReportId(reportDataQueryResult.getReportId());
                reportData.setDimList(currDimList);
                result.add(reportData);
            }
        }
        logger.info(String.format("查询到的数据-converterResult，【%s】", JSON.toJSONString(result)));
        return result;
    }

}
