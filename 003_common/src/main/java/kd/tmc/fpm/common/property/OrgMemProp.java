/*
 * Adds organization member keys to the dimension member keys inherited from BaseDimMemberProp: the
 * sum flag, enabled currency, source org id, source parent id and caporg.
 */
package kd.tmc.fpm.common.property;

/**
 * 组织维度的成员
 */
public class OrgMemProp extends BaseDimMemberProp {
    /**
     * 是否合计  issum
     */
    public static final String HEAD_ISSUM = "issum";
    /**
     * 组织启用的币别  currency
     */
    public static final String HEAD_CURRENCY = "currency";
    /**
     * 组织ID  sourceid
     */
    public static final String HEAD_SOURCEID = "sourceid";
    /**
     * 上级组织 sourceparentid
     */
    public static final String HEAD_SOURCEPARENTID = "sourceparentid";

    public static final String HEAD_CAPORG = "caporg";
}
