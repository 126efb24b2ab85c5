/*
 * Declares an empty base-data plugin that adds nothing to the inherited AbstractBasePlugIn
 * behavior.
 */
package kd.tmc.fpm.formplugin.basesetting;

import kd.bos.base.AbstractBasePlugIn;

public class DetailPlanFieldEdit extends AbstractBasePlugIn {
}
