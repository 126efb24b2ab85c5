/*
 * Base form plugin registered as click, tree-node-query and tree-node-click listener; its
 * children-query handler does nothing, so subclasses inherit an empty handler.
 */
package kd.tmc.fpm.formplugin.tree;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DimSysImportBasePlugin  extends AbstractFormPlugin implements ClickListener, TreeNodeQueryListener, TreeNodeClickListener {
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
