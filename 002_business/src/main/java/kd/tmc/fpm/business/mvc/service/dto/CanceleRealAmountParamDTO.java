/*
 * Serializable holder pairing a list of execution-number release records with a rate map keyed by
 * a Long id.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.control.ExecuteNumberCancel;

public class CanceleRealAmountParamDTO implements Serializable {

    /**
     * 执行数释放对象集合
     */
    private List<ExecuteNumberCancel> executeNumberCancelList;

    /**
     * 组织汇率
     */
    private Map<Long, BigDecimal> rateInfo = new HashMap<>(16);


    public Map<Long, BigDecimal> getRateInfo() {
        // The rate map starts as an empty HashMap, so this returns non-null unless a caller sets
        // null; the record list has no default and starts null.
        return rateInfo;
    }

    public void setRateInfo(Map<Long, BigDecimal> rateInfo) {
        this.rateInfo = rateInfo;
    }

    public List<ExecuteNumberCancel> getExecuteNumberCancelList() {
        return executeNumberCancelList;
    }

    public void setExecuteNumberCancelList(List<ExecuteNumberCancel> executeNumberCancelList) {
        this.executeNumberCancelList = executeNumberCancelList;
    }
}
