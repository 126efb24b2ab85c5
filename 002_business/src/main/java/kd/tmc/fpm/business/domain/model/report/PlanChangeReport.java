/*
 * Builds an in-change view of a Report that can be read as a ReportDataSource and adds a lookup
 * from each ReportData id to its position in the data list. The Report constructor copies the id,
 * template, period type and first period id, and shares the source's data list. The no-argument
 * constructor only creates an empty list and leaves the index map null.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

import org.apache.commons.collections.CollectionUtils;

/**
 * 调整中的报表模型
 *
 */
public class PlanChangeReport implements ReportDataSource, Serializable {

    private Long reportId;
    private Long reportPeriodId;

    protected List<ReportData> reportDataList;

    /**
     * 报表模板
     */
    protected ReportTemplate template;

    protected ReportPeriodType reportPeriodType;

    /**
     * 期间成员
     */
    private List<PeriodMember> periodMemberList;

    private BillStatus recordBillStatus;

    /**
     * Filled only by the Report constructor. setReportDataList does not rebuild it, so after the
     * list is replaced the stored positions may no longer match.
     */
    private Map<Long, Integer> reportIndexMap;

    public PlanChangeReport() {
        reportDataList = new ArrayList<>(16);
    }

    public PlanChangeReport(Report report) {
        this.reportId = report.getId();
        this.template = report.getTemplate();
        this.reportPeriodType = report.getReportPeriodType();
        // Requires the report to have at least one period member; an empty or null list throws an
        // exception here.
        this.reportPeriodId = report.getPeriodMemberList().get(0).getId();
        List<ReportData> reportDataList = report.getReportDataList();
        this.reportIndexMap = new HashMap<>(reportDataList == null ? 16 : reportDataList.size());
        if (CollectionUtils.isNotEmpty(reportDataList)) {
            // Holds the report's own list, not a copy, so additions made through either object
            // show up in both.
            this.reportDataList = reportDataList;
            for (int i = 0; i < reportDataList.size(); i++) {
                ReportData reportData = reportDataList.get(i);
                // For duplicate ids the later position overwrites the earlier one; for example,
                // ids [7, 9, 7] give 7→2 and 9→1.
                this.reportIndexMap.put(reportData.getId(), i);
            }
        }
        // Reached when the report had no data: a fresh list replaces null, so getReportDataList
        // does not return null right after construction.
        if (Objects.isNull(this.reportDataList)) {
            this.reportDataList = new ArrayList<>(16);
        }
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    @Override
    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    @Override
    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }

    @Override
    public ReportPeriodType getReportPeriodType() {
        return reportPeriodType;
    }

    public void setReportPeriodType(ReportPeriodType reportPeriodType) {
        this.reportPeriodType = reportPeriodType;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Map<Long, Integer> getReportIndexMap() {
        return reportIndexMap;
    }

    @Override
    public List<PeriodMember> getPeriodMemberList() {
        return periodMemberList;
    }

    public void setPeriodMemberList(List<PeriodMember> periodMemberList) {
        this.periodMemberList = periodMemberList;
    }

    public BillStatus getRecordBillStatus() {
        return recordBillStatus;
    }

    public void setRecordBillStatus(BillStatus recordBillStatus) {
        this.recordBillStatus = recordBillStatus;
    }
}
