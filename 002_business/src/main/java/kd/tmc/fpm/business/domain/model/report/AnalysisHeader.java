/*
 * Carries the filter and display settings of an indicator analysis as a serializable bean. These
 * cover ids of the scheme, report type, periods, orgs, subjects, currencies, companies, settlement
 * methods and fund-position records, plus the amount unit, exchange-rate table and date, and two
 * dimension objects with their lookup maps. Every member is a plain field with a getter and
 * setter, and no method validates, defaults or derives anything, so whatever a caller sets is
 * returned unchanged. List and map setters keep the caller's own reference, so later changes to
 * that collection are seen through both sides.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * 指标分析表头信息
 */
public class AnalysisHeader implements Serializable {
    /**
     * Fixed at 1 so the serialized form stays compatible while fields keep their names and types.
     * Serializing also needs every held Dimension and collection element to be serializable.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 方案id
     */
    private Long bodySystemId;
    /**
     * 方案维度类型
     */
    private String dimType;
    /**
     * 报表类型
     */
    private Long reportTypeId;
    /**
     * 报表日期id
     */
    private List<Long> periodId;
    /**
     * 多时间期间是否包含子级
     */
    private boolean containDetailReportType;
    /**
     * 组织
     */
    private List<Long> org;
    /**
     * 数据流向
     */
    private String flow;
    /**
     * 科目
     */
    private List<Long> subjects;
    /**
     * 币别
     */
    private List<Long> currency;
    /**
     * 报表币别
     */
    private Long reportCurrency;
    /**
     * 折算币别
     */
    private Long disReportCurrency;
    /**
     * 公司
     */
    private List<Long> company;
    /**
     * 结算方式
     */
    private List<Long> settlementMethod;

    /**
     * Primitive flag, so it reads false until setDisplaycurrency(true) is called; the class itself
     * never consults it.
     */
    private boolean displaycurrency;

    /**
     * 方案版本
     */
    private String plannversion;
    /**
     * 单据id
     */
    private List<Long> fundPositionAcctIds;
    /**
     * 单位
     */
    private AmountUnit amountUnit;
    /**
     * 汇率表id
     */
    private Long exchangeRateTableId;
    /**
     * 汇率表取值时间
     */
    private Date exchangeRateDate;

    /**
     * Dimension object held next to accountDimMap; the two are set separately and nothing here
     * keeps them consistent.
     */
    private Dimension accountDim;

    /**
     * Maps Long keys to Long values and stays null until set, so readers must handle a missing map
     * rather than an empty one.
     */
    private Map<Long, Long> accountDimMap;

    /**
     * Second dimension object, paired with amtDimMap the same way accountDim is paired with
     * accountDimMap.
     */
    private Dimension amtDim;

    /**
     * Keyed by String rather than Long, unlike accountDimMap; it is also null until set.
     */
    private Map<String, Long> amtDimMap;

    public Long getBodySystemId() {
        return bodySystemId;
    }

    public void setBodySystemId(Long bodySystemId) {
        this.bodySystemId = bodySystemId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    /**
     * Returns the stored list itself, possibly null. The class does not tell an unset filter from
     * an empty one, so callers decide what null or empty means.
     */
    public List<Long> getPeriodId() {
        return periodId;
    }

    public void setPeriodId(List<Long> periodId) {
        this.periodId = periodId;
    }

    /**
     * Defaults to false because the field is a primitive; unlike the Long and list fields it can
     * never be null.
     */
    public boolean isContainDetailReportType() {
        return containDetailReportType;
    }

    public void setContainDetailReportType(boolean containDetailReportType) {
        this.containDetailReportType = containDetailReportType;
    }

    public List<Long> getOrg() {
        return org;
    }

    public void setOrg(List<Long> org) {
        this.org = org;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public List<Long> getSubjects() {
        return subjects;
    }

    public void setSubjects(List<Long> subjects) {
        this.subjects = subjects;
    }

    public List<Long> getCurrency() {
        return currency;
    }

    public void setCurrency(List<Long> currency) {
        this.currency = currency;
    }

    public Long getReportCurrency() {
        return reportCurrency;
    }

    public void setReportCurrency(Long reportCurrency) {
        this.reportCurrency = reportCurrency;
    }

    public Long getDisReportCurrency() {
        return disReportCurrency;
    }

    public void setDisReportCurrency(Long disReportCurrency) {
        this.disReportCurrency = disReportCurrency;
    }

    public List<Long> getCompany() {
        return company;
    }

    public void setCompany(List<Long> company) {
        this.company = company;
    }

    public List<Long> getSettlementMethod() {
        return settlementMethod;
    }

    public void setSettlementMethod(List<Long> settlementMethod) {
        this.settlementMethod = settlementMethod;
    }

    public boolean isDisplaycurrency() {
        return displaycurrency;
    }

    public void setDisplaycurrency(boolean displaycurrency) {
        this.displaycurrency = displaycurrency;
    }

    public String getPlannversion() {
        return plannversion;
    }

    public void setPlannversion(String plannversion) {
        this.plannversion = plannversion;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    /**
     * Returns the same Date instance that was set, so changing it afterwards alters this header's
     * value too.
     */
    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public List<Long> getFundPositionAcctIds() {
        return fundPositionAcctIds;
    }

    public void setFundPositionAcctIds(List<Long> fundPositionAcctIds) {
        this.fundPositionAcctIds = fundPositionAcctIds;
    }

    public Dimension getAccountDim() {
        return accountDim;
    }

    public void setAccountDim(Dimension accountDim) {
        this.accountDim = accountDim;
    }

    public Map<Long, Long> getAccountDimMap() {
        return accountDimMap;
    }

    public void setAccountDimMap(Map<Long, Long> accountDimMap) {
        this.accountDimMap = accountDimMap;
    }

    public Dimension getAmtDim() {
        return amtDim;
    }

    public void setAmtDim(Dimension amtDim) {
        this.amtDim = amtDim;
    }

    public Map<String, Long> getAmtDimMap() {
        return amtDimMap;
    }

    public void setAmtDimMap(Map<String, Long> amtDimMap) {
        this.amtDimMap = amtDimMap;
    }
}
