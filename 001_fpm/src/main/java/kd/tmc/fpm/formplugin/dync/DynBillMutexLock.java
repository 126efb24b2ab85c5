package kd.tmc.fpm.formplugin.dync;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description: 动态表单单据互斥锁配置，标注在 AbstractTmcDynBillPlugin 的子类上，
 * 页面创建数据后按此配置对单据申请修改互斥锁
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DynBillMutexLock {

    /**
     * 加锁的实体标识
     */
    String entityName();

    /**
     * 锁对象id在页面缓存中的key，可用花括号包住，如“{billId}”读取 setBillId 存入的单据id；
     * 为空时不加锁
     */
    String lockId() default "";
}
