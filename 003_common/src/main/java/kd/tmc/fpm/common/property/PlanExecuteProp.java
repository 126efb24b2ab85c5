package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * 计划执行程序属性字段
 */
public class PlanExecuteProp extends TmcBaseDataProp{
    /**
     * 计划表的报表组织
     */
    public static final String REPORTORG = "reportorg";
    /**
     * 业务单据编号
     */
    public static final String BIZBILLCODE = "bizbillcode";
    /**
     * 单据业务类型
     */
    public static final String BILLBIZETYPE = "billbizetype";
}
