package kd.tmc.fpm.business.mvc.converter.control;

/**
 * 转换器：把源对象 S 转换成目标对象 T，由 ConverterFactory 按（目标类，源类）登记
 *
 * @param <T> 目标类型
 * @param <S> 源类型
 */
public interface IConverter<T, S> {

    /**
     * 转换
     *
     * @param s 源对象
     * @return 目标对象
     */
    T convert(S s);
}
