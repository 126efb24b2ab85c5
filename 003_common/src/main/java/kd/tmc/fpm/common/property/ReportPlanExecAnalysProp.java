/*
 * Constant string keys shared with other classes. There is no logic here, so a changed value must
 * still match the page or entity that reads it.
 */
package kd.tmc.fpm.common.property;

public class ReportPlanExecAnalysProp {

    public static final String SIGN_BODYSYSTEM = "bodysystem";
    public static final String SIGN_REPORTTYPE = "reporttype";
    public static final String SIGN_PERIOD = "period";
    public static final String SIGN_CONTAINDETAILREPORTTYPE = "containdetailreporttype";
    public static final String SIGN_ORG = "org";
    public static final String SIGN_FLOW = "flow";
    public static final String SIGN_SUBJECTS = "subjects";
    public static final String SIGN_CURRENCY = "currency";
    public static final String SIGN_REPORTCURRENCY = "reportcurrency";
    public static final String SIGN_COMPANY = "company";
    public static final String SIGN_SETTLEMENTMETHOD = "settlementmethod";
    public static final String SIGN_PLANNVERSION = "plannversion";
    public static final String SIGN_DISPLAYCURRENCY = "displaycurrency";
    public static final String SIGN_AMOUNTUNIT = "amountunit";
    public static final String SIGN_EXRATETABLE = "exratetable";
    public static final String SIGN_EXCHANGERATEDATE = "exchangeratedate";
    public static final String SIGN_FLEXPANELAP = "flexpanelap";
    /**
     * Its value is spreadap, the same string as ReportPlanProp.HEAD_SPREADJS, although the
     * constant names differ.
     */
    public static final String SIGN_SPREADKEY = "spreadap";
    public static final String SIGN_REPORTFILTERAP = "reportfilterap";
    /**
     * exportexcel and refresh have the same values as in ReportPlanSummaryProp and as
     * OP_EXPORTEXCEL and OP_REFRESH in ReportPlanProp.
     */
    public static final String SIGN_EXPORTEXCEL = "exportexcel";
    public static final String SIGN_REFRESH = "refresh";
    /**
     * 分析指标对象
     */
    public static final String SIGN_ANALYSISINDEX = "analysisindex";

}
