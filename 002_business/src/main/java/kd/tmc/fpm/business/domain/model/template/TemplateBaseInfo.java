/*
 * Holds the basic settings of a report template as one serializable object: its identity and type,
 * main-table flag, layout start, dynamic-area row limit, applicable periods, amount unit, fill
 * types and value-fetching mode. There is no logic. Object fields start null and boolean flags
 * start false until set.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;

/**
 * 报表模板基本信息（模板基本信息界面编辑的内容）
 */
public class TemplateBaseInfo implements Serializable {

    /**
     * A fixed serialization id, so adding compatible fields does not by itself break reading
     * stored instances.
     */
    private static final long serialVersionUID = 1L;
    /** 体系ID */
    private Long systemId;
    /** 模板编码 */
    private String number;
    /** 模板名称 */
    private String name;
    /** 模板类型 */
    private TemplateType templateType;
    /** 主表 */
    private boolean mainTable;
    /** 起始位置 */
    private String startLocation;
    /** 动态区最大行 */
    private Integer maxLineCount;
    /** 适用期间 */
    private List<Long> reportPeriods;
    /** 金额单位 */
    private AmountUnit amountUnit;
    /** 描述 */
    private String description;
    /** 是否启用 */
    private boolean enable;
    /** 明细表是否包含合计 */
    private boolean detailIncludeSum;
    /** 填报类型 */
    private List<TemplateReportType> reportTypeList;
    /** 取值方式 */
    private TemplateSmartGetValSetType smartGetValSetType;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    /**
     * False by default, so a new instance reads as a non-main table until set.
     */
    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    /**
     * An Integer rather than an int, so it can be null when unset, while the boolean flags always
     * hold true or false.
     */
    public Integer getMaxLineCount() {
        return maxLineCount;
    }

    public void setMaxLineCount(Integer maxLineCount) {
        this.maxLineCount = maxLineCount;
    }

    /**
     * Returns the stored list itself. It stays null until set, since no empty list is created
     * here.
     */
    public List<Long> getReportPeriods() {
        return reportPeriods;
    }

    public void setReportPeriods(List<Long> reportPeriods) {
        this.reportPeriods = reportPeriods;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * False by default, so a newly built instance reads as not enabled until setEnable(true) is
     * called.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isDetailIncludeSum() {
        return detailIncludeSum;
    }

    public void setDetailIncludeSum(boolean detailIncludeSum) {
        this.detailIncludeSum = detailIncludeSum;
    }

    /**
     * Also null until set; each element carries one reporting type id with its reference settings.
     */
    public List<TemplateReportType> getReportTypeList() {
        return reportTypeList;
    }

    public void setReportTypeList(List<TemplateReportType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    public TemplateSmartGetValSetType getSmartGetValSetType() {
        return smartGetValSetType;
    }

    public void setSmartGetValSetType(TemplateSmartGetValSetType smartGetValSetType) {
        this.smartGetValSetType = smartGetValSetType;
    }
}
