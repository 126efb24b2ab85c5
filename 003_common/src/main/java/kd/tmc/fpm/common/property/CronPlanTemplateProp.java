/*
 * Declares operation keys, three separators, upper-case parameter names, head and entry keys, and
 * two tables built once at class load. GENERATE_FILED_MAP pairs 21 keys with a second string, and
 * F7_FIELDS holds eight of those same keys. The class extends InoutBaseProp.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CronPlanTemplateProp extends InoutBaseProp {

    public static final String OPERATOR_BATCH_EDIT = "batchedit";

    public static final String OPERATOR_GENERATE_COLL_BILL = "generatecollbill";

    public static final String OPERATOR_VIEW_GENERATED_RECORD = "viewgeneratedrecord";

    public static final String FIELD_SEPARATOR = ",";

    public static final String DATABASE_FIELD_SEPARATOR = ".";

    /**
     * Underscore also occurs inside values such as entry_relatebillid, so splitting that key on
     * this separator yields entry and relatebillid.
     */
    public static final String SPLIT_FIELD_SEPARATOR = "_";

    /**
     * These three constants hold their own names as values. GENERATE_COLLECT_PLAN_PARAM_APPLY_ORG
     * instead holds the shorter APPLY_ORG.
     */
    public static final String GENERATE_OPEN_VIEW = "GENERATE_OPEN_VIEW";

    public static final String GENERATE_OPERATOR_VARIABLE_DAYS = "GENERATE_OPERATOR_VARIABLE_DAYS";

    public static final String GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID = "GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID";

    public static final String GENERATE_COLLECT_PLAN_PARAM_APPLY_ORG = "APPLY_ORG";

    public static final String GENERATE_PAGE_APPLY_ORG_RANGE = "applyorgrange";

    public static final String GENERATE_PAGE_FUTURE_DAYS = "futuredays";

    /**
     * 启用
     */
    public static final String HEAD_ENABLE = "enable";

    public static final String CRON_ID = "cronid";

    public static final String ENTRY_ENTITY = "entryentity";

    public static final String HEAD_INOUT_CYCLE = "inoutcycle";

    public static final String HEAD_REPEAT_CYCLE = "repeatcycle";

    public static final String HEAD_FIRST_EXPECT_DATE = "firstexpectdate";

    public static final String HEAD_EXPIRE_DATE = "expiredate";

    public static final String HEAD_FUTURE_THREE_EXPECT_DATE = "futurethreeexpectdate";

    public static final String HEAD_OTHER_INFO = "otherinfo";

    public static final String HEAD_RECENT_RECORD_EXPECT_DATE = "recentrecordexpectdate";

    /**
     * Entry keys carry entry_ inside the value itself, while head keys do not.
     */
    public static final String ENTRY_RELATE_BILL_ID = "entry_relatebillid";

    public static final String ENTRY_RELATE_BILL_NO = "entry_relatebillno";

    public static final String ENTRY_CREATE_TIME = "entry_createtime";

    public static final Map<String, String> GENERATE_FILED_MAP;

    public static final Set<String> F7_FIELDS;

    static {
        // Only two of the 21 keys get a non-empty value: id maps to crontemplateid and
        // currentplandate maps to itself. The other 19 map to an empty string. A capacity of 32
        // keeps 21 entries under the 24-entry resize threshold.
        Map<String, String> map = new HashMap<>(32);
        // 业务类型
        map.put("businesstype", "");
        // 申请组织
        map.put("applyorg", "");
        // 申请人
        map.put("applyuser", "");
        // 申请日期
        map.put("createdate", "");
        // 模板ID
        map.put("id", "crontemplateid");
        // 资金组织
        map.put("fundorg", "");
        // 收支方向
        map.put("inoutdirection", "");
        // 资金用途
        map.put("fundpurpose", "");
        // 费用项目
        map.put("feeproject", "");
        // 结算方式
        map.put("settletype", "");
        // 经办人类型
        map.put("opusertype", "");
        // 经办人名称
        map.put("opusername", "");
        // 币别
        map.put("currency", "");
        // 明细当前执行日期
        map.put("currentplandate", "currentplandate");
        // 现金流量期望金额
        map.put("expectcashamount", "");
        // 计划金额
        map.put("currentplanamount", "");
        // 统计汇总金额
        map.put("corebillsumamount", "");
        // 核心单据剩余现金流量总额
        map.put("corebillremaincashamt", "");
        // 合同号
        map.put("contractno", "");
        // 合同名称
        map.put("contractname", "");
        // 项目
        map.put("project", "");
        // After wrapping, put or remove on GENERATE_FILED_MAP throws
        // UnsupportedOperationException.
        GENERATE_FILED_MAP = Collections.unmodifiableMap(map);
        // A capacity of 8 has a default resize threshold of 6, so the set resizes once while
        // taking its eight distinct names; its contents are unaffected.
        Set<String> f7Fields = new HashSet<>(8);
        f7Fields.add("applyorg");
        f7Fields.add("fundorg");
        f7Fields.add("fundpurpose");
        f7Fields.add("feeproject");
        f7Fields.add("settletype");
        f7Fields.add("opusername");
        // settletype was already added, so this add returns false and the set keeps eight names.
        f7Fields.add("settletype");
        f7Fields.add("currency");
        // Each of the eight names is also a GENERATE_FILED_MAP key whose value there is an empty
        // string.
        f7Fields.add("project");
        F7_FIELDS = Collections.unmodifiableSet(f7Fields);
    }

}
