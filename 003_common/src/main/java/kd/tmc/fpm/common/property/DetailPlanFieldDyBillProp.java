package kd.tmc.fpm.common.property;

/**
 * @description:执行任务明细字段扩展表
 */
public class DetailPlanFieldDyBillProp {

    /**字段标识 bodysys */
    public static final String HEAD_BODYSYS= "bodysys";

    /**生成未到期数据_执行任务明细字段 entryentity */
    public static final String HEAD_ENTRY_NAME = "entryentity";

    /**字段标识 fieldname */
    public static final String ENTRY_FIELDNAME= "fieldname";

    /**显示名称 fieldshowname */
    public static final String ENTRY_FIELDSHOWNAME= "fieldshowname";

    /**系统预设 syssetpre */
    public static final String ENTRY_SYSSETPRE= "syssetpre";

    /**系统预设text syssetpretext */
    public static final String ENTRY_SYSSETPRETEXT= "syssetpretext";

    /**字段类型 datatype */
    public static final String ENTRY_DATATYPE= "datatype";

    /**选项 option */
    public static final String ENTRY_OPTION= "option";

    /**是否显示 isshow */
    public static final String ENTRY_ISSHOW= "isshow";

    /**是否必填 ismustinput */
    public static final String ENTRY_ISMUSTINPUT= "ismustinput";

    /**明细维度类型 detaildimtype */
    public static final String ENTRY_DETAILDIMTYPE= "detaildimtype";

    /**基础资料 fieldbd */
    public static final String ENTRY_FIELDBD= "fieldbd";

}
