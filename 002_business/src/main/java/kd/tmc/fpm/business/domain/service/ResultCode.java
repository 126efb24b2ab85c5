package kd.tmc.fpm.business.domain.service;

/**
 * 控制结果编码
 */
public enum ResultCode {
    /**
     * 成功
     */
    SUCCESS,
    /**
     * 失败
     */
    ERROR
}
