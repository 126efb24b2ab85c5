/*
 * Shared contract for enums that expose a number, with a generic lookup that works across any such
 * enum class.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.bos.dataentity.utils.StringUtils;

/**
 * @Description 标识类型枚举
 */
public interface ITypeEnum {
    /**
     * 类型编号
     */
    String getNumber();


    /**
     * 按编号在指定枚举类中查找枚举项，非枚举类或未找到时返回null
     */
    public static <T> T getByNumber(String number, Class<? extends ITypeEnum> clazz) {
        if( !clazz.isEnum()) {
            return null;
        }
        // Safe to read as ITypeEnum[] because clazz is bounded to ITypeEnum subtypes.
        ITypeEnum[] enumConstants = clazz.getEnumConstants();
        for (ITypeEnum typeEunmInterface : enumConstants) {
            // Case-sensitive match, unlike the case-insensitive getByNumber methods of the other
            // enums here.
            if(StringUtils.equals(typeEunmInterface.getNumber(), number)){
                // Unchecked cast: a T that does not fit the found constant fails with
                // ClassCastException at the caller, not here.
                return (T)typeEunmInterface;
            }
        }
        return null;
    }

}
