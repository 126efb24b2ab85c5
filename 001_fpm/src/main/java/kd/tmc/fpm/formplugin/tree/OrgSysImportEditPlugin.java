/*
 * Form plugin that adds nothing beyond DimSysImportBasePlugin's behaviour.
 */
package kd.tmc.fpm.formplugin.tree;

public class OrgSysImportEditPlugin extends DimSysImportBasePlugin {

}
