/*
 * Extends TmcBillDataProp with string keys for record links, matching settings, member keys ending
 * in mem, amount and rate keys, bill information keys and eight numbered detailext keys. It also
 * declares the bizinfoentry entry name with two keys and a comma separator. Values are lower case
 * and mostly repeat the constant's suffix.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

public class ExecutePlanProp extends TmcBillDataProp {

    /**头的字段标识 relaterecordid */
    public final static String HEAD_RELATE_RECORD_ID = "relaterecordid";
    /**头的字段标识 originalrecordid */
    public final static String HEAD_ORIGINAL_RECORD_ID ="originalrecordid";
    /**逗号分隔符 */
    public final static String HEAD_FIELD_SEPARATOR=",";

    /**执行操作(option)_匹配规则 accuratematch */
    public final static String HEAD_ACCURATE_MATCH="accuratematch";

    /**匹配单据维度 matcheddimensions*/
    public final static String HEAD_MATCHED_DIMENSIONS="matcheddimensions";

    /**匹配明细字段 matchdetailfields*/
    public final static String HEAD_MATCH_DETAIL_FIELDS="matchdetailfields";



    /**
     * HEAD_BODYSYS in DetailPlanFieldsProp and in DetailPlanFieldDyBillProp holds the same bodysys
     * text, so these strings compare equal across the classes.
     */
    public final static String HEAD_BODYSYS="bodysys";
    //执行操作
    public final static String HEAD_PLANEXECUTEOP="planexecuteop";
    //执行日期
    public final static String HEAD_EXECUTEDATE="executedate";

    /**
     * oldexecuterecordnumber is separate from relaterecordid and originalrecordid above; none of
     * the three is derived from another.
     */
    public final static String HEAD_OLDEXECUTERECORDNUMBER="oldexecuterecordnumber";
    //执行操作状态
    public final static String HEAD_EXECUTEOPERATORSTATUS="executeoperatorstatus";
    //面单匹配规则
    public final static String HEAD_BILLMATCHRULE="billmatchrule";
    //业务单据ID
    public final static String HEAD_BIZBILLID="bizbillid";

    public final static String HEAD_VERSION="version";

    public final static String HEAD_REPORTORG="reportorg";

    public final static String HEAD_EXECTUEFAILREASON="exectuefailreason";

    /**
     * Same value as ENTRY_NAME_BIZINFOENTRY below, so either constant yields bizinfoentry.
     */
    public final static String HEAD_BIZINFOENTRY="bizinfoentry";

    public final static String HEAD_DELETEFLAG="deleteflag";

    // 申报来源
    public static final String HEAD_BILLBIZETYPE ="billbizetype";

    // 原报表数据id
    public static final String HEAD_REPORTDATAID ="reportdataid";
    // 报表类型
    public static final String HEAD_REPORTTYPE ="reporttype";

    /**
     * reportperiod and the periodmem key that follows are two distinct keys.
     */
    public static final String HEAD_REPORTPERIOD ="reportperiod";
        //"期间维度"
    public static final String HEAD_PERIODMEM ="periodmem";

    //组织成员
    public static final String HEAD_ORGMEM ="orgmem";
    //币别成员
    public static final String HEAD_CURRENCYMEM ="currencymem";
    //科目成员
    public static final String HEAD_SUBJECTMEM ="subjectmem";
    //公司成员
    public static final String HEAD_COMPANYMEM ="companymem";
    //结算方式
    public static final String HEAD_SETTLETYPEMEM ="settletypemem";

    /**
     * realamt is distinct from realamtbase, declared near the end; the two differ only by the base
     * suffix.
     */
    public final static String HEAD_REALAMT="realamt";

    public final static String HEAD_RATEDATE="ratedate";

    public final static String HEAD_RATE="rate";

    ////////////////////////////////
    ///////单据信息相关常量字段//////////
    ////////////////////////////////

    //经办人类型
    public final static String HEAD_OPUSERTYPE="opusertype";

    //经办人名称
    public final static String HEAD_OPUSERNAME="opusername";

    //银行类别
    public final static String HEAD_BANKCATE="bankcate";

    //合同号
    public final static String HEAD_CONTRACTNO="contractno";

    //合同名称
    public final static String HEAD_CONTRACTNAME="contractname";

    //收付方
    public final static String HEAD_BUSINESSPARTNER="businesspartner";

    //计划执行日期
    public final static String HEAD_PLANDATE="plandate";


    //////////补充字段//////////////
    public final static String HEAD_DETAILEXT1 ="detailext1";
    public final static String HEAD_DETAILEXT2 ="detailext2";
    public final static String HEAD_DETAILEXT3 ="detailext3";
    public final static String HEAD_DETAILEXT4 ="detailext4";
    public final static String HEAD_DETAILEXT5 ="detailext5";
    public final static String HEAD_DETAILEXT6 ="detailext6";
    public final static String HEAD_DETAILEXT7 ="detailext7";
    /**
     * Last of the series detailext1 to detailext8: extension n is detailext followed by n, so 3
     * gives detailext3. No ninth key is declared.
     */
    public final static String HEAD_DETAILEXT8 ="detailext8";

    /**
     * bizbillcode is separate from bizbillid, held by HEAD_BIZBILLID.
     */
    public final static String HEAD_BIZBILLCODE ="bizbillcode";

    public final static String HEAD_ENTRYTYPENUMBER ="entrytypenumber";

    public final static String HEAD_ENTRYTYPENAME ="entrytypename";

    public final static String HEAD_ENTRYID ="entryid";

    //“执行信息” executeinfo
    public final static String HEAD_EXECUTEINFO ="executeinfo";

    //“单据金额币别” bizbillcurrencytext
    public final static String HEAD_BIZBILLCURRENCY ="bizbillcurrencytext";

    //“单据金额” bizbillamount
    public final static String HEAD_BIZBILLAMOUNT ="bizbillamount";


    /**
     * The two keys declared next, bizprop and bizvalue, carry the ENTRY_BIZINFOENTRY_ prefix of
     * this entry name.
     */
    public final static String ENTRY_NAME_BIZINFOENTRY ="bizinfoentry";

    //明细字段标识 bizprop
    public final static String ENTRY_BIZINFOENTRY_BIZPROP ="bizprop";

    //明细字段标识 bizvalue
    public final static String ENTRY_BIZINFOENTRY_BIZVALUE ="bizvalue";


    public final static String HEAD_BIZORG ="bizorg";


    /**
     * This BASE constant holds bizbillcurrency while HEAD_BIZBILLCURRENCY holds
     * bizbillcurrencytext, so choose by the key text needed, not by the constant name.
     */
    public final static String HEAD_BIZBILLCURRENCYBASE = "bizbillcurrency";
    //“本位币金额” realamtbase
    public final static String HEAD_REALAMTBASE = "realamtbase";
    /**
     * matchedreportdataids differs from reportdataid, held by HEAD_REPORTDATAID, by its matched
     * prefix and plural s.
     */
    public final static String HEAD_MATCHEDREPORTDATAIDS = "matchedreportdataids";
}
