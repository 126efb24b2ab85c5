/*
 * Resolves a link-search parameter from a class name by handing the name to the enum lookup and
 * returning the instance held by the matched constant.
 */
package kd.tmc.fpm.common.factory;

import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.param.LinkSearchSubParam;

/**
 * 查询关联下级参数工厂
 */
public class LinkSearchSubParamFactory {

    /**
     * 按参数实现类的全类名取对应的参数实例
     * @param className 参数实现类的全类名（Class.getName），未匹配或为空时使用默认参数
     * @return 枚举中持有的共享实例，不会为 null
     */
    public static LinkSearchSubParam getLinkSearchSubReportParam(String className) {
        return LinkSearchSubTypeEnum.getLinkSearchSubTypeEnum(className).getInstance();
    }
}
