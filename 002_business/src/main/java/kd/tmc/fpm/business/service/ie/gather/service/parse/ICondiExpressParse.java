/*
 * Declares a parser that turns a condition of type T into a value read from a source bill, and
 * optionally from one entry row of it; both variants return null by default, so each
 * implementation overrides only the one it uses.
 */
package kd.tmc.fpm.business.service.ie.gather.service.parse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * <p>procject:tmc-fpm</p>
 * <p>class:kd.tmc.fpm.business.service.ie.gather.service.parse.ICondiExpressParse.java</p>
 * <p>description: 条件表达式解析接口</p>
 */
public interface ICondiExpressParse<T> {

    default Object parse(DynamicObject sourceBill ,T condi , DynamicObject entry )throws KDBizException{
        return null;
    };

    default Object parse(DynamicObject sourceBill ,T condi)throws KDBizException {
        return null;
    };

}
