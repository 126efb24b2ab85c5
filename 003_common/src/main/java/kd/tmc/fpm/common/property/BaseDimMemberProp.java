/*
 * Extends TmcBaseDataProp with thirteen HEAD_ string constants, each holding a lower-case field
 * key.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * 所有维度成员的通用字段
 *
 */
public class BaseDimMemberProp extends TmcBaseDataProp {
    /**
     * Each value is the constant's suffix in lower case, so HEAD_ID holds id and HEAD_SOURCEID
     * holds sourceid. HEAD_BODYSYSTEM holds bodysystem, the same text as HEAD_BODYSYSTEM in
     * DimensionProp.
     */
    public final static String HEAD_ID = "id";
    public final static String HEAD_MASTERID = "masterid";
    public final static String HEAD_LONGNUMBER = "longnumber";
    public final static String HEAD_FULLNAME = "fullname";
    public final static String HEAD_LEVEL = "level";
    public final static String HEAD_ISLEAF = "isleaf";
    public final static String HEAD_PARENT = "parent";
    public final static String HEAD_BODYSYSTEM = "bodysystem";
    public final static String HEAD_DIMTYPE = "dimtype";
    public final static String HEAD_DESCRIPTION ="description";
    public final static String HEAD_SERIAL ="serial";
    public final static String HEAD_DIMENSION ="dimension";
    public final static String HEAD_SOURCEID ="sourceid";
}
