/*
 * Holds string keys with no base class: a confirmop operation key, a templatetype key, and ENTRY_
 * keys whose values are their suffixes in lower case. confirmop differs from the confirm key in
 * AccountPropSettingProp.
 */
package kd.tmc.fpm.common.property;

public class DimLayoutProp {

    //头的confirmop
    public final static String HEAD_OP_KEY_CONFIRMOP ="confirmop";
    public final static String HEAD_TEMPLATETYPE = "templatetype";

    //行的id
    public final static String ENTRY_DIM ="dim";
    public final static String ENTRY_DIMTYPE ="dimtype";
    public final static String ENTRY_ISOPEN ="isopen";

    public final static String ENTRY_EXPANDMEMBERTEXT ="expandmembertext";

    public final static String ENTRY_EXPANDMEMBER ="expandmember";

    public final static String ENTRY_ISHIDE  ="ishide";

    public final static String ENTRY_DIMLEVEL ="dimlevel";

    public final static String ENTRY_ISCONTAINTOTAL ="iscontaintotal";

}
