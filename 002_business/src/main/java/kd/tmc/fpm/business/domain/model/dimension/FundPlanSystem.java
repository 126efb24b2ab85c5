/*
 * Holds one fund planning system: creating org, currency, exchange-rate table, enable flag, report
 * period types, admin ids and the dimensions that make it up. The query methods split the
 * dimension list into main dimensions (every type except DETAILDIM) and detail dimensions, or pick
 * one dimension by type. Period types are looked up by id. clone builds a separate copy by
 * serializing this object and reading it back.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 资金计划体系维度聚集根
 */
public class FundPlanSystem implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 体系主键
     */
    private Long id;
    /**
     *  体系名称
     */
    private String name;
    /**
     *  体系编码
     */
    private String number;
    /**
     * 创建单位id
     */
    private Long orgId;
    /**
     * 资金币种
     */
    private Long currencyId;
    /**
     * 汇率表
     */
    private Long exchangeRateId;
    /**
     * 启用状态，true为启用，false为禁用
     */
    private boolean enable;
    /**
     * 报表期间类型
     */
    private List<ReportPeriodType> reportTypeList;
    /**
     * 资金计划体系的管理员
     */
    private List<Long> adminIdList;
    /**
     * 维度
     */
    private List<Dimension> dimList;

    public List<Dimension> getMainDimList() {
        // Null entries are dropped. A dimension with a null dimType counts as main because only
        // DETAILDIM is excluded, and a null dimList throws NullPointerException.
        return dimList.stream()
                .filter(Objects::nonNull)
                .filter(e -> DimensionType.DETAILDIM != e.getDimType()).collect(Collectors.toList());
    }
    /**
     * 辅助维度（自定义维度、业务维度）
     * @return List<Dimension>
     */
    public List<Dimension> getDetailDimList() {
        return dimList.stream().filter(Objects::nonNull).filter(o -> DimensionType.DETAILDIM == o.getDimType()).collect(Collectors.toList());
    }
    public Dimension getMainDimensionByDimType(DimensionType dimType) {
        // Only dimType is compared, so passing DETAILDIM returns one of the detail dimensions.
        // findAny fixes no choice when several dimensions share the type, and the result is null
        // when none match.
        return dimList.stream().filter(Objects::nonNull).filter(o -> dimType == o.getDimType()).findAny().orElse(null);
    }

    public Dimension getDetailDimensionByDetailType(DetailDimType detailDimType) {
        // Matches on detailDimType alone and returns null when none match. A null argument matches
        // a dimension whose detailDimType is null.
        return dimList.stream().filter(o -> detailDimType == o.getDetailDimType()).findAny().orElse(null);
    }

    public ReportPeriodType getPeriodTypeByPeriodTypeId(Long periodTypeId) {
        // Returns null when no period type has the given id. A null periodTypeId throws
        // NullPointerException once the list has an entry.
        return reportTypeList.stream().filter(o -> periodTypeId.equals(o.getReportPeriodId())).findAny().orElse(null);
    }

    /*
     * FundPlan体系深度复制
     */

    @Override
    public FundPlanSystem clone() {
        // The copy is rebuilt from its serialized form, so its lists and dimensions are new
        // objects and changes to it do not reach this instance.
        return (FundPlanSystem)FpmSerializeUtil.deserialize(FpmSerializeUtil.serialize(this),FundPlanSystem.class);

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getExchangeRateId() {
        return exchangeRateId;
    }

    public void setExchangeRateId(Long exchangeRateId) {
        this.exchangeRateId = exchangeRateId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<ReportPeriodType> getReportTypeList() {
        return reportTypeList;
    }

    public void setReportTypeList(List<ReportPeriodType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    public List<Long> getAdminIdList() {
        return adminIdList;
    }

    public void setAdminIdList(List<Long> adminIdList) {
        this.adminIdList = adminIdList;
    }

    public List<Dimension> getDimList() {
        return dimList;
    }

    public void setDimList(List<Dimension> dimList) {
        this.dimList = dimList;
    }
}
