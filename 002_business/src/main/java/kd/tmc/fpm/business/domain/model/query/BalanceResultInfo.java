/*
 * Carries one row of a balance query result: the report data id, the report id, the plan, lock and
 * actual amounts, and a map of dimension values under names chosen by the caller. The nested
 * builder collects a ReportData, a dimensionConfig that maps each chosen name to a dimension type
 * plus an optional detail dimension type, and further context. The builder's build methods hand
 * the builder to the instance method build(builder), which copies the ids and amounts and looks up
 * each configured dimension value. Subclasses override build(builder) to read the extra builder
 * fields, which the base version ignores.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 余额查询返回结果
 */
public class BalanceResultInfo {

    /**
     * 报表数据id
     */
    private Long reportDataId;
    /**
     * 报表id
     */
    private Long reportId;
    /**
     * 预算数
     */
    private BigDecimal planAmt;
    /**
     * 占用数
     */
    private BigDecimal lockAmt;
    /**
     * 实际数
     */
    private BigDecimal factAmt;

    /**
     * 维值信息,key:{@link BalanceResultInfoBuilder}中dimensionConfig的key
     * value：维值
     */
    private Map<String, Object> dimensionValueMap = new HashMap<>(16);

    /**
     * Joins dimension names into one string; BalanceResultMainInfo uses it to build its detail
     * control basis.
     */
    public static final String SEPARATOR = ";";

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

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getFactAmt() {
        return factAmt;
    }

    public void setFactAmt(BigDecimal factAmt) {
        this.factAmt = factAmt;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    /**
     * The map starts empty with capacity 16; build(builder) adds to whatever map is held when it
     * runs, so a map supplied through the setter beforehand keeps its own entries and gains the
     * looked-up ones.
     */
    public Map<String, Object> getDimensionValueMap() {
        return dimensionValueMap;
    }

    public void setDimensionValueMap(Map<String, Object> dimensionValueMap) {
        this.dimensionValueMap = dimensionValueMap;
    }

    @Override
    public String toString() {
        return "BalanceResultInfo{" +
                "reportDataId=" + reportDataId +
                ", reportId=" + reportId +
                ", planAmt=" + planAmt +
                ", lockAmt=" + lockAmt +
                ", factAmt=" + factAmt +
                ", dimensionValueMap=" + dimensionValueMap +
                '}';
    }

    public static BalanceResultInfoBuilder builder(){
        return new BalanceResultInfoBuilder();
    }

    /**
     * Fields are protected so subclass build overrides in this package can read the same context
     * straight from the builder.
     */
    public static class BalanceResultInfoBuilder{
        /**
         * 报表数据实体
         */
        protected ReportData reportData;
        /**
         * 期间控制策略
         */
        protected PeriodControlStrategyType periodControlStrategy;

        protected ControlStrategyDetail controlStrategyDetail;
        /**
         * 资金计划体系
         */
        protected FundPlanSystem fundPlanSystem;

        /**
         * 维度配置 key：自定义描述符 value 维度以及明细维度协议
         */
        protected Map<String, DimensionAndDetailType> dimensionConfig;

        public BalanceResultInfoBuilder reportData(ReportData reportData){
            this.reportData = reportData;
            return this;
        }
        public BalanceResultInfoBuilder periodControlStrategy(PeriodControlStrategyType periodControlStrategy){
            this.periodControlStrategy = periodControlStrategy;
            return this;
        }

        public BalanceResultInfoBuilder fundPlanSystem(FundPlanSystem fundPlanSystem){
            this.fundPlanSystem = fundPlanSystem;
            return this;
        }
        public BalanceResultInfoBuilder controlStrategyDetail(ControlStrategyDetail controlStrategyDetail){
            this.controlStrategyDetail = controlStrategyDetail;
            return this;
        }

        public BalanceResultInfoBuilder dimensionConfig(Map<String, DimensionAndDetailType> dimensionConfig){
            this.dimensionConfig = dimensionConfig;
            return this;
        }
        /**
         * Always creates a plain BalanceResultInfo; to fill a subclass, pass an instance of it to
         * build(BalanceResultInfo) instead.
         */
        public BalanceResultInfo build(){
            return new BalanceResultInfo().build(this);
        }
        /**
         * Dispatches to the given object's own build(builder), so passing a BalanceResultMainInfo
         * runs its override and returns that same object.
         */
        public BalanceResultInfo build(BalanceResultInfo balanceResultInfo){
            return balanceResultInfo.build(this);
        }
    }

    /**
     * Pairs a DimensionType with an optional DetailDimType to tell ReportData which value to
     * fetch. The one-argument DimensionType constructor leaves the detail type null, while the
     * DetailDimType constructor fixes the dimension type to DETAILDIM.
     */
    public static class DimensionAndDetailType {
        DimensionType dimensionType;
        DetailDimType detailDimType;

        public DimensionAndDetailType(DimensionType dimensionType) {
            this(dimensionType,null);
        }

        public DimensionAndDetailType(DetailDimType detailDimType) {
            this(DimensionType.DETAILDIM,detailDimType);
        }

        public DimensionAndDetailType(DimensionType dimensionType, DetailDimType detailDimType) {
            this.dimensionType = dimensionType;
            this.detailDimType = detailDimType;
        }

        public DimensionType getDimensionType() {
            return dimensionType;
        }

        public DetailDimType getDetailDimType() {
            return detailDimType;
        }

        @Override
        public String toString() {
            return "DimensionAndDetailType{" +
                    "dimensionType=" + dimensionType +
                    ", detailDimType=" + detailDimType +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DimensionAndDetailType that = (DimensionAndDetailType) o;
            // Both parts are compared with ==, so two pairs are equal only when the dimension type
            // and the detail type both match, with null equal only to null.
            return dimensionType == that.dimensionType && detailDimType == that.detailDimType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dimensionType, detailDimType);
        }

    }

    /**
     * Dimension values are looked up only when both dimensionConfig and reportData are set. A
     * configured name whose value resolves to null is skipped, so its key is absent rather than
     * mapped to null: with config {"a" to X, "b" to Y} where only X has a value, the map gains
     * just "a". Calling build again on the same object overwrites matching keys and keeps the
     * others.
     */
    public BalanceResultInfo build(BalanceResultInfoBuilder balanceResultInfoBuilder){
        if(Objects.nonNull(balanceResultInfoBuilder.dimensionConfig)&&Objects.nonNull(balanceResultInfoBuilder.reportData)){
            for (Map.Entry<String, DimensionAndDetailType> entry : balanceResultInfoBuilder.dimensionConfig.entrySet()) {
                String fieldName = entry.getKey();
                DimensionAndDetailType dimensionAndDetailType = entry.getValue();
                Object dimVal = balanceResultInfoBuilder.reportData.getDimValByDimType(dimensionAndDetailType.getDimensionType(), dimensionAndDetailType.getDetailDimType());
                if (Objects.isNull(dimVal)){
                    continue;
                }
                this.dimensionValueMap.put(fieldName,dimVal);
            }
        }
        // Without report data the ids and amounts keep their earlier values, which are null on a
        // new object.
        if (Objects.nonNull(balanceResultInfoBuilder.reportData)){
            this.reportDataId = balanceResultInfoBuilder.reportData.getId();
            this.reportId = balanceResultInfoBuilder.reportData.getReportId();
            this.planAmt = balanceResultInfoBuilder.reportData.getPlanAmt();
            this.lockAmt = balanceResultInfoBuilder.reportData.getLockAmt();
            // The actual amount comes from the report data's getActAmt.
            this.factAmt = balanceResultInfoBuilder.reportData.getActAmt();
        }

        // Returns this so the builder's build methods, and subclass overrides, can pass the same
        // object back.
        return this;
    }

}
