package kd.tmc.fpm.business.domain.enums;

/**
 * 编报准备中按组织级次控制截止时间的下级级次（reportsublevel，存常量名）
 * 组织级次不小于所选级次时使用下级截止时间
 */
public enum ReportPreSubLevel {

    /**
     * 二级及以下
     */
    TWO_AND_BELOW,
    /**
     * 三级及以下
     */
    THREE_AND_BELOW,
    /**
     * 四级及以下
     */
    FOUR_AND_BELOW,
    /**
     * 五级及以下
     */
    FIVE_AND_BELOW,
    /**
     * 六级及以下
     */
    SIX_AND_BELOW
}
