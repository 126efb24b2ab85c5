/*
 * Holds one in/out pool summary bill as a plain serializable bean. It carries bill identity and
 * statuses, the source bill it came from, the flow direction, the fund org, purpose, fee project
 * and settlement ids, expected and planned dates and amounts, contract data, and a list of linked
 * plan report relations. Every field is read and written through its own accessor, with no checks
 * and no derived values, so nulls pass through untouched. The relation list starts empty and its
 * getter hands out the live list, so relations can be appended in place. The nested relation type
 * names a report's system, type, org and period and also carries a batch number.
 */
package kd.tmc.fpm.business.domain.model.inoutpool;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.ApprovalStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.BusinessType;
import kd.tmc.fpm.business.domain.enums.DataSourceType;
import kd.tmc.fpm.business.domain.enums.InoutDirectionType;
import kd.tmc.fpm.business.domain.enums.OpUserType;

/**
 * 进出池汇总单：收支计划的汇总信息及其关联的计划报表
 */
public class InoutCollect implements Serializable {

    /**
     * 单据id
     */
    private Long id;
    /**
     * 单据编号
     */
    private String number;
    /**
     * 业务类型
     */
    private BusinessType businessType;
    /**
     * 申请组织id
     */
    private Long applyOrgId;
    /**
     * 申请人id
     */
    private Long applyUserId;
    /**
     * 创建日期
     */
    private Date createDate;
    /**
     * 单据状态
     */
    private BillStatus billStatus;
    /**
     * 审批状态
     */
    private ApprovalStatus approvalStatus;
    /**
     * 申报状态
     */
    private ApplyStatus applyStatus;
    /**
     * 备注
     */
    private String remark;
    /**
     * 数据来源
     */
    private DataSourceType dataSourceType;
    /**
     * 来源单据类型
     */
    private String sourceBill;
    /**
     * 来源单据编号
     */
    private String sourceBillNumber;
    /**
     * 来源单据id
     */
    private Long sourceBillId;
    /**
     * 来源单据分录id
     */
    private Long sourceBillEntryId;
    /**
     * 是否废弃
     */
    private boolean abandonStatus;
    /**
     * 废弃原因
     */
    private String abandonReason;
    /**
     * 批次号
     */
    private String batchNo;
    /**
     * 资金组织id
     */
    private Long fundOrgId;
    /**
     * 收支方向
     */
    private InoutDirectionType inoutDirectionType;
    /**
     * 资金用途id
     */
    private Long fundPurposeId;
    /**
     * 费用项目id
     */
    private Long feeProjectId;
    /**
     * 结算方式id
     */
    private Long settleTypeId;
    /**
     * 往来单位类型
     */
    private OpUserType opUserType;
    /**
     * 往来单位id
     */
    private Long opUserName;
    /**
     * 币别id
     */
    private Long currencyId;
    /**
     * 预计日期
     */
    private Date expectDate;
    /**
     * 本次计划日期
     */
    private Date currentPlanDate;
    /**
     * 预计收付金额
     */
    private BigDecimal expectCashAmount;
    /**
     * 本次计划金额
     */
    private BigDecimal currentPlanAmount;
    /**
     * 核心单据总金额
     */
    private BigDecimal coreBillSumAmount;
    /**
     * 核心单据剩余收付金额
     */
    private BigDecimal coreBillRemainCashAmt;
    /**
     * 合同号
     */
    private String contractNo;
    /**
     * 合同名称
     */
    private String contractName;
    /**
     * 项目id
     */
    private Long projectId;
    /**
     * 关联的计划报表
     */
    private List<InoutReportRelation> inoutReportRelationList = new ArrayList<>();

    /**
     * Boxed Long, null until setId is called.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * No default: this stays null until it is set.
     */
    public BusinessType getBusinessType() {
        return businessType;
    }

    public void setBusinessType(BusinessType businessType) {
        this.businessType = businessType;
    }

    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public void setApplyOrgId(Long applyOrgId) {
        this.applyOrgId = applyOrgId;
    }

    public Long getApplyUserId() {
        return applyUserId;
    }

    public void setApplyUserId(Long applyUserId) {
        this.applyUserId = applyUserId;
    }

    /**
     * Returns the stored Date object itself, not a copy, so mutating it changes this bill. The
     * other Date getters behave the same way.
     */
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * The bill, approval and apply statuses are three separate fields set independently. Nothing
     * here ties one to another.
     */
    public BillStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillStatus billStatus) {
        this.billStatus = billStatus;
    }

    public ApprovalStatus getApprovalStatus() {
        return approvalStatus;
    }

    public void setApprovalStatus(ApprovalStatus approvalStatus) {
        this.approvalStatus = approvalStatus;
    }

    public ApplyStatus getApplyStatus() {
        return applyStatus;
    }

    public void setApplyStatus(ApplyStatus applyStatus) {
        this.applyStatus = applyStatus;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public DataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(DataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    /**
     * The source type, number, id and entry id are four independent fields. This class does not
     * check that they describe the same source bill.
     */
    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getSourceBillNumber() {
        return sourceBillNumber;
    }

    public void setSourceBillNumber(String sourceBillNumber) {
        this.sourceBillNumber = sourceBillNumber;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    /**
     * A primitive boolean defaults to false, so a new bill counts as not abandoned. abandonReason
     * stays null unless it is set.
     */
    public boolean isAbandonStatus() {
        return abandonStatus;
    }

    public void setAbandonStatus(boolean abandonStatus) {
        this.abandonStatus = abandonStatus;
    }

    public String getAbandonReason() {
        return abandonReason;
    }

    public void setAbandonReason(String abandonReason) {
        this.abandonReason = abandonReason;
    }

    /**
     * The bill's own batch number. Each relation keeps its own batchNo, and the two are not kept
     * in step here.
     */
    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getFundOrgId() {
        return fundOrgId;
    }

    public void setFundOrgId(Long fundOrgId) {
        this.fundOrgId = fundOrgId;
    }

    /**
     * Direction enum, null until set.
     */
    public InoutDirectionType getInoutDirectionType() {
        return inoutDirectionType;
    }

    public void setInoutDirectionType(InoutDirectionType inoutDirectionType) {
        this.inoutDirectionType = inoutDirectionType;
    }

    public Long getFundPurposeId() {
        return fundPurposeId;
    }

    public void setFundPurposeId(Long fundPurposeId) {
        this.fundPurposeId = fundPurposeId;
    }

    public Long getFeeProjectId() {
        return feeProjectId;
    }

    public void setFeeProjectId(Long feeProjectId) {
        this.feeProjectId = feeProjectId;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public void setSettleTypeId(Long settleTypeId) {
        this.settleTypeId = settleTypeId;
    }

    public OpUserType getOpUserType() {
        return opUserType;
    }

    public void setOpUserType(OpUserType opUserType) {
        this.opUserType = opUserType;
    }

    /**
     * Despite its name, this holds a Long id. Read it together with getOpUserType, which gives the
     * kind of party the id refers to.
     */
    public Long getOpUserName() {
        return opUserName;
    }

    public void setOpUserName(Long opUserName) {
        this.opUserName = opUserName;
    }

    /**
     * Currency as an id, null until set.
     */
    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getExpectDate() {
        return expectDate;
    }

    public void setExpectDate(Date expectDate) {
        this.expectDate = expectDate;
    }

    public Date getCurrentPlanDate() {
        return currentPlanDate;
    }

    public void setCurrentPlanDate(Date currentPlanDate) {
        this.currentPlanDate = currentPlanDate;
    }

    /**
     * Amounts are BigDecimal and start as null, not zero, so any sum must handle null.
     */
    public BigDecimal getExpectCashAmount() {
        return expectCashAmount;
    }

    public void setExpectCashAmount(BigDecimal expectCashAmount) {
        this.expectCashAmount = expectCashAmount;
    }

    /**
     * Nothing here relates the planned amount to the expected amount or to the core bill amounts.
     */
    public BigDecimal getCurrentPlanAmount() {
        return currentPlanAmount;
    }

    public void setCurrentPlanAmount(BigDecimal currentPlanAmount) {
        this.currentPlanAmount = currentPlanAmount;
    }

    public BigDecimal getCoreBillSumAmount() {
        return coreBillSumAmount;
    }

    public void setCoreBillSumAmount(BigDecimal coreBillSumAmount) {
        this.coreBillSumAmount = coreBillSumAmount;
    }

    /**
     * This is stored as given; it is not computed from coreBillSumAmount.
     */
    public BigDecimal getCoreBillRemainCashAmt() {
        return coreBillRemainCashAmt;
    }

    public void setCoreBillRemainCashAmt(BigDecimal coreBillRemainCashAmt) {
        this.coreBillRemainCashAmt = coreBillRemainCashAmt;
    }

    /**
     * Contract number and name are separate free-text fields with no check.
     */
    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    /**
     * Returns the live list. For a new bill it is an empty ArrayList, so it is null only if the
     * setter stored null.
     */
    public List<InoutReportRelation> getInoutReportRelationList() {
        return inoutReportRelationList;
    }

    /**
     * Replaces the list reference. Passing null makes the getter return null.
     */
    public void setInoutReportRelationList(List<InoutReportRelation> inoutReportRelationList) {
        this.inoutReportRelationList = inoutReportRelationList;
    }

    /**
     * 进出池汇总单与计划报表的关联关系
     */
    public static class InoutReportRelation implements Serializable {

        /**
         * 批次号
         */
        private String batchNo;
        /**
         * 关联计划报表名称
         */
        private String planReport;
        /**
         * 关联计划报表id
         */
        private Long planReportId;
        /**
         * 体系id
         */
        private Long bodySysId;
        /**
         * 编报类型id
         */
        private Long reportTypeId;
        /**
         * 编报主体id
         */
        private Long reportOrgId;
        /**
         * 编报期间id
         */
        private Long reportPeriodId;
        /**
         * 参考计划日期
         */
        private Date referPlanDate;
        /**
         * 参考计划金额
         */
        private BigDecimal referPlanAmount;

        /**
         * The relation's own batch number, independent of the bill's batchNo.
         */
        public String getBatchNo() {
            return batchNo;
        }

        public void setBatchNo(String batchNo) {
            this.batchNo = batchNo;
        }

        /**
         * The report name and planReportId are stored separately, and neither is derived from the
         * other.
         */
        public String getPlanReport() {
            return planReport;
        }

        public void setPlanReport(String planReport) {
            this.planReport = planReport;
        }

        public Long getPlanReportId() {
            return planReportId;
        }

        public void setPlanReportId(Long planReportId) {
            this.planReportId = planReportId;
        }

        /**
         * The system, type, org and period ids together locate the linked report. Each is null
         * until set.
         */
        public Long getBodySysId() {
            return bodySysId;
        }

        public void setBodySysId(Long bodySysId) {
            this.bodySysId = bodySysId;
        }

        public Long getReportTypeId() {
            return reportTypeId;
        }

        public void setReportTypeId(Long reportTypeId) {
            this.reportTypeId = reportTypeId;
        }

        public Long getReportOrgId() {
            return reportOrgId;
        }

        public void setReportOrgId(Long reportOrgId) {
            this.reportOrgId = reportOrgId;
        }

        public Long getReportPeriodId() {
            return reportPeriodId;
        }

        public void setReportPeriodId(Long reportPeriodId) {
            this.reportPeriodId = reportPeriodId;
        }

        /**
         * Returns the stored Date, not a copy.
         */
        public Date getReferPlanDate() {
            return referPlanDate;
        }

        public void setReferPlanDate(Date referPlanDate) {
            this.referPlanDate = referPlanDate;
        }

        /**
         * Reference amount, null until set.
         */
        public BigDecimal getReferPlanAmount() {
            return referPlanAmount;
        }

        public void setReferPlanAmount(BigDecimal referPlanAmount) {
            this.referPlanAmount = referPlanAmount;
        }
    }
}
