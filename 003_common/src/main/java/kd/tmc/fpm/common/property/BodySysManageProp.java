/*
 * Extends TmcBaseDataProp with string constants grouped by prefix: OP_KEY_ operation keys, HEAD_
 * keys, ENTRY_NAME_ entry names and ENTRY_ keys. Most values are the constant's suffix in lower
 * case, but several operation keys are not.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class BodySysManageProp extends TmcBaseDataProp {
    public final static String OP_KEY_REREPORTTYPEENABLE="rereporttypeenable";
    public final static String OP_KEY_REREPORTTYPEDISABLE="rereporttypedisable";
    public final static String OP_KEY_REREPORTTYPDELETE="rereporttypedelete";
    /**
     * The value is deleteentry rather than the constant's suffix. OP_KEY_MANAGERDELETE below holds
     * deleteentry2, so the two delete keys stay distinct strings.
     */
    public final static String OP_KEY_REREPORTTYPDELETEENTRY="deleteentry";
    public final static String OP_KEY_ISSUMREPORTOPEN="issumreportopen";
    public final static String OP_KEY_ISSUMREPORTCLOSE="issumreportclose";
    public final static String OP_KEY_MANAGERDELETE="deleteentry2";
    public final static String HEAD_CURRENCY = "currency";
    public final static String HEAD_RATETYPE ="ratetype";
    public final static String HEAD_CREATORMANAGE ="creatormanage";

    public final static String HEAD_USERGROUPMANAGE ="usergroupmanage";
    public final static String HEAD_USERMANAGE ="usermanage";
    /**
     * Both ENTRY_NAME_ values end in entry, applyrereportentry and manageentry, unlike the ENTRY_
     * keys that follow.
     */
    public final static String ENTRY_NAME_APPLYREREPORT ="applyrereportentry";
    public final static String ENTRY_NAME_MANAGE ="manageentry";
    public final static String ENTRY_RERPORTTYPE ="rerporttype";
    public final static String ENTRY_REREPORTTYPESTATUS ="rereporttypestatus";
    public final static String ENTRY_ISSUMREPORT ="issumreport";
    public final static String ENTRY_ISMODIFY ="ismodify";

    public final static String ENTRY_ISROLL ="isroll";
    public final static String ENTRY_ROLLNUMBER ="rollnumber";

    public final static String ENTRY_ISCONTAINDETAIL ="iscontaindetail";
    public final static String ENTRY_MANAGERTYPE ="managertype";
    public final static String ENTRY_MANAGER ="manager";



}
