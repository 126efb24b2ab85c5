/*
 * Extends TmcBaseDataProp with ID and HEAD_ string keys. Most values repeat the constant's suffix
 * in lower case, but HEAD_ENTRY_NAME holds entryentity and HEAD_FIELDSHOWNAME holds name. No
 * constant here holds fieldshowname, unlike ENTRY_FIELDSHOWNAME in DetailPlanFieldDyBillProp.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class DetailPlanFieldsProp extends TmcBaseDataProp {

    /**
     * ID holds id, the same text as HEAD_ID in BaseDimMemberProp, though the two constants are
     * declared separately.
     */
    public final static String ID = "id";

    /**
     * 字段标识 bodysys
     */
    public static final String HEAD_BODYSYS = "bodysys";

    /**
     * 生成未到期数据_执行任务明细字段 entryentity
     */
    public static final String HEAD_ENTRY_NAME = "entryentity";

    /**
     * 字段标识 fieldname
     */
    public static final String HEAD_FIELDNAME = "fieldname";

    /**
     * 显示名称 name
     */
    public static final String HEAD_FIELDSHOWNAME = "name";

    /**
     * 系统预设 syssetpre
     */
    public static final String HEAD_SYSSETPRE = "syssetpre";

    /**
     * 系统预设text syssetpretext
     */
    public static final String HEAD_SYSSETPRETEXT = "syssetpretext";

    /**
     * 字段类型 datatype
     */
    public static final String HEAD_DATATYPE = "datatype";

    /**
     * 选项 option
     */
    public static final String HEAD_OPTION = "option";

    /**
     * 选项 optiondetail
     */
    public static final String HEAD_OPTIONDETAIL = "optiondetail";

    /**
     * 是否显示 isshow
     */
    public static final String HEAD_ISSHOW = "isshow";

    /**
     * 是否必填 ismustinput
     */
    public static final String HEAD_ISMUSTINPUT = "ismustinput";

    /**
     * 明细维度类型 detaildimtype
     */
    public static final String HEAD_DETAILDIMTYPE = "detaildimtype";

    /**
     * 排序字段
     */
    public static final String HEAD_SORT = "sort";
}
