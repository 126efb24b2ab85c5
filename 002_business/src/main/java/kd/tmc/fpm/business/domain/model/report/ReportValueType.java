/*
 * Pairs a cell type with an untyped extra value whose meaning depends on that type, so readers
 * must check reportCellType before casting value; nothing here ties the two together.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ReportCellType;

/**
 * 报表单元格值类型 <br>
 *     单元格类型及其附加值（如基础资料标识、枚举项、扩展信息）
 */
public class ReportValueType implements Serializable {

    /**
     * A fixed id keeps stored serialized forms readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 单元格类型
     */
    private ReportCellType reportCellType;
    /**
     * 附加值 <br>
     *     基础资料类型时为实体标识，枚举类型时为枚举项，其余类型按需存放
     */
    private Object value;

    public ReportCellType getReportCellType() {
        return reportCellType;
    }

    public void setReportCellType(ReportCellType reportCellType) {
        this.reportCellType = reportCellType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
