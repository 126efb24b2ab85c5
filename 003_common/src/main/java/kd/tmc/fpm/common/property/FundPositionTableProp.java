/*
 * Collects the key strings of a fund position report page: query filters, report dimensions,
 * display and exchange-rate settings, layout controls, and the export and refresh buttons. The
 * class has no state and no methods. Each value is a compile-time constant, so classes that use it
 * copy the value in when they are compiled.
 */
package kd.tmc.fpm.common.property;

public class FundPositionTableProp {
    //查询过滤项
    public static final String SIGN_BODYSYSTEM = "bodysystem";//报表体系
    public static final String SIGN_REPORTTYPE = "reporttype";//报表类型
    public static final String SIGN_PERIOD = "period";//报表期间
    public static final String SIGN_CONTAINDETAILREPORTTYPE = "containdetailreporttype";//是否根据报表类型明细展示
    public static final String SIGN_ORG = "org";//组织
    public static final String SIGN_FLOW = "flow"; //流向维度
    public static final String SIGN_SUBJECTS = "subjects"; //科目维度
    public static final String SIGN_CURRENCY = "currency"; //初始币别方案核算维度
    // 报表维度
    public static final String SIGN_REPORTCURRENCY = "reportcurrency"; //报表币别核算维度
    public static final String SIGN_COMPANY = "company"; //核算企业
    public static final String SIGN_SETTLEMENTMETHOD = "settlementmethod"; //结算方式
    public static final String SIGN_FUNDPOSITIONACCT = "fundpositionacct"; //资金账户
    // 显示与折汇
    public static final String SIGN_DISPLAYCURRENCY = "displaycurrency";//显示币别
    public static final String SIGN_AMOUNTUNIT = "amountunit";//金额单位
    public static final String SIGN_EXRATETABLE = "exratetable";//汇率表
    public static final String SIGN_EXCHANGERATEDATE = "exchangeratedate";//汇率日期
    // 其他
    public static final String SIGN_FLEXPANELAP = "flexpanelap";//收起展开
    /**
     * The constant is named SPREADKEY but its value is spreadap, like the other ap control keys
     * near it, so lookups must use the constant rather than a string built from its name.
     */
    public static final String SIGN_SPREADKEY = "spreadap";//树形排列
    public static final String SIGN_REPORTFILTERAP = "reportfilterap";//报表维度过滤
    // 按钮点击事件
    public static final String SIGN_EXPORTEXCEL = "exportexcel";//导出Excel
    public static final String SIGN_REFRESH = "refresh";//刷新
}
