/*
 * Links a template to one reporting type and its reference settings: the reference reporting type,
 * the reference positions and a period count. It is a serializable holder with no logic.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;

/**
 * 模板适用的编报类型及其参照设置
 */
public class TemplateReportType implements Serializable {

    private static final long serialVersionUID = 1L;
    /** 编报类型ID */
    private Long reportTypeId;
    /** 参照编报类型ID */
    private Long referenceReportTypeId;
    /** 参照位置 */
    private List<TemplateReferencePosType> referencePosTypeS = new ArrayList<>();
    /** 参照期间数 */
    private int periodNum;

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getReferenceReportTypeId() {
        return referenceReportTypeId;
    }

    public void setReferenceReportTypeId(Long referenceReportTypeId) {
        this.referenceReportTypeId = referenceReportTypeId;
    }

    /**
     * Starts as an empty list rather than null and is returned without copying; the setter may
     * replace it with null.
     */
    public List<TemplateReferencePosType> getReferencePosTypeS() {
        return referencePosTypeS;
    }

    public void setReferencePosTypeS(List<TemplateReferencePosType> referencePosTypeS) {
        this.referencePosTypeS = referencePosTypeS;
    }

    /**
     * A primitive int, so it reads 0 when never set; no range is enforced.
     */
    public int getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(int periodNum) {
        this.periodNum = periodNum;
    }
}
