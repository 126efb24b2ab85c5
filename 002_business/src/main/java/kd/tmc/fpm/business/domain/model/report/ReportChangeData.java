/*
 * Extends a report data row with the amounts of an adjustment and the keys of the report and row
 * that it adjusts. The copy constructor builds the change record from an existing row and traces
 * back to the first report when the source is itself a change record.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;

public class ReportChangeData extends ReportData implements Serializable {
    /**
     * 原始预算表业务主键
     */
    private Long originalReportId;
    /**
     * 原始预算表数据业务主键
     */
    private Long originalReportDataId;
    /**
     * 本次调整金额
     */
    private BigDecimal currentAdjustAmt;
    /**
     * 调整后预算金额
     */
    private BigDecimal adjustedPlanAmt;
    public ReportChangeData() {
        super();
    }
    /**
     * Base fields come from the ReportData copy constructor, which leaves id unset, and the
     * source's report id and row id then become the original keys. When the source is already a
     * change record, its own original keys, its amounts and its id replace these. Chained
     * adjustments therefore still point at the first report rather than at the intermediate one.
     */
    public ReportChangeData(ReportData reportData){
        super(reportData);
        originalReportId = reportData.getReportId();
        originalReportDataId = reportData.getId();
        if (reportData instanceof ReportChangeData){
            ReportChangeData reportChangeData = (ReportChangeData) reportData;
            originalReportId = reportChangeData.originalReportId;
            originalReportDataId = reportChangeData.originalReportDataId;
            currentAdjustAmt = reportChangeData.currentAdjustAmt;
            adjustedPlanAmt = reportChangeData.adjustedPlanAmt;
            originalReportId = reportChangeData.getOriginalReportId();
            originalReportDataId = reportChangeData.getOriginalReportDataId();
            this.setId(reportChangeData.getId());
        }
    }
    public Long getOriginalReportId() {
        return originalReportId;
    }
    public void setOriginalReportId(Long originalReportId) {
        this.originalReportId = originalReportId;
    }
    public Long getOriginalReportDataId() {
        return originalReportDataId;
    }
    public void setOriginalReportDataId(Long originalReportDataId) {
        this.originalReportDataId = originalReportDataId;
    }

    public BigDecimal getCurrentAdjustAmt() {
        return currentAdjustAmt;
    }

    public void setCurrentAdjustAmt(BigDecimal currentAdjustAmt) {
        this.currentAdjustAmt = currentAdjustAmt;
    }

    public BigDecimal getAdjustedPlanAmt() {
        return adjustedPlanAmt;
    }

    public void setAdjustedPlanAmt(BigDecimal adjustedPlanAmt) {
        this.adjustedPlanAmt = adjustedPlanAmt;
    }
}
