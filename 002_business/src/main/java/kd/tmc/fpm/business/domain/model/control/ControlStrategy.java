/*
 * Serializable holder for an execution control strategy: identity, enablement, the report types
 * and organisations it applies to, its period control type, a shortfall warning percentage and its
 * detail rows. All members are plain accessors except getFundPlanSystem, which loads the system
 * from the dimension repository by systemId on first use and keeps it. toString lists every field.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;

/**
 * 执行控制策略
 */
public class ControlStrategy implements Serializable {


    /**
     * id
     */
    private Long id;
    /**
     * Id of the fund plan system; the lazy getter loads by this id, so set it before the first
     * call whenever the system object itself has not been set.
     */
    private Long systemId;
    /**
     * Cached system object; stays null until it is set or first loaded by the getter.
     */
    private FundPlanSystem fundPlanSystem;
    /**
     * 编码
     */
    private String number;

    /**
     * 名称
     */
    private String name;
    /**
     * 启用状态
     */
    private Boolean enable;

    /**
     * 所属报表类型
     */
    private List<ReportType> reportType;
    /**
     * 资金计划期间控制策略类型
     */
    private PeriodControlStrategyType periodControlStrategyType;
    /**
     * 期间资金不足预警（%）
     */
    private Integer unAvailableWarn;
    /**
     * 策略明细
     */
    private List<ControlStrategyDetail> controlStrategyDetails;
    /**
     * 策略适用的报表组织
     */
    private List<ApplyReportOrg> applyReportOrgs;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PeriodControlStrategyType getPeriodControlStrategyType() {
        return periodControlStrategyType;
    }

    public void setPeriodControlStrategyType(PeriodControlStrategyType periodControlStrategyType) {
        this.periodControlStrategyType = periodControlStrategyType;
    }

    public Integer getUnAvailableWarn() {
        return unAvailableWarn;
    }

    public void setUnAvailableWarn(Integer unAvailableWarn) {
        this.unAvailableWarn = unAvailableWarn;
    }

    public List<ControlStrategyDetail> getControlStrategyDetails() {
        return controlStrategyDetails;
    }

    public void setControlStrategyDetails(List<ControlStrategyDetail> controlStrategyDetails) {
        this.controlStrategyDetails = controlStrategyDetails;
    }

    public List<ReportType> getReportType() {
        return reportType;
    }

    public void setReportType(List<ReportType> reportType) {
        this.reportType = reportType;
    }

    /**
     * Boxed Boolean, so an unset strategy returns null rather than false.
     */
    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public List<ApplyReportOrg> getApplyReportOrgs() {
        return applyReportOrgs;
    }

    public void setApplyReportOrgs(List<ApplyReportOrg> applyReportOrgs) {
        this.applyReportOrgs = applyReportOrgs;
    }

    public FundPlanSystem getFundPlanSystem() {
        // Loads only when nothing is cached; a null load result is not cached, so the next call
        // loads again.
        if (Objects.isNull(fundPlanSystem)) {
            IDimensionRepository dimensionRepository = new DimensionRepository();
            fundPlanSystem = dimensionRepository.loadSystem(systemId);
        }
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    @Override
    public String toString() {
        // Reads the fundPlanSystem field directly, so printing never triggers the load and may
        // show null.
        return "ControlStrategy{" +
                "id=" + id +
                ", systemId=" + systemId +
                ", fundPlanSystem=" + fundPlanSystem +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", enable=" + enable +
                ", reportType=" + reportType +
                ", periodControlStrategyType=" + periodControlStrategyType +
                ", unAvailableWarn=" + unAvailableWarn +
                ", controlStrategyDetails=" + controlStrategyDetails +
                ", applyReportOrgs=" + applyReportOrgs +
                '}';
    }
}
