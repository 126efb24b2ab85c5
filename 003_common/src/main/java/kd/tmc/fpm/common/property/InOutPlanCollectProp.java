/*
 * Extends the shared income and expense plan keys with those of the plan collect bill: its
 * operations, its header status and source fields, and the plan-report entry grid. Three lookup
 * collections are built on these keys: the fields each data source locks, the fields a copy
 * clears, and the F7 fields. SELECT_FIELDS joins header, detail and entry keys into one
 * comma-separated field list. It writes referenced records as field.id and grid columns as
 * entryentity.field. Every collection is wrapped unmodifiable during class initialisation.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;

/**
 * Inherits the HEAD_ and DETAIL_INFO_ keys from InoutBaseProp, and the collections below use them
 * without qualification.
 */
public class InOutPlanCollectProp extends InoutBaseProp {

    /**
     * Operation keys specific to this bill; common ones such as save, submit and audit come from
     * InoutBaseProp.
     */
    public static final String OPERATOR_UP_SEARCH = "upsearch";//上查
    public static final String OPERATOR_DOWN_SEARCH = "downsearch";//下查
    public static final String OPERATOR_APPROVAL_RECORD = "approvalrecord";//审批记录
    public static final String OPERATOR_INTELLIGENT_COLLECT = "intelligentcollect";//智能归集
    public static final String OPERATOR_CRON_GENERATE = "crongenerate";//周期生成
    public static final String OPERATOR_VIEW_COLLECT_LOG = "viewcollectlog";//查看归集日志
    public static final String OPERATOR_APPROVAL = "approval";//审批
    public static final String OPERATOR_ABANDON = "abandon";//废弃
    public static final String OPERATOR_BATCH_EDIT = "batchedit";

    /**
     * These three values repeat their own constant names in upper case, unlike the lower-case
     * field and operation keys.
     */
    public static final String GENERATE_OPEN_VIEW = "GENERATE_OPEN_VIEW";
    public static final String ABANDON_OPEN_VIEW = "ABANDON_OPEN_VIEW";
    public static final String FROM_COPY = "FROM_COPY";

    /**
     * Grid key that SELECT_FIELDS puts in front of every entry column, giving paths such as
     * entryentity.entry_bodysys.
     */
    public static final String ENTRY_ENTITY = "entryentity";

    //废弃状态选中值
    public static final String HEAD_ABANDON_VALUE_YES = "1";

    //基本信息字段
    public static final String BAR_APPROVAL = "bar_approval";
    public static final String BATCH_OP_BATCH_SIZE = "batchop_batchsize";
    public static final String HEAD_APPROVAL_STATUS = "approvalstatus";
    public static final String HEAD_APPLY_STATUS = "applystatus";
    public static final String HEAD_DATASOURCE = "datasource";
    public static final String HEAD_SOURCE_APP = "sourceapp";
    public static final String HEAD_SOURCE_BILL = "sourcebill";
    /**
     * The source bill id, number and entry id sit beside HEAD_SOURCE_BILL; all four are cleared on
     * copy and all four are selected.
     */
    public static final String HEAD_SOURCE_BILL_ID = "sourcebillid";
    public static final String HEAD_SOURCE_BILL_NUMBER = "sourcebillnumber";
    public static final String HEAD_SOURCE_BILL_ENTRY_ID = "sourcebillentryid";
    public static final String HEAD_ABANDON_STATUS = "abandonstatus";
    public static final String HEAD_ABANDON_REASON = "abandonreason";
    public static final String HEAD_BATCH_NO = "batchno";
    /**
     * The approval bill number and id, like the cron template id, are cleared on copy but left out
     * of SELECT_FIELDS.
     */
    public static final String HEAD_APPROVAL_BILL_NO = "approvalbillno";
    public static final String HEAD_APPROVAL_BILL_ID = "approvalbillid";
    public static final String HEAD_CRON_TEMPLATE_ID = "crontemplateid";

    public static final String ENTRY_RELATE_PLAN_REPORT		            = "entry_relateplanreport";
    public static final String ENTRY_RELATE_PLAN_REPORT_ID             = "entry_relateplanreportid";
    public static final String ENTRY_BODY_SYS		                    = "entry_bodysys";
    public static final String ENTRY_REPORT_TYPE		                = "entry_reporttype";
    public static final String ENTRY_REPORT_ORG		                    = "entry_reportorg";
    public static final String ENTRY_REPORT_PERIOD		                = "entry_reportperiod";
    public static final String ENTRY_REFER_PLAN_DATE		            = "entry_referplandate";
    public static final String ENTRY_REFER_PLAN_AMOUNT		            = "entry_referplanamount";

    /**
     * 来源: 不同来源下其他字段不允许编辑
     */
    public static Map<String,Set<String>> DATASOURCE_BUSINESS_FIELD_NOT_EMPTY_DISABLE_MAP = Collections.unmodifiableMap(new HashMap<String, Set<String>>(8) {
        {
            // Keyed by data source code: ten fields for intelligent collect, four for cron plan
            // and two for hand-entered bills, with business type and apply org in all three sets.
            // Each computeIfAbsent call on the map being filled creates the set and returns it. If
            // two of these codes were equal, the second call would get the first set back and the
            // fields would merge.
            Set<String> intelligentSet = computeIfAbsent(InoutCollectDataSourceEnum.INTELLIGENT_COLLECT.getCode(),
                    key -> new HashSet<>(16));
            intelligentSet.add(HEAD_BUSINESS_TYPE);
            intelligentSet.add(HEAD_APPLY_ORG);
            intelligentSet.add(DETAIL_INFO_INOUT_DIRECTION);
            intelligentSet.add(DETAIL_INFO_OP_USER_TYPE);
            intelligentSet.add(DETAIL_INFO_OP_USER_NAME);
            intelligentSet.add(DETAIL_INFO_CURRENCY);
            intelligentSet.add(DETAIL_INFO_EXPECT_DATE);
            intelligentSet.add(DETAIL_INFO_EXPECT_CASH_AMOUNT);
            intelligentSet.add(DETAIL_INFO_CORE_BILL_SUM_AMOUNT);
            intelligentSet.add(DETAIL_INFO_CORE_BILL_REMAIN_CASH_AMT);
            Set<String> cronSet = computeIfAbsent(InoutCollectDataSourceEnum.CRON_PLAN.getCode(),
                    key -> new HashSet<>(8));

            cronSet.add(HEAD_BUSINESS_TYPE);
            cronSet.add(HEAD_APPLY_ORG);
            cronSet.add(DETAIL_INFO_EXPECT_DATE);
            cronSet.add(DETAIL_INFO_EXPECT_CASH_AMOUNT);

            Set<String> handNewSet = computeIfAbsent(InoutCollectDataSourceEnum.HAND_NEW.getCode(),
                    key -> new HashSet<>(8));

            handNewSet.add(HEAD_BUSINESS_TYPE);
            handNewSet.add(HEAD_APPLY_ORG);
        }
    });

    //复制需要清空数据的字段
    public static Set<String> CLEAN_FIELD_FROM_COPY = Collections.unmodifiableSet(new HashSet<String>(8) {
        {
            // Fourteen header keys: creation date, approval and apply status, data source, every
            // source-bill key, the abandon fields, batch number, the approval bill keys and the
            // cron template id.
            add(HEAD_CREATE_DATE);
            add(HEAD_APPROVAL_STATUS);
            add(HEAD_APPLY_STATUS);
            add(HEAD_DATASOURCE);
            add(HEAD_SOURCE_BILL);
            add(HEAD_SOURCE_BILL_ID);
            add(HEAD_SOURCE_BILL_ENTRY_ID);
            add(HEAD_SOURCE_BILL_NUMBER);
            add(HEAD_ABANDON_STATUS);
            add(HEAD_ABANDON_REASON);
            add(HEAD_BATCH_NO);
            add(HEAD_APPROVAL_BILL_NO);
            add(HEAD_APPROVAL_BILL_ID);
            add(HEAD_CRON_TEMPLATE_ID);
        }
    });

    //F7属性
    public static Set<String> F7_FIELDS = Collections.unmodifiableSet(new HashSet<String>(8) {
        {
            add(HEAD_APPLY_ORG);
            add(DETAIL_INFO_FUND_ORG);
            add(DETAIL_INFO_FUND_PURPOSE);
            add(DETAIL_INFO_FEE_PROJECT);
            add(DETAIL_INFO_SETTLE_TYPE);
            add(DETAIL_INFO_OP_USER_NAME);
            // Adds DETAIL_INFO_SETTLE_TYPE a second time; a set keeps one copy, so F7_FIELDS holds
            // eight keys.
            add(DETAIL_INFO_SETTLE_TYPE);
            add(DETAIL_INFO_CURRENCY);
            add(DETAIL_INFO_PROJECT);
        }
    });



    /**
     * Built once while the class loads; it begins
     * id,billno,businesstype,applyorg.id,applyuser.id,createdate and continues in the order below.
     * Fields not joined here, such as expectenddate or approvalbillno, are not in the list.
     */
    public static final String SELECT_FIELDS = String.join(",",
            "id",
            "billno",
            HEAD_BUSINESS_TYPE,
            String.join(".", HEAD_APPLY_ORG, "id"),
            String.join(".", HEAD_APPLY_USER, "id"),
            HEAD_CREATE_DATE,
            "billstatus",
            HEAD_APPROVAL_STATUS,
            HEAD_APPLY_STATUS,
            HEAD_REMARK,
            String.join(".", "creator", "id"),
            "createtime",
            HEAD_DATASOURCE,
            String.join(".", HEAD_SOURCE_BILL, "id"),
            HEAD_SOURCE_BILL_NUMBER,
            HEAD_SOURCE_BILL_ID,
            HEAD_SOURCE_BILL_ENTRY_ID,
            HEAD_ABANDON_STATUS,
            HEAD_ABANDON_REASON,
            HEAD_BATCH_NO,
            String.join(".", DETAIL_INFO_FUND_ORG, "id"),
            DETAIL_INFO_INOUT_DIRECTION,
            String.join(".", DETAIL_INFO_FUND_PURPOSE, "id"),
            String.join(".", DETAIL_INFO_FEE_PROJECT, "id"),
            String.join(".", DETAIL_INFO_SETTLE_TYPE, "id"),
            DETAIL_INFO_OP_USER_TYPE,
            String.join(".", DETAIL_INFO_OP_USER_NAME, "id"),
            String.join(".", DETAIL_INFO_CURRENCY, "id"),
            DETAIL_INFO_EXPECT_DATE,
            DETAIL_INFO_CURRENT_PLAN_DATE,
            DETAIL_INFO_EXPECT_CASH_AMOUNT,
            DETAIL_INFO_CURRENT_PLAN_AMOUNT,
            DETAIL_INFO_CORE_BILL_SUM_AMOUNT,
            DETAIL_INFO_CORE_BILL_REMAIN_CASH_AMT,
            DETAIL_INFO_CONTRACT_NO,
            DETAIL_INFO_CONTRACT_NAME,
            String.join(".", DETAIL_INFO_PROJECT, "id"),
            String.join(".", ENTRY_ENTITY, ENTRY_BATCH_NO),
            String.join(".", ENTRY_ENTITY, ENTRY_RELATE_PLAN_REPORT),
            String.join(".", ENTRY_ENTITY, ENTRY_BODY_SYS),
            String.join(".", ENTRY_ENTITY, ENTRY_RELATE_PLAN_REPORT_ID),
            String.join(".", ENTRY_ENTITY, ENTRY_REPORT_TYPE),
            String.join(".", ENTRY_ENTITY, ENTRY_REPORT_ORG),
            String.join(".", ENTRY_ENTITY, ENTRY_REPORT_PERIOD),
            String.join(".", ENTRY_ENTITY, ENTRY_REFER_PLAN_DATE),
            String.join(".", ENTRY_ENTITY, ENTRY_REFER_PLAN_AMOUNT)
    );

}
