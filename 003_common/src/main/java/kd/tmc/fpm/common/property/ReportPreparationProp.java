/*
 * Keys for the report preparation form. They cover its entity number, head fields for the
 * declaration window, report levels and exchange-rate settings, an entry of execution records with
 * its fields, and the genreportop operation. Apart from the TmcBaseDataProp members it inherits,
 * the class holds only constants.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * Unlike ReportProp, this class has no private constructor, so it can be instantiated or
 * subclassed even though it holds only static members.
 */
public class ReportPreparationProp extends TmcBaseDataProp{

    /**
     * This is the entity number of the form itself; the other keys are field names inside it, and
     * the entry field keys are relative to ENTRYENTITY.
     */
    public static final String FPM_REPORTPREPARATION = "fpm_reportpreparation";

    //表头属性-体系管理
    public static final String HEAD_BODYSYSMANAGE = "bodysysmanage";
    //表头属性-组织汇报类型
    public static final String HEAD_ORGREPORTTYPE = "orgreporttype";
    //表头属性-申报起始时间-日期
    public static final String HEAD_DECLARESTARTDATE = "declarestartdate";
    //表头属性-申报起始时间
    public static final String HEAD_DECLAREDAYS = "declaredays";
    //表头属性-停报截止时间-日期
    public static final String HEAD_STOPREPORTDATE = "stopreportdate";
    //表头属性-停报截止时间
    public static final String HEAD_STOPREPORTDAYS = "stopreportdays";
    //表头属性-默认结束时点
    public static final String HEAD_DEFAULTSTOPREPTIME = "defaultstopreptime";
    //表头属性-是否需要按照本体系汇报组织上传下达子级组织进行估算
    public static final String HEAD_ISACCREPORTSUBDEFINE = "isaccreportsubdefine";
    //表头属性-汇报层级
    public static final String HEAD_REPORTSUBLEVEL = "reportsublevel";
    //表头属性-控制层级结束时点
    public static final String HEAD_CONTRLEVELSTOPREPTIME = "contrlevelstopreptime";
    //表头属性-汇率表
    public static final String HEAD_CONVEXRATETABLE = "convexratetable";
    //表头属性-汇率日期
    public static final String HEAD_CONVEXRATEDATE = "convexratedate";

    //高级控制页签
    public static final String ADVCONAP = "advconap";

    //表头属性-表体-分录
    public static final String ENTRYENTITY = "entryentity";
    //表头属性-表体-分录-时间
    public static final String ENTRYENTITY_EXECTIME = "exectime";
    //表头属性-表体-分录-执行结果
    public static final String ENTRYENTITY_EXECRESULT = "execresult";
    //表头属性-表体-分录-执行结果详细信息
    public static final String ENTRYENTITY_EXECRESULTDETAIL = "execresultdetail";
    //表头属性-表体-分录-查看详情
    public static final String ENTRYENTITY_VIEWDETAIL = "viewdetail";
    //表头属性-表体-分录-操作人员
    public static final String ENTRYENTITY_OPREATEUSER = "opreateuser";
    //表头属性-表体-分录-汇报单据id
    public static final String ENTRYENTITY_PLANREPORTBILLIDS_TAG = "planreportbillids_tag";


    /**
     * 操作
     */
    public static final String OP_GENREPORTOP = "genreportop";
}
