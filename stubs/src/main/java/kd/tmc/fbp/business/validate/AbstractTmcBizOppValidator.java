/*
 * 财资公共库校验器基类 AbstractTmcBizOppValidator 的替身：把平台的 validate() 转给
 * validate(ExtendedDataEntity[])，并给出校验要读的基本字段。
 * Stand-in for the treasury library's validator base: forwards the platform's validate() to
 * validate(ExtendedDataEntity[]) and gives the basic fields a check reads.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * 财资校验器基类。
 */
public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    /**
     * 基本字段（id）；子类在返回的新列表上追加。
     */
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        return selector;
    }

    @Override
    public void validate() {
        validate(this.dataEntities);
    }

    /**
     * 校验给定的数据包。
     */
    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;
}
