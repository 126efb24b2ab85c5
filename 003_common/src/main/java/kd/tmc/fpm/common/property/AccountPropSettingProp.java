package kd.tmc.fpm.common.property;

/**
 * @description:方案资金流量关联科目设置表，科目设置
 */
public class AccountPropSettingProp {

    /**明细字段标识 account */
    public final static String ENTRY_ACCOUNT= "account";

    /**明细字段标识 ways */
    public final static String ENTRY_WAYS= "ways";

    /**明细字段标识 formula */
    public final static String ENTRY_FORMULA= "formula";

    /**明细字段标识 formuladesc */
    public final static String ENTRY_FORMULADESC= "formuladesc";

    /**明细字段标识 template */
    public final static String ENTRY_TEMPLATE = "template";

    /**明细字段标识 settingid */
    public final static String ENTRY_SETTINGID = "settingid";

    /**明细字段标识 entry */
    public final static String ENTRY= "entry";

    /**明细字段标识 number */
    public final static String ENTRY_NUMBER= "number";

    /**opkey confirm */
    public final static String OPKEY_CONFIRM = "confirm";

    /**callbakkey close_formulaedit */
    public final static String CALLBACKKEY_FORMULAEDIT= "close_formulaedit";

    /**明细字段标识 pid */
    public final static String ENTRY_PID="pid";

    /**启动参数,是否主表 ismaintable */
    public static final String PARAM_KEY_ISMAINTABLE="ismaintable";




}
