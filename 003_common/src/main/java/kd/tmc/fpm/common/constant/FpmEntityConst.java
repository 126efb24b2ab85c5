/*
 * Gathers entity identifiers as public string constants, most prefixed fpm_ and one prefixed cas_.
 * The values are not all distinct: five deprecated names hold fpm_member, the same value as
 * ENTITY_FPM_MEMBER, so any of them reaches the same entity. The class has no state or methods,
 * only compile-time constants. Java inlines these into the classes that use them, so a changed
 * value takes effect there only after those classes are recompiled.
 */
package kd.tmc.fpm.common.constant;

public class FpmEntityConst {

    public static final String ENTITY_ORGREPORTTYPE = "fpm_orgreporttype";

    public static final String ENTITY_BODYSYSMANAGE = "fpm_bodysysmanage";

    public static final String ENTITY_DIMENSIONMEMBER = "fpm_dimensionmember";

    /**
     * Deprecated. Its value lacks the trailing s of ENTITY_DETAILPLANFIELDS, so the two name
     * different entities.
     */
    @Deprecated
    public static final String ENTITY_DETAILPLANFIELD = "fpm_detailplanfield";

    public static final String ENTITY_CUSTOMENUM = "fpm_customenum";

    public static final String ENTITY_PERIOD_BATCHADD = "fpm_period_batchadd";

    /**
     * This name and the next three deprecated names all equal ENTITY_FPM_MEMBER, so replacing them
     * with that constant keeps the same value.
     */
    @Deprecated
    public static final String ENTITY_MEMBERTEMPLETE = "fpm_member";

    @Deprecated
    public static final String ENTITY_PERIODMEMBER = "fpm_member";

    @Deprecated
    public static final String ENTITY_SUBJECTMEMBER = "fpm_member";

    @Deprecated
    public static final String ENTITY_SETLEMENTMEMBER = "fpm_member";

    /**
     * The only value here without the fpm_ prefix.
     */
    public static final String ENTITY_FUNDFLOWITEM = "cas_fundflowitem";

    // 维度实体
    public static final String ENTITY_FPM_DIMENSION = "fpm_dimension";
    /**
     * The annotation applies to ENTITY_FPM_ORGMEMBER below the comment, which also equals
     * fpm_member.
     */
    @Deprecated
    // 组织维度成员表
    public static final String ENTITY_FPM_ORGMEMBER = "fpm_member";
    // 科目公式表
    public static final String ENTITY_FPM_SUBJECTFORMULA = "fpm_subjectformula";
    // 模板基础信息表
    public static final String ENTITY_FPM_TEMPLATEBASEINFO = "fpm_templatebaseinfo";
    // 模板实体
    public static final String ENTITY_FPM_TEMPLATE = "fpm_template";
    // 模板备份
    public static final String ENTITY_FPM_TEMPLATE_BAK = "fpm_template_bak";
    // 币别维度成员模板
    public static final String ENTITY_FPM_CURRENCYMEMBER = "fpm_currencymember";
    // 模板基础信息实体
    public static final String ENTITY_FPM_TEMPLATEBASE = "fpm_templatebase";
    // 模板明细
    public static final String ENTITY_FPM_TEMPLATE_DETAIL = "fpm_template_detail";
    //模板维度与布局关系
    public static final String ENTITY_FPM_DIMLAYOUT = "fpm_dimlayout";
    // 模板筛选
    public static final String ENTITY_FPM_TEMPLATE_FIXED = "fpm_template_fixed";
    public static final String ENTITY_FPM_ACCOUNTPROPSETTING = "fpm_accountpropsetting";
    // 详细方案字段维护
    public static final String ENTITY_DETAILPLANFIELDS = "fpm_detailplanfields";
    /**
     * Same identifier as ENTITY_DETAILPLANFIELDS with a _db suffix, so the two are distinct
     * entities.
     */
    public static final String ENTITY_DETAILPLANFIELDS_DB = "fpm_detailplanfields_db";
    //模板公式的报表分录别名
    public static final String ENTITY_FPM_TEMPLATEASSIGNRPTB = "fpm_templateassignrpt";

    /**
     * 树OF中间实体
     */
    public static final String ENTITY_FPM_TREEDATASELECT = "fpm_treedataselect";

    /**
     * fpm_report_process only extends this value with a suffix. They are separate identifiers, and
     * neither is built from the other at runtime.
     */
    public static final String ENTITY_FPM_REPORT = "fpm_report";

    public static final String ENTITY_FPM_REPORT_PROCESS = "fpm_report_process";

    public static final String ENTITY_FPM_REPORTPREPARATION = "fpm_reportpreparation";

    public static final String ENTITY_FPM_REPORTPLAN = "fpm_reportplan";

    /**
     * Current name for fpm_member. The deprecated aliases above hold the same string.
     */
    public static final String ENTITY_FPM_MEMBER = "fpm_member";

    public static final String ENTITY_FPM_MEMBERSUBJECT = "fpm_membersubject";

    public static final String ENTITY_FPM_MODIFYDECLARETIME = "fpm_modifydeclaretime";

    public static final String ENTITY_FPM_REPORTATTACHMENT = "fpm_reportattachment";

    public static final String ENTITY_FPM_MATCHRULE = "fpm_matchrule";

    public static final String ENTITY_FPM_EXECUTEPLAN = "fpm_executeplan";

    public static final String ENTITY_FPM_ABNORMAL_CONDITION = "fpm_abnormal_condition";

    /**
     * The value leaves out the underscores that the constant name has between control, way and
     * config.
     */
    public static final String ENTITY_FPM_CONTROL_WAY_CONFIG = "fpm_controlwayconfig";

    public static final String ENTITY_FPM_BATCH_SET = "fpm_batchset";

    public static final String ENTITY_FPM_BILL_OPERATION = "fpm_billoperation";

    public static final String ENTITY_FPM_EXECUTETIME = "fpm_executetime";

    public static final String ENTITY_FPM_LINKSUBREPORT = "fpm_linksubreport";

    public static final String ENTITY_FPM_QUERYBALANCE = "fpm_querybalance";
    //申请单调整表
    public static final String ENTITY_FPM_REPORTPLAN_ADJUST = "fpm_reportplan_adjust";

    public static final String ENTITY_FPM_EXPORTPROGRESS = "fpm_exportprogress";
    //收支计划汇总数据
    public static final String ENTITY_FPM_INOUTCOLLECT = "fpm_inoutcollect";
    //汇总--智能汇总规则
    public static final String ENTITY_FPM_INTELLIGENTCOLLECT = "fpm_intelligentcollect";
    //智能汇总--定时配置表
    public static final String ENTITY_FPM_CRONPLANGENERATE = "fpm_cronplangenerate";
    //智能汇总--定时维护表
    public static final String ENTITY_FPM_CRONPLANMAINTAIN = "fpm_cronplanmaintain";
    //作废原因
    public static final String ENTITY_FPM_ABANDONREASON = "fpm_abandonreason";
    //审批处理
    public static final String ENTITY_FPM_APPROVALDISPOSE = "fpm_approvaldispose";
    //智能汇总
    public static final String ENTITY_FPM_SMARTCOLLECT = "fpm_smartcollect";
    //执行智能汇总
    public static final String ENTITY_FPM_EXECSMARTCOLLECT = "fpm_execsmartcollect";
    //智能汇总日志表
    public static final String ENTITY_FPM_COLLECTLOG = "fpm_collectlog";
}
