/*
 * Head, entry and operation keys for the report plan form. Head keys come first, then the
 * changeentry entry and its five fields, then the OP_ constants naming operations. The class adds
 * only constants to TmcBaseDataProp.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class ReportPlanProp extends TmcBaseDataProp {

    /**
     * 表头属性
     */
    public static final String HEAD_SPREADJS = "spreadap";
    //体系
    public static final String HEAD_BODYSYS = "bodysys";
    //汇报组织
    public static final String HEAD_REPORTORG = "reportorg";
    //汇报期间
    public static final String HEAD_REPORTPERIOD = "reportperiod";
    //金额单位
    public static final String HEAD_AMTUNITS = "amtunits";
    //创建人
    public static final String HEAD_CREATOR = "creator";
    //汇报类型
    public static final String HEAD_REPORTTYPE = "reporttype";
    //名称
    public static final String HEAD_NAME = "name";
    //币种范围
    public static final String HEAD_CURRENCYRANGE = "currencyrange";
    //单据状态
    public static final String HEAD_BILLSTATUS = "billstatus";
    //汇报时间
    public static final String HEAD_REPORTTIME = "reporttime";
    //最后变更
    public static final String HEAD_LASTMODIFY = "lastmodify";
    //所属公司
    public static final String HEAD_COMPANY = "company";
    //汇报编号
    public static final String HEAD_REPORTID = "reportid";
    //自定义页维度一层
    public static final String HEAD_PAGEDIM1 = "pagedim1";
    //自定义页维度二层
    public static final String HEAD_PAGEDIM2 = "pagedim2";
    //管控状态
    public static final String HEAD_PLANSTATUS = "planstatus";
    //表样
    public static final String HEAD_TEMPLATE = "template";

    /**
     * 表体属性
     */
    public static final String ENTRY_CHANGEENTRY = "changeentry";
    /**
     * The five ENTRY_ keys are field names inside the changeentry entry declared above, so they
     * are reached through that entry rather than from the head.
     */
    public static final String ENTRY_CHANGEID = "changeid";
    public static final String ENTRY_CHANGECREATOR = "changecreator";
    public static final String ENTRY_CHANGENO = "changeno";
    public static final String ENTRY_CHANGEREASON = "changereason";
    public static final String ENTRY_CHANGECREATDATE = "changecreatdate";

    /**
     * Operation keys are compared by exact string. save, submit and audit share their values with
     * constants in ReportPlanAdjustProp, and refresh and exportexcel share theirs with the SIGN_
     * constants in the analysis and summary classes.
     */
    public static final String OP_SAVE = "save";
    public static final String OP_SUBMIT = "submit";
    public static final String OP_UNSUBMIT = "unsubmit";
    public static final String OP_REFRESH = "refresh";
    public static final String OP_AUDIT = "audit";
    public static final String OP_UNAUDIT = "unaudit";
    public static final String OP_VIEWFLOWWORK = "viewflowwork";
    public static final String OP_ADDATTACH = "addattach";
    public static final String OP_LINK_SEARCH_CHILD = "linksearchchild";
    /**
     * This is the lower-case deleterows, not the mixed-case deleteRows callback id in
     * ReportPlanAdjustProp.
     */
    public static final String OP_DELETEROWS = "deleterows";
    public static final String OP_EXPORTEXCEL = "exportexcel";
    public static final String OP_SMARTPLANGETVAL = "smartplangetval";
    public static final String OP_SHOWMAPSET = "showmapset";
    public static final String OP_TRACKUPOP = "trackupop";
    public static final String OP_SHOWSMARTGETVERSION = "showsmartgetversion";
    public static final String OP_SHOWINOUTCOLL = "showinoutcoll";
}
