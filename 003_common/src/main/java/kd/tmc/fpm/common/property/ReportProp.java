/*
 * Field keys for the plan report bill, plus the fixed list of head properties to load. Head keys
 * come first, then the maindimentry entry and its fields, then the detailentry entry and its
 * fields. getBillHeadProp combines head keys with dotted paths into referenced data. The private
 * constructor keeps the class from being instantiated.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * Extends TmcBillDataProp, like ReportPlanAdjustProp.
 */
public class ReportProp extends TmcBillDataProp{

    /**
     * Private, so only code inside this class can call it.
     */
    private ReportProp() {
    }

    /**
     * 基础属性
     */
    public static final String HEAD_ID = "id";
    public static final String HEAD_REPORTPERIOD = "reportperiod";
    public static final String HEAD_REPORTORG = "reportorg";
    public static final String HEAD_TEMPLATE = "template";
    /**
     * getBillHeadProp loads templatebak, not template.
     */
    public static final String HEAD_TEMPLATE_BAK = "templatebak";
    public static final String HEAD_BODYSYS = "bodysys";
    public static final String HEAD_BILLNO = "billno";
    public static final String HEAD_CURRENCYRANGE = "currencyrange";
    public static final String HEAD_DECLARESTARTDATE = "declarestartdate";
    public static final String HEAD_DECLAREDEADLINE = "declaredeadline";
    public static final String HEAD_PLANSTATUS = "planstatus";
    public static final String HEAD_CURRPROCESSOR = "currprocessor";
    public static final String HEAD_EXCHANGERATEDATE = "exchangeratedate";
    public static final String HEAD_ROLLNUM = "rollnum";
    public static final String HEAD_BILLSTATUS = "billstatus";
    public static final String HEAD_INITFLAG = "initflag";
    public static final String HEAD_PARENTTEMPLATE = "parenttemplate";
    public static final String HEAD_PERIODLIST = "periodlist";
    public static final String HEAD_ATTACHINFO = "attachinfo";
    public static final String HEAD_INFORMANT = "informant";
    public static final String HEAD_CHANGESTATUS = "changestatus";
    public static final String HEAD_REFERENCEPERIOD = "referenceperiod";
    /**
     * 汇报维度
     */
    public static final String HEAD_MAINDIMENTRY = "maindimentry";
    /**
     * These are field names inside maindimentry. ReportPlanAdjustProp's main_ keys mostly reuse
     * them with the main_ prefix, e.g. orgmem and main_orgmem. Some do not line up by name: system
     * against main_bodysys, orgplanamt against main_originalplanamt, and entryreportperiod against
     * main_reportperiod.
     */
    public static final String MAINDIMENTRY_SYSTEM = "system";
    public static final String MAINDIMENTRY_ORGMEM = "orgmem";
    public static final String MAINDIMENTRY_CURRENCYMEM = "currencymem";
    public static final String MAINDIMENTRY_PERIODMEM = "periodmem";
    public static final String MAINDIMENTRY_SUBJECTMEM = "subjectmem";
    public static final String MAINDIMENTRY_COMPANYMEM = "companymem";
    public static final String MAINDIMENTRY_SETTLETYPEMEM = "settletypemem";
    public static final String MAINDIMENTRY_EXTMEM1 = "extmem1";
    public static final String MAINDIMENTRY_EXTMEM2 = "extmem2";
    public static final String MAINDIMENTRY_EXTMEM3 = "extmem3";
    public static final String MAINDIMENTRY_ORGPLANAMT = "orgplanamt";
    public static final String MAINDIMENTRY_PLANAMT = "planamt";
    public static final String MAINDIMENTRY_LOCKAMT = "lockamt";
    public static final String MAINDIMENTRY_REALAMT = "realamt";
    public static final String MAINDIMENTRY_VERSION = "version";
    public static final String MAINDIMENTRY_ORIGINDATAROW = "origindatarow";
    public static final String MAINDIMENTRY_ORIGINDATACOL = "origindatacol";
    public static final String MAINDIMENTRY_EFFECTFLAG = "effectflag";
    public static final String MAINDIMENTRY_ENTRYREPORTPERIOD = "entryreportperiod";
    public static final String MAINDIMENTRY_ENTRYMAINTABLE = "maintable";
    public static final String MAINDIMENTRY_ENTRYAMOUNTUNIT = "amountunit";
    public static final String MAINDIMENTRY_PLANREFERENCEAMT = "planreferenceamt";
    public static final String MAINDIMENTRY_SOURCEID = "sourceid";
    /**
     * Its value is the sourceid key with _tag appended.
     */
    public static final String MAINDIMENTRY_SOURCEID_TAG = "sourceid_tag";
    /**
     * 明细维度
     */
    public static final String HEAD_DETAILENTRY = "detailentry";
    /**
     * These are field names inside detailentry. Each of the seventeen detail fields here has a
     * counterpart in ReportPlanAdjustProp with the detail_ prefix, e.g. opusertype and
     * detail_opusertype.
     */
    public static final String DETAILENTRY_MAINDIMDATAID = "maindimdataid";
    public static final String DETAILENTRY_OPUSERTYPE = "opusertype";
    public static final String DETAILENTRY_OPUSERNAME = "opusername";
    //业务伙伴
    public static final String DETAILENTRY_BUSINESSPARTNER = "businesspartner";
    public static final String DETAILENTRY_BANKCATE = "bankcate";
    public static final String DETAILENTRY_CONTRACTNO = "contractno";
    public static final String DETAILENTRY_CONTRACTNAME = "contractname";
    public static final String DETAILENTRY_PLANDATE = "plandate";
    public static final String DETAILENTRY_BANKACCOUNT = "bankaccount";
    public static final String DETAILENTRY_DETAILEXT1 = "detailext1";
    public static final String DETAILENTRY_DETAILEXT2 = "detailext2";
    public static final String DETAILENTRY_DETAILEXT3 = "detailext3";
    public static final String DETAILENTRY_DETAILEXT4 = "detailext4";
    public static final String DETAILENTRY_DETAILEXT5 = "detailext5";
    public static final String DETAILENTRY_DETAILEXT6 = "detailext6";
    public static final String DETAILENTRY_DETAILEXT7 = "detailext7";
    public static final String DETAILENTRY_DETAILEXT8 = "detailext8";
    public static final String DETAILENTRY_REMARK = "remark";

    /**
     * Returns a new array on each call, so a caller can change its copy without affecting other
     * callers; it holds 25 entries.
     */
    public static String[] getBillHeadProp(){
        // Plain keys load head fields, and dotted keys reach through a reference:
        // reportperiod.reporttype reads reporttype from the referenced period, and
        // currencyrange.fbasedataid.sourceid goes two levels in. name and exratetable are literals
        // with no constant in this class. templatebak is listed but template is not, so reading
        // template from a loaded head needs it added here.
        return new String[] {HEAD_ID,
                "name",
                HEAD_BODYSYS,
                "exratetable",
                ReportProp.HEAD_EXCHANGERATEDATE,
                HEAD_ATTACHINFO,
                HEAD_REPORTPERIOD,
                HEAD_REPORTPERIOD + ".reporttype",
                HEAD_DECLARESTARTDATE,
                HEAD_DECLAREDEADLINE,
                HEAD_INITFLAG,
                HEAD_PLANSTATUS,
                HEAD_BILLSTATUS,
                HEAD_PARENTTEMPLATE,
                HEAD_REFERENCEPERIOD,
                HEAD_PARENTTEMPLATE + ".amountunit",
                HEAD_REPORTORG,
                HEAD_PERIODLIST,
                HEAD_TEMPLATE_BAK,
                HEAD_PERIODLIST + ".fbasedataid",
                HEAD_CURRENCYRANGE,
                HEAD_CURRENCYRANGE + ".fbasedataid",
                HEAD_CURRENCYRANGE + ".fbasedataid.sourceid",
                HEAD_CURRENCYRANGE + ".fbasedataid.id",
                HEAD_INFORMANT
        };
    }

}
