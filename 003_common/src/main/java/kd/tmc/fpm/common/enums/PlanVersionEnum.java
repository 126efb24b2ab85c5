package kd.tmc.fpm.common.enums;

/**
 * 计划汇总查询的计划版本枚举
 */
public enum PlanVersionEnum {

    /**
     * 最新版
     */
    NEW_VERSION
}
