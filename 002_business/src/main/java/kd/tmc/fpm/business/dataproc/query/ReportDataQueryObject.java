/*
 * Collects the criteria of a report data query. These are report ids, template, template version
 * and type, report periods, report organizations, dimensions with their values, and flags for
 * effective reports and main-table data. Several criteria exist both as a single value and as a
 * list, for example id and idList, reportPeriodId and reportPeriodIds, reportOrgId and
 * reportOrgIds.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * 报表中的数据查询对象
 */
public class ReportDataQueryObject implements Serializable {

    /**
     * 报表id集合
     */

    private List<Long> reportIdS;

    /**
     * 报表Id
     */
    private Long id;

    /**
     * 报表id
     */
    private List<Long> idList;

    /**
     * 维度id
     */
    private List<Dimension> dimIdList;

    /**
     * 维度值
     * */
    private List<List<Object>> dimValList;

    /**
     * 模板版本
     */
    private List<Integer> versionList;

    /**
     * 报表期间Id
     * */
    private Long reportPeriodId;

    /**
     * 模板Id
     */
    private Long templateId;

    /**
     * 组织模板Id
     */
    private Long orgTemplateId;

    /**
     * 关联的报表组织
     */
    private Long reportOrgId;

    /**
     * 模板类型
     */
    private TemplateType templateType;


    /**
     * 报表组织id
     */
    private List<Long> reportOrgIds;

    /**
     * 报表期间集合
     */
    private List<Long> reportPeriodIds;

    /**
     * 是否只取有效的报表
     */
    private Boolean effectFlag;

    /**
     * 是否取主表数据
     * */
    private Boolean mainTable;

    /**
     * A single period id; the list form is reportPeriodIds, and both can be set at once since
     * nothing here ties them together.
     */
    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    /**
     * Single report id; idList and reportIdS are separate list fields with no link to it.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    /**
     * Holds whole Dimension objects rather than Long ids.
     */
    public List<Dimension> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Dimension> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    /**
     * Versions are Integer values, so an entry may be null.
     */
    public List<Integer> getVersionList() {
        return versionList;
    }

    public void setVersionList(List<Integer> versionList) {
        this.versionList = versionList;
    }

    /**
     * A Boolean with three states: null means the flag was never set, and unboxing a null value to
     * boolean throws NullPointerException.
     */
    public Boolean getEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(Boolean effectFlag) {
        this.effectFlag = effectFlag;
    }


    public List<Long> getReportIdS() {
        return reportIdS;
    }

    public void setReportIdS(List<Long> reportIdS) {
        this.reportIdS = reportIdS;
    }

    /**
     * Same three-state Boolean as effectFlag, unlike the primitive mainTable of ReportDataQResult
     * and ReportDataQueryResult.
     */
    public Boolean getMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }

    public List<Long> getReportPeriodIds() {
        return reportPeriodIds;
    }

    public void setReportPeriodIds(List<Long> reportPeriodIds) {
        this.reportPeriodIds = reportPeriodIds;
    }

    public List<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public void setReportOrgIds(List<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
    }

    /**
     * Enum value, null when no template type is set.
     */
    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    /**
     * Separate from templateId; both are plain Long values and either may be null.
     */
    public Long getOrgTemplateId() {
        return orgTemplateId;
    }

    public void setOrgTemplateId(Long orgTemplateId) {
        this.orgTemplateId = orgTemplateId;
    }
}
