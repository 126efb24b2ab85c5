/*
 * Shared key strings for the income and expense plan bills: standard operation keys, header fields
 * and detail fields. InOutPlanCollectProp inherits them and builds its lookup sets and select list
 * from the HEAD_ and DETAIL_INFO_ keys. The class holds no state and has no methods.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * 资金收支计划
 * 基类属性
 */
public class InoutBaseProp extends TmcBillDataProp {

    /**--------------------------------操作--------------------------------**/

    public static final String OPERATOR_DELETE = "delete";
    public static final String OPERATOR_SAVE = "save";
    public static final String OPERATOR_DISABLE = "disable";
    public static final String OPERATOR_ENABLE = "enable";//启用
    public static final String OPERATOR_COPY = "copy";
    public static final String OPERATOR_MODIFY = "modify";
    public static final String OPERATOR_SUBMIT = "submit";
    public static final String OPERATOR_AUDIT = "audit";
    public static final String OPERATOR_UN_AUDIT = "unaudit";
    public static final String OPERATOR_REFRESH = "refresh";




    /**--------------------------------基本信息字段--------------------------------**/
    public static final String HEAD_BUSINESS_TYPE = "businesstype";
    /**
     * HEAD_BUSINESS_TYPE and HEAD_APPLY_ORG appear in every data-source set of
     * InOutPlanCollectProp, so changing them changes which fields that map marks as not editable.
     */
    public static final String HEAD_APPLY_ORG = "applyorg";
    public static final String HEAD_APPLY_USER = "applyuser";
    public static final String HEAD_CREATE_DATE = "createdate";
    public static final String HEAD_REMARK = "remark";

    /**--------------------------------明细信息字段--------------------------------**/
    public static final String DETAIL_INFO_FUND_ORG = "fundorg";
    /**
     * InOutPlanCollectProp selects referenced detail keys such as fundorg as fundorg.id. It
     * selects inoutdirection, opusertype, the dates, the amounts and the contract texts without a
     * suffix.
     */
    public static final String DETAIL_INFO_INOUT_DIRECTION = "inoutdirection";
    public static final String DETAIL_INFO_FUND_PURPOSE = "fundpurpose";
    public static final String DETAIL_INFO_FEE_PROJECT = "feeproject";
    public static final String DETAIL_INFO_SETTLE_TYPE = "settletype";
    public static final String DETAIL_INFO_OP_USER_TYPE = "opusertype";
    public static final String DETAIL_INFO_OP_USER_NAME = "opusername";
    public static final String DETAIL_INFO_CURRENCY = "currency";
    public static final String DETAIL_INFO_EXPECT_DATE = "expectdate";
    /**
     * Unlike expectdate, expectenddate is not joined into InOutPlanCollectProp.SELECT_FIELDS.
     */
    public static final String DETAIL_INFO_EXPECT_END_DATE = "expectenddate";
    public static final String DETAIL_INFO_CURRENT_PLAN_DATE = "currentplandate";
    public static final String DETAIL_INFO_EXPECT_CASH_AMOUNT = "expectcashamount";
    public static final String DETAIL_INFO_CURRENT_PLAN_AMOUNT = "currentplanamount";
    public static final String DETAIL_INFO_CORE_BILL_SUM_AMOUNT = "corebillsumamount";
    public static final String DETAIL_INFO_CORE_BILL_REMAIN_CASH_AMT = "corebillremaincashamt";
    public static final String DETAIL_INFO_CONTRACT_NO = "contractno";
    public static final String DETAIL_INFO_CONTRACT_NAME = "contractname";
    public static final String DETAIL_INFO_PROJECT = "project";

    /**
     * Entry-level key; InOutPlanCollectProp selects it as entryentity.entry_batchno, apart from
     * the header batchno.
     */
    public static final String ENTRY_BATCH_NO = "entry_batchno";






}
