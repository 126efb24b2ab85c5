/*
 * Parameters for a balance detail query. They hold the report and its main-dimension data row, the
 * dimension values to query, and a mapping from UI field keys to dimension and detail type. Both
 * maps start as empty HashMaps, so getters return a usable map unless a setter has replaced it,
 * and callers may put entries straight into them.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;

/**
 * 余额明细（流水详情）查询参数
 */
public class QueryDetailParam implements Serializable {

    /**
     * 报表id
     */
    private Long reportId;

    /**
     * 编制数据（主维度分录）id
     */
    private Object reportDataId;

    /**
     * 查询的维度及其值（须包含计划科目）
     */
    private Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap = new HashMap<>(8);

    /**
     * 界面字段标识 -> 维度及明细类型 的配置
     */
    private Map<String, BalanceResultInfo.DimensionAndDetailType> configMap = new HashMap<>(8);

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Object getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Object reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Map<BalanceResultInfo.DimensionAndDetailType, Object> getDimensionValMap() {
        return dimensionValMap;
    }

    /**
     * The setter replaces the map reference rather than copying its entries, so passing null makes
     * later getters return null.
     */
    public void setDimensionValMap(Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap) {
        this.dimensionValMap = dimensionValMap;
    }

    public Map<String, BalanceResultInfo.DimensionAndDetailType> getConfigMap() {
        return configMap;
    }

    public void setConfigMap(Map<String, BalanceResultInfo.DimensionAndDetailType> configMap) {
        this.configMap = configMap;
    }
}
