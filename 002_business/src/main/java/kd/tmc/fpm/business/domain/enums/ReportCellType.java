package kd.tmc.fpm.business.domain.enums;

/**
 * 报表单元格类型
 * 对接报表服务
 */
public enum ReportCellType {

    /**基础资料*/
    BASE_DATA,

    /**文本*/
    TEXT,

    /**日期*/
    DATE,

    /**金额*/
    AMOUNT,

    /**枚举值*/
    ENUM,

    /**基础资料（多选）*/
    MUTI_BASE_DATA,

    /**百分比*/
    PERCENT
}
