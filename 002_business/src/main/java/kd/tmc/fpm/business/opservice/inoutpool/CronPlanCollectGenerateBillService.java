/*
 * Generates in-out plan collect bills from enabled periodic plan templates, one bill per expected
 * date from today up to a given number of days ahead. process reads the day count and resolves
 * template ids with getTemplateIds. It reloads only the enabled templates in full, then for each
 * one asks getExpectDates for the dates and hands them to generateBills. generateBills saves the
 * bills, adds one entry row per bill to the template, moves the template's recent-record date to
 * the last generated date and saves the template. The next run reads that date and starts after
 * it, so a date already generated is not produced again.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;
import kd.tmc.fpm.common.enums.InoutCycleEnum;
import kd.tmc.fpm.common.property.CronPlanTemplateProp;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;

/**
 * 计划收支采集单生成服务：按启用的周期性计划收支模板，为今天起未来若干天内的每个预计日期生成一张收支计划归集单
 * <p>操作变量：GENERATE_OPERATOR_VARIABLE_DAYS 为未来天数；GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID 为以逗号分隔的模板 id，
 * 为空时取操作的数据包（调度任务调用时数据包为 null，只按变量取模板）。</p>
 * <p>已生成到的最近预计日期记在模板的 recentrecordexpectdate 上，下次从它的下一天起生成，同一日期不重复生成；
 * 每张生成的单据记入模板的分录（单据 id、单据编号、生成时间）。</p>
 */
public class CronPlanCollectGenerateBillService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(CronPlanCollectGenerateBillService.class);

    private static final String ENTITY_CRON_PLAN = "fpm_cronplanmaintain";

    private static final String ENTITY_INOUT_COLLECT = "fpm_inoutcollect";

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        int futureDays;
        try {
            // Integer.parseInt throws NumberFormatException both for a missing variable and for
            // non-integer text. In either case one error without a primary key is recorded and the
            // whole operation stops before any template is loaded.
            futureDays = Integer.parseInt(getOperationVariable().get(CronPlanTemplateProp.GENERATE_OPERATOR_VARIABLE_DAYS));
        } catch (NumberFormatException e) {
            addError(null, ResManager.loadKDString("传入生成固定收支的日期范围必须为整数", "CronPlanCollectGenerateBillService_0", "tmc-fpm-business"));
            return;
        }
        // No ids, for example a scheduled call with no template variable, ends the operation
        // quietly with no error.
        Set<Long> templateIds = getTemplateIds(dataEntities);
        if (templateIds.isEmpty()) {
            return;
        }
        // The first load reads only ids, filtered to enabled templates ("1"), so unknown or
        // disabled ids drop out here.
        DynamicObject[] idArr = TmcDataServiceHelper.load(ENTITY_CRON_PLAN, "id", new QFilter[]{
                new QFilter("id", "in", templateIds), new QFilter(CronPlanTemplateProp.HEAD_ENABLE, "=", "1")});
        // The survivors are reloaded by primary key with the full entity type, because
        // generateBills copies their fields, appends to their entry collection and saves them.
        DynamicObject[] templates = TmcDataServiceHelper.load(Arrays.stream(idArr).map(DynamicObject::getPkValue).toArray(),
                MetadataServiceHelper.getDataEntityType(ENTITY_CRON_PLAN));
        Date today = DateUtils.getCurrentDate();
        // The upper bound is inclusive: with futureDays 7 and today D, dates up to D+7 qualify. A
        // negative count puts lastDate before today, so no date qualifies.
        Date lastDate = DateUtils.getNextDay(today, futureDays);
        for (DynamicObject template : templates) {
            // Only KDBizException is caught, so a bad template records an error against its own
            // key and the loop goes on with the next template.
            try {
                List<Date> expectDates = getExpectDates(template, today, lastDate);
                generateBills(template, expectDates);
            } catch (KDBizException e) {
                addError(template.getPkValue(), ResManager.loadKDString("模板:%s生成单据失败：%s", "CronPlanCollectGenerateBillService_1",
                        "tmc-fpm-business", template.getString("billno"), e.getMessage()));
            }
        }
    }

    /**
     * 要生成的模板 id：操作变量中有时取变量，否则取操作的数据包
     */
    private Set<Long> getTemplateIds(DynamicObject[] dataEntities) {
        // The LinkedHashSet keeps the given order and drops repeated ids.
        Set<Long> templateIds = new LinkedHashSet<>(16);
        String variable = getOperationVariable().get(CronPlanTemplateProp.GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID);
        // A non-empty variable wins even when a data packet is also present.
        if (EmptyUtil.isNoEmpty(variable)) {
            for (String id : variable.split(CronPlanTemplateProp.FIELD_SEPARATOR)) {
                // Empty pieces between separators, as in "1,,2", are skipped.
                if (!id.trim().isEmpty()) {
                    templateIds.add(Long.valueOf(id.trim()));
                }
            }
        } else if (dataEntities != null) {
            for (DynamicObject dataEntity : dataEntities) {
                templateIds.add(dataEntity.getLong("id"));
            }
        }
        return templateIds;
    }

    /**
     * 模板在 [起始日, lastDate] 内、不晚于失效日期的预计日期；起始日为今天，已生成过的从最近预计日期的下一天起
     */
    private List<Date> getExpectDates(DynamicObject template, Date today, Date lastDate) {
        Date firstDate = template.getDate(CronPlanTemplateProp.HEAD_FIRST_EXPECT_DATE);
        int repeatCycle = template.getInt(CronPlanTemplateProp.HEAD_REPEAT_CYCLE);
        if (firstDate == null || repeatCycle < 1) {
            // This exception is caught in process and reported against the template, so other
            // templates still generate.
            throw new KDBizException(ResManager.loadKDString("首次预计日期和重复周期须填写，重复周期至少为1", "CronPlanCollectGenerateBillService_2", "tmc-fpm-business"));
        }
        Calendar calendar = Calendar.getInstance();
        // The calendar is set to the first expected date. It supplies the day of month to the
        // cycle and is handed again to each getExpectDate call.
        calendar.setTime(firstDate);
        InoutCycleEnum.InoutCycleDay cycleDay = new InoutCycleEnum.InoutCycleDay(
                InoutCycleEnum.getByCode(template.getString(CronPlanTemplateProp.HEAD_INOUT_CYCLE)),
                calendar.get(Calendar.DAY_OF_MONTH), repeatCycle);
        Date startDate = today;
        Date recentDate = template.getDate(CronPlanTemplateProp.HEAD_RECENT_RECORD_EXPECT_DATE);
        // A recent date of today or later moves the start to the following day. An older or
        // missing one starts at today, so past dates are never filled in. For example, recent =
        // today+3 gives start today+4, while recent = today-2 gives start today.
        if (recentDate != null && !recentDate.before(today)) {
            startDate = DateUtils.getNextDay(recentDate, 1);
        }
        Date expireDate = template.getDate(CronPlanTemplateProp.HEAD_EXPIRE_DATE);
        // The AtomicReference is a mutable holder that getExpectDate advances on every call.
        AtomicReference<Date> currentDateRef = new AtomicReference<>(startDate);
        List<Date> expectDates = new ArrayList<>(8);
        // The loop leaves only through the return below, relying on each call moving the current
        // date forward.
        while (true) {
            // 每次返回的日期不早于 currentDateRef，并把它推进到返回日期的下一天
            Date expectDate = cycleDay.getExpectDate(firstDate, currentDateRef, calendar);
            // Both bounds are inclusive: a date equal to lastDate or to the expire date is still
            // kept.
            if (expectDate.after(lastDate) || (expireDate != null && expectDate.after(expireDate))) {
                return expectDates;
            }
            expectDates.add(expectDate);
        }
    }

    /**
     * 为每个预计日期生成一张归集单，并记入模板
     */
    private void generateBills(DynamicObject template, List<Date> expectDates) {
        // No dates means no bills, and the template, including its recent date, is left unchanged.
        if (expectDates.isEmpty()) {
            return;
        }
        // One timestamp is shared by every bill's createtime and every new entry row in this call.
        Date now = new Date();
        List<DynamicObject> bills = new ArrayList<>(expectDates.size());
        for (Date expectDate : expectDates) {
            DynamicObject bill = TmcDataServiceHelper.newDynamicObject(ENTITY_INOUT_COLLECT);
            // 模板字段取到归集单的字段，映射值为空时同名
            for (Map.Entry<String, String> entry : CronPlanTemplateProp.GENERATE_FILED_MAP.entrySet()) {
                String source = entry.getKey();
                // A field is copied only when both the bill and the template have it, so a mapping
                // to a missing field is skipped. Source "id" puts the template's primary key on
                // the bill.
                String target = entry.getValue().isEmpty() ? source : entry.getValue();
                if (bill.containsProperty(target) && template.containsProperty(source)) {
                    bill.set(target, "id".equals(source) ? template.getPkValue() : template.get(source));
                }
            }
            // Expected date and current plan date both start as the generated date.
            bill.set(InOutPlanCollectProp.DETAIL_INFO_EXPECT_DATE, expectDate);
            bill.set(InOutPlanCollectProp.DETAIL_INFO_CURRENT_PLAN_DATE, expectDate);
            bill.set("billstatus", BillStatusEnum.STAGE.getCode());
            bill.set(InOutPlanCollectProp.HEAD_DATASOURCE, InoutCollectDataSourceEnum.CRON_PLAN.getCode());
            bill.set(InOutPlanCollectProp.HEAD_APPROVAL_STATUS, InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
            bill.set(InOutPlanCollectProp.HEAD_APPLY_STATUS, InoutCollectApplyStatusEnum.NOT_APPLY.getCode());
            bill.set(InOutPlanCollectProp.HEAD_CREATE_DATE, DateUtils.getCurrentDate());
            bill.set("creator", RequestContext.get().getCurrUserId());
            bill.set("createtime", now);
            // The number is generated after the other fields are filled, since the bill itself is
            // handed to the coding rule.
            bill.set("billno", CodeRuleHelper.generateNumber(ENTITY_INOUT_COLLECT, bill, null, null));
            bills.add(bill);
        }
        // All bills of the template are saved in one call before the template is updated, so its
        // entry rows refer to saved bills.
        TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));

        DynamicObjectCollection entry = template.getDynamicObjectCollection(CronPlanTemplateProp.ENTRY_ENTITY);
        for (DynamicObject bill : bills) {
            DynamicObject row = entry.addNew();
            row.set(CronPlanTemplateProp.ENTRY_RELATE_BILL_ID, bill.getPkValue());
            row.set(CronPlanTemplateProp.ENTRY_RELATE_BILL_NO, bill.getString("billno"));
            row.set(CronPlanTemplateProp.ENTRY_CREATE_TIME, now);
        }
        // The list is in increasing order, because each date follows the previous one, so the last
        // element is the latest date generated.
        template.set(CronPlanTemplateProp.HEAD_RECENT_RECORD_EXPECT_DATE, expectDates.get(expectDates.size() - 1));
        // Saving this date is what lets the next run start after it.
        TmcDataServiceHelper.save(new DynamicObject[]{template});
        LOGGER.info(String.format("模板%s生成收支计划归集单%s张", template.getString("billno"), bills.size()));
    }

    /**
     * Each call adds an Error-level entry and marks the whole operation unsuccessful. The pkValue
     * is null when the error concerns no single template.
     */
    private void addError(Object pkValue, String message) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setMessage(message);
        operateErrorInfo.setPkValue(pkValue);
        operationResult.addErrorInfo(operateErrorInfo);
        operationResult.setSuccess(false);
    }
}
