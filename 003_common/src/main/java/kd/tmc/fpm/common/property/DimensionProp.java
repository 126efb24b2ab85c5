/*
 * Extends TmcBaseDataProp with two string keys, basedata and bodysystem.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class DimensionProp extends TmcBaseDataProp {
    public final static String HEAD_BASEDATA = "basedata";
    public final static String HEAD_BODYSYSTEM = "bodysystem";
}
