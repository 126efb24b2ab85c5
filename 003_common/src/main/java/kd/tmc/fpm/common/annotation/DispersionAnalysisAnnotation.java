package kd.tmc.fpm.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 差异化分析注解：标在实体成员上，DispersionAnalysisUtils 运行时通过反射读取，
 * 只比较 compare 与调用方要求一致的成员。
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DispersionAnalysisAnnotation {

    /**
     * 值转换时是否参与比较，默认参与
     */
    boolean compare() default true;
}
