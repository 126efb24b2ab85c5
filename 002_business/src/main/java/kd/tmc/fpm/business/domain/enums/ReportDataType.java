package kd.tmc.fpm.business.domain.enums;

/**
 * 报表数据在当前报表中的数据类型
 */
public enum ReportDataType {

    /**
     * 维度成员数据
     */
    DIM_MEM
}
