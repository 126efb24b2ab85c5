/*
 * Serializable holder for the values gathered before cancelling a pre-occupied amount: the bill
 * information, its match rule, the operation name, the accounting-entity id and the expected
 * amount to release. Fields have no defaults, so unset values stay null.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;

public class CancelPreOccupyPrepareParamDTO implements Serializable {

    // 提交数据携带参数
    private BillBizInfo billBizInfo;

    // 单据对应的匹配规则
    private BillMatchRule matchRule;

    // 业务操作名称
    private String bizOpName;

    // 单据关联核算主体
    private Long reportOrgId;

    // 预计释放的预占金额
    private BigDecimal preOccAmount;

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

    public BigDecimal getPreOccAmount() {
        return preOccAmount;
    }

    public void setPreOccAmount(BigDecimal preOccAmount) {
        // No scale or sign is enforced; the amount is stored exactly as given.
        this.preOccAmount = preOccAmount;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        // The id is a boxed Long and may be null, so unboxing it without a check throws.
        this.reportOrgId = reportOrgId;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }
}
