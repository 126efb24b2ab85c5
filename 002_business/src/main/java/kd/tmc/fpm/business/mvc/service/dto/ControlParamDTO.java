/*
 * Gathers what a budget control check works from: the control strategy, the bill's real,
 * waiting-release and hold amounts, the current period, the main budget report row and its related
 * rows, the bill information, whether dimension matching was exact together with the matched
 * dimensions, the fund plan system and the report template. Instances come from the all-argument
 * constructor, from setters after the empty constructor, or from the nested builder. Only the
 * builder supplies defaults, zero amounts and an empty dimension list, and its build step also
 * copies the fund plan system into the control strategy.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

import org.apache.commons.collections.CollectionUtils;

public class ControlParamDTO {

    private ControlStrategy controlStrategy;

    private BigDecimal realAmount;

    private BigDecimal waitReleaseAmount;

    private BigDecimal holdAmount;
    private DimMember currPeriodMember;

    private ReportData reportData;

    private List<ReportData> relReportDataList;

    private BillBizInfo billBizInfo;

    /**
     * A primitive, so it is false when never set and can never be null.
     */
    private boolean accurateMatch;

    private Collection<Dimension> matchedDimensions;

    private FundPlanSystem fundPlanSystem;

    private ReportTemplate template;

    /**
     * Leaves every reference field null and accurateMatch false; unlike the builder, the amounts
     * are not zeroed, so callers taking this path must set them before any arithmetic.
     */
    public ControlParamDTO() {

    }

    /**
     * @param controlStrategy    管控策略
     * @param realAmount         本次单据总金额
     * @param waitReleaseAmount  待释放的预占金额
     * @param holdAmount         冻结金额
     * @param currPeriodMember   期间
     * @param reportData         本次单据对应的总预算表
     * @param relReportDataList  本次单据对应的所有预算表行号，可以为null
     * @param billBizInfo        单据信息
     * @param accurateMatch      是否精确匹配，true-精确，false-非精确
     * @param matchedDimensions  匹配成功的维度
     * @param fundPlanSystem     单据报账组织关联的预算体系
     * @param template           预算方案关联的预算模板
     */
    public ControlParamDTO(ControlStrategy controlStrategy,
                           BigDecimal realAmount,
                           BigDecimal waitReleaseAmount,
                           BigDecimal holdAmount,
                           DimMember currPeriodMember,
                           ReportData reportData,
                           List<ReportData> relReportDataList,
                           BillBizInfo billBizInfo,
                           boolean accurateMatch,
                           Collection<Dimension> matchedDimensions,
                           FundPlanSystem fundPlanSystem,
                           ReportTemplate template) {
        // Fields take the arguments exactly as passed, with no null checks, defaults or copying,
        // so the relReportDataList and matchedDimensions collections stay shared with the caller
        // and later changes to them show through.
        this.controlStrategy = controlStrategy;
        this.realAmount = realAmount;
        this.waitReleaseAmount = waitReleaseAmount;
        this.holdAmount = holdAmount;
        this.currPeriodMember = currPeriodMember;
        this.reportData = reportData;
        this.relReportDataList = relReportDataList;
        this.billBizInfo = billBizInfo;
        this.accurateMatch = accurateMatch;
        this.matchedDimensions = matchedDimensions;
        this.fundPlanSystem = fundPlanSystem;
        this.template = template;
    }

    /**
     * Dereferences reportData and billBizInfo directly, so it throws NullPointerException when
     * either of them is null. A null fundPlanSystem prints as "null". A null relReportDataList
     * prints as "[]". The template is not printed.
     */
    @Override
    public String toString() {
        // Related rows print as their report ids turned to strings; for example, rows with ids 1
        // and 2 give [1, 2].
        return "ControlParamDTO{" +
                "controlStrategy: " + this.controlStrategy +
                ", realAmount: " + realAmount +
                ", waitReleaseAmount: " + waitReleaseAmount +
                ", holdAmount: " + holdAmount +
                ", currPeriodMember: " + this.currPeriodMember +
                ", reportData.reportId: " + this.reportData.getReportId() +
                ", relReportDataList.reportIds: " + (Objects.isNull(relReportDataList) ? "[]" :
                this.relReportDataList.stream().map(ReportData::getReportId).map(Object::toString)
                        .collect(Collectors.toList())) +
                ", billBizInfo=[" +
                "billNo:" + this.billBizInfo.getBillNo() +
                ",entityType:" + this.billBizInfo.getEntityType() +
                ", accurateMatch" + this.accurateMatch +
                ", matchedDimensions"+this.matchedDimensions+
                ",fundPlanSystem"+(Objects.isNull(this.fundPlanSystem) ? null : this.fundPlanSystem.getName())+
                '}';
    }

    public BigDecimal getWaitReleaseAmount() {
        return waitReleaseAmount;
    }

    public void setWaitReleaseAmount(BigDecimal waitReleaseAmount) {
        // Setters store null as readily as any value; only the builder substitutes zero.
        this.waitReleaseAmount = waitReleaseAmount;
    }

    public BigDecimal getHoldAmount() {
        return holdAmount;
    }

    public void setHoldAmount(BigDecimal holdAmount) {
        this.holdAmount = holdAmount;
    }

    public ControlStrategy getControlStrategy() {
        return controlStrategy;
    }

    public void setControlStrategy(ControlStrategy controlStrategy) {
        this.controlStrategy = controlStrategy;
    }

    public BigDecimal getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(BigDecimal realAmount) {
        this.realAmount = realAmount;
    }

    public DimMember getCurrPeriodMember() {
        return currPeriodMember;
    }

    public void setCurrPeriodMember(DimMember currPeriodMember) {
        this.currPeriodMember = currPeriodMember;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public List<ReportData> getRelReportDataList() {
        return relReportDataList;
    }

    public void setRelReportDataList(List<ReportData> relReportDataList) {
        this.relReportDataList = relReportDataList;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public boolean isAccurateMatch() {
        return accurateMatch;
    }

    public void setAccurateMatch(boolean accurateMatch) {
        this.accurateMatch = accurateMatch;
    }

    public Collection<Dimension> getMatchedDimensions() {
        return matchedDimensions;
    }

    public void setMatchedDimensions(Collection<Dimension> matchedDimensions) {
        this.matchedDimensions = matchedDimensions;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    /**
     * 构建者
     */
    public static ControlParamDTOBuilder builder() {
        // Each call returns a new builder, so the default dimension list is not shared between
        // builders.
        return new ControlParamDTOBuilder();
    }

    /**
     * Each setter assigns one field and returns the same builder for chaining; call order does not
     * matter, but build must come last. Building twice from one builder gives two objects that
     * share the same strategy, collections and amount references.
     */
    public static class ControlParamDTOBuilder {

        private ControlStrategy controlStrategy;
        private BigDecimal realAmount;
        private DimMember currPeriodMember;
        private ReportData reportData;
        private List<ReportData> relReportDataList;
        private BillBizInfo billBizInfo;

        /**
         * Defaults to zero so a check that never calls waitReleaseAmount sees 0 rather than null;
         * passing null explicitly still overrides the default.
         */
        private BigDecimal waitReleaseAmount = BigDecimal.ZERO;

        private BigDecimal holdAmount = BigDecimal.ZERO;

        private FundPlanSystem fundPlanSystem;
        private boolean accurateMatch;

        private ReportTemplate template;

        /**
         * Starts as an empty list with room for two entries, so getMatchedDimensions on a built
         * object is non-null when no dimensions were supplied.
         */
        private Collection<Dimension> matchedDimensions = new ArrayList<>(2);

        public ControlParamDTOBuilder template(ReportTemplate template) {
            this.template = template;
            return this;
        }

        public ControlParamDTOBuilder controlStrategy(ControlStrategy controlStrategy) {
            this.controlStrategy = controlStrategy;
            return this;
        }


        public ControlParamDTOBuilder realAmount(BigDecimal realAmount) {
            this.realAmount = realAmount;
            return this;
        }

        public ControlParamDTOBuilder waitReleaseAmount(BigDecimal waitReleaseAmount) {
            this.waitReleaseAmount = waitReleaseAmount;
            return this;
        }

        public ControlParamDTOBuilder holdAmount(BigDecimal holdAmount) {
            this.holdAmount = holdAmount;
            return this;
        }

        public ControlParamDTOBuilder currPeriodMember(DimMember currPeriodMember) {
            this.currPeriodMember = currPeriodMember;
            return this;
        }

        public ControlParamDTOBuilder reportData(ReportData reportData) {
            this.reportData = reportData;
            return this;
        }

        public ControlParamDTOBuilder relReportDataList(List<ReportData> relReportDataList) {
            this.relReportDataList = relReportDataList;
            return this;
        }

        public ControlParamDTOBuilder billBizInfo(BillBizInfo billBizInfo) {
            this.billBizInfo = billBizInfo;
            return this;
        }

        public ControlParamDTOBuilder fundPlanSystem(FundPlanSystem fundPlanSystem) {
            this.fundPlanSystem = fundPlanSystem;
            return this;
        }

        public ControlParamDTOBuilder accurateMatch(boolean accurateMatch) {
            this.accurateMatch = accurateMatch;
            return this;
        }

        public ControlParamDTOBuilder matchedDimensions(Collection<Dimension> matchedDimensions) {
            // Null and empty inputs are ignored and the current value kept: after
            // matchedDimensions(listOfTwo) then matchedDimensions(emptyList), the builder still
            // holds the two dimensions.
            if (CollectionUtils.isNotEmpty(matchedDimensions)) {
                this.matchedDimensions = matchedDimensions;
            }
            return this;
        }

        public ControlParamDTO build() {
            // Mutates the supplied strategy object itself, so a strategy reused across several
            // builds ends up holding the fund plan system of the last one; when either value is
            // null the strategy is left as it was.
            if (Objects.nonNull(fundPlanSystem) && Objects.nonNull(controlStrategy)) {
                controlStrategy.setFundPlanSystem(fundPlanSystem);
            }
            // Arguments must follow the constructor's parameter order; realAmount,
            // waitReleaseAmount and holdAmount share one type, so swapping two of them still
            // compiles and silently mislabels the amounts.
            return new ControlParamDTO(controlStrategy,
                    realAmount,
                    waitReleaseAmount,
                    holdAmount,
                    currPeriodMember,
                    reportData,
                    relReportDataList,
                    billBizInfo,
                    accurateMatch,
                    matchedDimensions,
                    fundPlanSystem,
                    template);
        }
    }

    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }
}
