package kd.tmc.fpm.business.mvc.controller.impl;

import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * description: 表单操作接口，控制器先执行 doOperate，再按结果回调成功、警告或失败，最后执行 afterDoThings
 *
 * @param <T> 操作结果携带的数据类型
 */
public interface IFpmFormOperate<T> {

    /**
     * 执行业务操作
     * @return 操作结果
     */
    FpmOperateResult<T> doOperate();

    /**
     * 操作成功后的处理
     * @param result 操作结果
     */
    void onOperateSuccess(FpmOperateResult<T> result);

    /**
     * 操作失败后的处理
     * @param result 操作结果
     */
    void onOperateError(FpmOperateResult<T> result);

    /**
     * 操作结果为警告时的处理
     * @param result 操作结果
     */
    void onOperateWarn(FpmOperateResult<T> result);

    /**
     * 无论成功与否，操作结束后都会执行的处理
     * @param result 操作结果
     */
    void afterDoThings(FpmOperateResult<T> result);
}
