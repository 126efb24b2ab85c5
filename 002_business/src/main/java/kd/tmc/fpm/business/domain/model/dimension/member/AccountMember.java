/*
 * Account member of a dimension, adding a flow type, period direction, input type, formula text
 * and an optional link to another account member to DimMember. It stores values only; nothing here
 * parses the formula or follows the link.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportInputType;

public class AccountMember extends DimMember{

    private static final long serialVersionUID = 1L;
    /**
     * 流向
     */
    private FlowType  flowType;

    /**
     * 期间方向
     */
    private PeriodDirection periodDirection;

    /**
     * 关联科目
     */
    private AccountMember associateAccount;

    /**
     * 输入类型
     */
    private ReportInputType inputType;

    /**
     * 计算公式
     */
    private String formula;

    public FlowType getFlowType() {
        return flowType;
    }

    public void setFlowType(FlowType flowType) {
        this.flowType = flowType;
    }

    public PeriodDirection getPeriodDirection() {
        return periodDirection;
    }

    public void setPeriodDirection(PeriodDirection periodDirection) {
        this.periodDirection = periodDirection;
    }

    public AccountMember getAssociateAccount() {
        return associateAccount;
    }

    /**
     * Keeps the given member object itself rather than an id, so changes made through either
     * reference are seen by both.
     */
    public void setAssociateAccount(AccountMember associateAccount) {
        this.associateAccount = associateAccount;
    }

    public ReportInputType getInputType() {
        return inputType;
    }

    public void setInputType(ReportInputType inputType) {
        this.inputType = inputType;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
