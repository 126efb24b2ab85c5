package kd.tmc.fpm.business.mvc.converter.control;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 以动态对象为源的转换器，ConverterUtils 按目标类取用
 *
 * @param <T> 目标类型
 */
public interface Converter<T> extends IConverter<T, DynamicObject> {

    /**
     * 把动态对象转换成领域模型
     *
     * @param dynamicObject 动态对象
     * @return 领域模型
     */
    @Override
    T convert(DynamicObject dynamicObject);
}
