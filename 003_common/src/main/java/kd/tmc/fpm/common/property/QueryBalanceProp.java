/*
 * Key strings for a page that queries plan, lock, real and available amounts. Its entry_ grid
 * carries report, body system, member, period strategy and control settings. Its detail_ grid
 * carries the detail dimensions and extension fields. Every grid key is its prefix plus a suffix,
 * e.g. ENTRY_ENTITY is entry_entryentity and DETAIL_PLAN_AMT is detail_planamt, so suffixes shared
 * by both grids, such as planamt, reportid and subjectmem, stay distinct. Prefix and suffix are
 * both constants, so each concatenation is a compile-time constant that referencing classes copy
 * in, and a changed prefix reaches them only when they are recompiled.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * 查询预算占用及可用额度
 */
public class QueryBalanceProp extends TmcBaseDataProp {

    /**
     * The only key here without a prefix; its value is the same plain refresh string as
     * InoutBaseProp.OPERATOR_REFRESH and FundPositionTableProp.SIGN_REFRESH.
     */
    public static final String TOOL_BAR_REFRESH_KEY = "refresh";

    /**
     * 分录字段列表字段前缀
     */
    public static final String ENTRY_PREFIX = "entry_";

    /**
     * 预算明细字段前缀
     */
    public static final String DETAIL_PREFIX = "detail_";

    /**
     * 分录字段列表字段实体
     */
    public static final String ENTRY_ENTITY = ENTRY_PREFIX + "entryentity";

    /**
     * 分录数据id
     */
    public static final String ENTRY_DATA_ID = ENTRY_PREFIX + "dataid";

    /**
     * 分录报表id
     */
    public static final String ENTRY_REPORT_ID = ENTRY_PREFIX + "reportid";

    /**
     * 分录报表体系
     */
    public static final String ENTRY_BODY_SYS = ENTRY_PREFIX + "bodysys";

    /**
     * 分录组织
     */
    public static final String ENTRY_ORG_MEM = ENTRY_PREFIX + "orgmem";

    /**
     * 分录科目
     */
    public static final String ENTRY_SUBJECT_MEM = ENTRY_PREFIX + "subjectmem";

    /**
     * 分录币别
     */
    public static final String ENTRY_CURRENCY_MEM = ENTRY_PREFIX + "currencymem";

    /**
     * 分录期间
     */
    public static final String ENTRY_PERIOD_MEM = ENTRY_PREFIX + "periodmem";

    /**
     * 分录期间策略
     */
    public static final String ENTRY_PERIOD_STRATEGY = ENTRY_PREFIX + "periodstrategy";

    /**
     * 分录控制强度
     */
    public static final String ENTRY_CONTROL_INTENSITY = ENTRY_PREFIX + "controlintensity";

    /**
     * 分录控制系数
     */
    public static final String ENTRY_CONTROL_COEFFICIENT = ENTRY_PREFIX + "controlcoefficient";

    /**
     * 分录预算控制依据
     */
    public static final String ENTRY_DETAIL_CONTROL_BASIS = ENTRY_PREFIX + "detailcontrolbasis";

    /**
     * 分录预算额
     */
    public static final String ENTRY_PLAN_AMT = ENTRY_PREFIX + "planamt";

    /**
     * 分录占用额
     */
    public static final String ENTRY_LOCK_AMT = ENTRY_PREFIX + "lockamt";

    /**
     * 分录实占额
     */
    public static final String ENTRY_REAL_AMT = ENTRY_PREFIX + "realamt";

    /**
     * 分录可用额
     */
    public static final String ENTRY_AVAILABLE_AMT = ENTRY_PREFIX + "availableamt";

    /**
     * 分录金额单位
     */
    public static final String ENTRY_AMT_UNIT = ENTRY_PREFIX + "amtunit";

    /**
     * 预算明细字段列表字段实体
     */
    public static final String DETAIL_ENTRY_ENTITY = DETAIL_PREFIX + "entryentity";

    /**
     * 明细报表id
     */
    public static final String DETAIL_REPORT_ID = DETAIL_PREFIX + "reportid";

    /**
     * 明细数据id
     */
    public static final String DETAIL_DATA_ID = DETAIL_PREFIX + "dataid";

    /**
     * 明细科目
     */
    public static final String DETAIL_SUBJECT_MEM = DETAIL_PREFIX + "subjectmem";

    /**
     * 明细公司
     */
    public static final String DETAIL_COMPANY_MEM = DETAIL_PREFIX + "companymem";

    /**
     * 明细结算方式
     */
    public static final String DETAIL_SETTLE_TYPE_MEM = DETAIL_PREFIX + "settletypemem";

    /**
     * 明细扩展字段1
     */
    public static final String DETAIL_EXT_MEM1 = DETAIL_PREFIX + "extmem1";

    /**
     * 明细扩展字段2
     */
    public static final String DETAIL_EXT_MEM2 = DETAIL_PREFIX + "extmem2";

    /**
     * 明细扩展字段3
     */
    public static final String DETAIL_EXT_MEM3 = DETAIL_PREFIX + "extmem3";

    /**
     * 明细操作用户类型
     */
    public static final String DETAIL_OP_USER_TYPE = DETAIL_PREFIX + "opusertype";

    /**
     * 明细操作用户名称
     */
    public static final String DETAIL_OP_USERNAME = DETAIL_PREFIX + "opusername";

    /**
     * 明细银行档案类别
     */
    public static final String DETAIL_BANK_CATE = DETAIL_PREFIX + "bankcate";

    /**
     * 明细业务往来方
     */
    public static final String DETAIL_BUSINESS_PARTNER = DETAIL_PREFIX + "businesspartner";

    /**
     * 明细合同编码
     */
    public static final String DETAIL_CONTRACT_NO = DETAIL_PREFIX + "contractno";

    /**
     * 明细合同名称
     */
    public static final String DETAIL_CONTRACT_NAME = DETAIL_PREFIX + "contractname";

    /**
     * 明细计划日期
     */
    public static final String DETAIL_PLAN_DATE = DETAIL_PREFIX + "plandate";

    /**
     * 明细银行账户
     */
    public static final String DETAIL_BANK_ACCOUNT = DETAIL_PREFIX + "bankaccount";

    /**
     * 明细扩展字段-1
     */
    public static final String DETAIL_DETAIL_EXT1 = DETAIL_PREFIX + "detailext1";

    /**
     * 明细扩展字段-2
     */
    public static final String DETAIL_DETAIL_EXT2 = DETAIL_PREFIX + "detailext2";

    /**
     * 明细扩展字段-3
     */
    public static final String DETAIL_DETAIL_EXT3 = DETAIL_PREFIX + "detailext3";

    /**
     * 明细扩展字段-4
     */
    public static final String DETAIL_DETAIL_EXT4 = DETAIL_PREFIX + "detailext4";

    /**
     * 明细扩展字段-5
     */
    public static final String DETAIL_DETAIL_EXT5 = DETAIL_PREFIX + "detailext5";

    /**
     * 明细扩展字段-6
     */
    public static final String DETAIL_DETAIL_EXT6 = DETAIL_PREFIX + "detailext6";

    /**
     * 明细扩展字段-7
     */
    public static final String DETAIL_DETAIL_EXT7 = DETAIL_PREFIX + "detailext7";

    /**
     * 明细扩展字段-8
     */
    public static final String DETAIL_DETAIL_EXT8 = DETAIL_PREFIX + "detailext8";

    /**
     * 明细预算额
     */
    public static final String DETAIL_PLAN_AMT = DETAIL_PREFIX + "planamt";

    /**
     * 明细占用额
     */
    public static final String DETAIL_LOCK_AMT = DETAIL_PREFIX + "lockamt";

    /**
     * 明细实占额
     */
    public static final String DETAIL_REAL_AMT = DETAIL_PREFIX + "realamt";

    /**
     * 明细可用额
     */
    public static final String DETAIL_AVAILABLE_AMT = DETAIL_PREFIX + "availableamt";

}
