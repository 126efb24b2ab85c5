/*
 * Serializable parameter for logging a control execution: it carries the bill information and
 * match rule, the operation name and amount used in error messages, the accounting entity, the
 * plan execution operation type and a unique id. Values are set and read through plain accessors
 * with no validation or defaults.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;

public class ControlExcuteServiceLogParamDTO implements Serializable {

    /**
     * The explicit serialVersionUID keeps the serialized form stable across compilations; it must
     * stay unchanged while field changes remain compatible, otherwise reading older serialized
     * data fails with InvalidClassException.
     */
    private static final long serialVersionUID = 4086468997061306539L;

    /**
     * 提交数据携带参数中的bizinfo类
     */
    private BillBizInfo billBizInfo;

    /**
     * 单据对应的匹配规则类
     */
    private BillMatchRule matchRule;

    /**
     * 报错信息所需操作名称
     */
    private String bizOpName;

    /**
     * 核算主体
     */
    private Long reportOrgId;

    /**
     * 报错所需的预占金额
     */
    private BigDecimal opAmount;

    /**
     * 操作类型
     */
    private PlanExecuteOpType serviceType;

    /**
     * 唯一标识
     */
    private String uniqueId;

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public BigDecimal getOpAmount() {
        return opAmount;
    }

    public void setOpAmount(BigDecimal opAmount) {
        this.opAmount = opAmount;
    }

    public PlanExecuteOpType getServiceType() {
        return serviceType;
    }

    public void setServiceType(PlanExecuteOpType serviceType) {
        // Holds a PlanExecuteOpType enum constant; null is accepted and stored.
        this.serviceType = serviceType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        // The id is stored as given; nothing here checks that it is unique.
        this.uniqueId = uniqueId;
    }
}
