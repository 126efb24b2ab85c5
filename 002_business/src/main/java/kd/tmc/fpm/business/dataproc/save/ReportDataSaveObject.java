/*
 * Serializable carrier for one cell edit, which travels as Base64 through ReportDataSDKService.
 * reportId selects the report, reportDataId selects the cell, and planAmt is the new value. Both
 * ids must be non-null or ReportDataSaveService refuses the save; planAmt is copied as given, null
 * included.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.io.Serializable;
import java.math.BigDecimal;

/**
* 描述：此类为 保存报表数据 服务接口的保存对象类
*/
public class ReportDataSaveObject implements Serializable {
    /**
     * 报表ID
     */
    private Long reportId;
    /**
     * 报表数据ID
     */
    private Long reportDataId;
    /**
     * 报表单元格数据值
     */
    private BigDecimal planAmt;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }
}
