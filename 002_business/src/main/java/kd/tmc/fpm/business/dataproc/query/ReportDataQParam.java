/*
 * Describes one report data query. It holds the system id, the dimensions to query with their type
 * information, the dimension values to look for, an optional report period and the report
 * organizations. It only holds values, and the Serializable marker works only when the lists
 * assigned to it are serializable too.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

public class ReportDataQParam implements Serializable {

    /**
     * 模型
     */
    private Long systemId;

    /**
     * 待查询的维度维度信息ID-待查询的年份维度
     */
    private List<DimBaseInfo> dimIdList;

    /**
     * 待查询的维度值ID
     * 例如查询2023年，这里是2023年的ID
     */
    private List<List<Object>> dimValList;

    /**
     * 指定编制期间
     */
    private Long reportPeriodId;

    /**
     * 报表组织Id
     */
    private List<Long> reportOrgIds;


    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this parameter object.
     */
    public List<DimBaseInfo> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<DimBaseInfo> dimIdList) {
        this.dimIdList = dimIdList;
    }

    /**
     * Inner lists hold plain Object values, so callers cast them as needed.
     */
    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public List<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public void setReportOrgIds(List<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
    }

    /**
     * Identifies one dimension to query by its id, together with its dimension type and detail
     * dimension type, and is serializable like the enclosing parameter.
     */
    public static class DimBaseInfo implements Serializable {
        /**
         * 例如当前待查询的维度维度是2023年
         * 此处是年份维度的ID
         */
        private Long id;

        /**
         * 当前待查询的维度信息的维度类型
         * -此处例如年份维度的类型
         */
        private DimensionType dimType;

        /**
         * 明细维度类型
         */
        private DetailDimType detailDimType;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public DimensionType getDimType() {
            return dimType;
        }

        public void setDimType(DimensionType dimType) {
            this.dimType = dimType;
        }

        public DetailDimType getDetailDimType() {
            return detailDimType;
        }

        public void setDetailDimType(DetailDimType detailDimType) {
            this.detailDimType = detailDimType;
        }
    }
}
