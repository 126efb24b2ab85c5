package kd.tmc.fpm.business.domain.enums;

/**
 * 相对期间取值方式
 */
public enum PeriodDirection {

    /**
     * 期间开始
     */
    BEGINNING,//期初
    /**
     * 期间结束
     */
    ENDING    //期末
}
