/*
 * Adds plan system, control strategy and amount unit details to a balance result for a main
 * entity. Its build override first runs the base build for ids, amounts and dimension values, then
 * reads fundPlanSystem, reportData, periodControlStrategy and controlStrategyDetail from the
 * builder. Strategy and intensity values are turned into display descriptions by looking up the
 * common enum constant with the same name. detailControlBasis lists the names of the dimensions
 * used for detail control, joined by SEPARATOR. An instance is filled by passing it to the
 * builder's build(BalanceResultInfo), because build() with no argument makes only the base class.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.common.enums.ControlIntensityEnum;
import kd.tmc.fpm.common.enums.PeriodControlStrategyEnum;

/**
 *主体解析余额结果
 */
public class BalanceResultMainInfo extends BalanceResultInfo{

    /**
     * 体系
     */
    private Long systemId;

    /**
     * 期间控制策略
     */
    private String periodControlStrategy;

    /**
     * 控制强度
     */
    private String controlIntensity;
    /**
     * 控制系数
     */
    private BigDecimal controlCoefficient;
    /**
     * 明细控制维度，多个分号隔开
     */
    private String detailControlBasis;
    /**
     * 金额单位
     */
    private String amtUnit;


    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getPeriodControlStrategy() {
        return periodControlStrategy;
    }

    public void setPeriodControlStrategy(String periodControlStrategy) {
        this.periodControlStrategy = periodControlStrategy;
    }

    public String getControlIntensity() {
        return controlIntensity;
    }

    public void setControlIntensity(String controlIntensity) {
        this.controlIntensity = controlIntensity;
    }

    public BigDecimal getControlCoefficient() {
        return controlCoefficient;
    }

    public void setControlCoefficient(BigDecimal controlCoefficient) {
        this.controlCoefficient = controlCoefficient;
    }

    public String getDetailControlBasis() {
        return detailControlBasis;
    }

    public void setDetailControlBasis(String detailControlBasis) {
        this.detailControlBasis = detailControlBasis;
    }

    public String getAmtUnit() {
        return amtUnit;
    }

    public void setAmtUnit(String amtUnit) {
        this.amtUnit = amtUnit;
    }


    @Override
    public BalanceResultInfo build(BalanceResultInfoBuilder balanceResultInfoBuilder){
        // The base fields are filled first, so this override only adds to them.
        super.build(balanceResultInfoBuilder);

        if (Objects.nonNull(balanceResultInfoBuilder.fundPlanSystem)){
            this.systemId = balanceResultInfoBuilder.fundPlanSystem.getId();
        }

        if (Objects.nonNull(balanceResultInfoBuilder.reportData)){
            // Stores the name of the report data's amount unit rather than the unit object.
            this.amtUnit = balanceResultInfoBuilder.reportData.getAmountUnit().getName();
        }

        if (Objects.nonNull(balanceResultInfoBuilder.periodControlStrategy)){
            // Looks up PeriodControlStrategyEnum by the name the domain value's toString gives, so
            // both types need matching constant names, then keeps that constant's description
            // text.
            this.periodControlStrategy = PeriodControlStrategyEnum.valueOf(balanceResultInfoBuilder.periodControlStrategy.toString()).getName().getDescription();
        }
        ControlStrategyDetail controlStrategyDetail = balanceResultInfoBuilder.controlStrategyDetail;
        if (Objects.nonNull(controlStrategyDetail)){
            this.controlCoefficient = controlStrategyDetail.getControlCoefficient();
            ControlIntensityType controlIntensity = controlStrategyDetail.getControlIntensity();
            if (Objects.nonNull(controlIntensity)){
                this.controlIntensity = ControlIntensityEnum.valueOf(controlIntensity.toString()).getName().getDescription();
            }

            List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList = controlStrategyDetail.getDetailControlBasisList();
            // When detail control is off, the basis list is replaced by an empty one, so with a
            // plan system present detailControlBasis becomes an empty string rather than staying
            // null.
            detailControlBasisList = controlStrategyDetail.getDetailControl()?detailControlBasisList:Collections.emptyList();

            // Dimension names come from the plan system, so without one detailControlBasis is left
            // unset even if detail control is on.
            if (Objects.nonNull(balanceResultInfoBuilder.fundPlanSystem)){
                List<Dimension> detailDimList = balanceResultInfoBuilder.fundPlanSystem.getDetailDimList();
                StringBuilder sb = new StringBuilder();
                for (ControlStrategyDetail.DetailControlBasis controlBasis : detailControlBasisList) {
                    DimensionType dimensionType = controlBasis.getDimensionType();
                    // Detail dimensions are matched by id against the system's detail dimension
                    // list; a basis with no match adds nothing and is skipped.
                    if(dimensionType==DimensionType.DETAILDIM){
                        Dimension detailField = detailDimList.stream().filter(dimension -> Objects.equals(dimension.getId(), controlBasis.getDimensionId())).findFirst().orElse(null);
                        if (Objects.nonNull(detailField)){
                            // The separator goes only between names: a matched detail dimension
                            // named A followed by a main dimension named B gives "A;B".
                            if (sb.length() == 0) {
                                sb.append(detailField.getName());
                            }else{
                                sb.append(SEPARATOR).append(detailField.getName());
                            }
                        }
                        continue;
                    }
                    // Any other dimension type is resolved to the system's main dimension of that
                    // type, and its name is appended.
                    Dimension mainDimensionByDimType = balanceResultInfoBuilder.fundPlanSystem.getMainDimensionByDimType(dimensionType);
                    if (sb.length() == 0) {
                        sb.append(mainDimensionByDimType.getName());
                    }else{
                        sb.append(SEPARATOR).append(mainDimensionByDimType.getName());
                    }

                }
                this.detailControlBasis = sb.toString();
            }
        }


        return this;
    }

    @Override
    public String toString() {
        // Lists this class's own fields first, then appends the base class's toString output.
        return "BalanceResultMainInfo{" +
                "systemId=" + systemId +
                ", periodControlStrategy='" + periodControlStrategy + '\'' +
                ", controlIntensity='" + controlIntensity + '\'' +
                ", controlCoefficient=" + controlCoefficient +
                ", detailControlBasis='" + detailControlBasis + '\'' +
                ", amtUnit='" + amtUnit + '\'' +
                '}'+super.toString();
    }
}
