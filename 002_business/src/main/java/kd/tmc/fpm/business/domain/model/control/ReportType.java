/*
 * Identifies the reporting type a control strategy belongs to, by id and code, together with the
 * period type used for detail reporting when one is set. toString prints all three fields.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * 控制策略所属的编报类型
 */
public class ReportType implements Serializable {

    /**
     * 编报类型id
     */
    private Long id;
    /**
     * 编报类型编码
     */
    private String number;
    /**
     * 明细编报类型（明细期间类型），未设置明细时为空
     */
    private PeriodType detailPeriodType;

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
     * Returns null when no detail period type was set.
     */
    public PeriodType getDetailPeriodType() {
        return detailPeriodType;
    }

    public void setDetailPeriodType(PeriodType detailPeriodType) {
        this.detailPeriodType = detailPeriodType;
    }

    @Override
    public String toString() {
        return "ReportType{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", detailPeriodType=" + detailPeriodType +
                '}';
    }
}
