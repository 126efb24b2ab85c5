/*
 * Dialog plugin for picking organizations from an organization view tree, built on
 * TreeDataSelectedPlugin's left and right trees. On new data it fills a combo with the
 * organization views whose tree type comes from the system's organization dimension setting,
 * falling back to "08", and preselects the first default view. Changing the combo reloads both
 * trees, because the left-tree filter is restricted to the view number held in the combo. The
 * confirm button runs the confirmop operation, and cancel closes the view.
 */
package kd.tmc.fpm.formplugin.tree;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.formplugin.template.dimmember.TreeDataSelectedPlugin;

public class OrgSysImportPlugin extends TreeDataSelectedPlugin {

    private static final String COMBOFIELD = "combofield";
    /**
     * 默认的组织视图分类
     */
    private static final String CAPORGTREETYPE = "08";

    /**
     * 默认组织架构视图
     */
    private static final String CAPORGTREEVIEW = "08";

    @Override
    public void registerListener(EventObject e) {
        // Calling super keeps the parent's listeners; this adds the two toolbar buttons.
        super.registerListener(e);
        this.addClickListeners("baritemconfirm", "baritemcancel");
    }

    @Override
    public void click(EventObject evt) {
        // The parent's click handling runs first, then the toolbar keys are checked.
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("baritemconfirm".equals(key)) {
            this.getView().invokeOperation("confirmop");
        } else if ("baritemcancel".equals(key)) {
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Both trees are refreshed because getLeftQFilter reads this combo's value.
        if (OrgSysImportPlugin.COMBOFIELD.equals(fieldKey)) {
            this.refreshLeftTreeData();
            this.refreshRightTreeData();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The combo is filled and its default set before the parent's handler runs.
        this.initCombo();
        super.afterCreateNewData(e);
    }

    /**
     * 初始化组织架构下拉选择框
     */
    private void initCombo() {
        //体系id
        String modelId = this.getView().getFormShowParameter().getCustomParam("bodysystem").toString();
        //从基础设置中拿出组织架构类型
        DynamicObject tBasedataBiz = BusinessDataServiceHelper.loadSingle(
                "fpm_dimension",
                "basedatabiz",
                new QFilter[]{new QFilter("bodysystem", QCP.equals, Long.valueOf(modelId)).and(new QFilter("basedata", QCP.equals, DimsionEnums.ORG.getNumber()))});
        // The tree type is the basedatabiz fnumber of this system's organization dimension row in
        // fpm_dimension.
        QFilter qFilter;
        // If the row, its basedatabiz or the fnumber is missing, the default type "08" is used.
        if (tBasedataBiz != null && tBasedataBiz.getDynamicObject("basedatabiz") != null && tBasedataBiz.getDynamicObject("basedatabiz").getString("fnumber") != null) {
            qFilter = new QFilter("treetype", QCP.equals, tBasedataBiz.getDynamicObject("basedatabiz").getString("fnumber"));
        } else {
            qFilter = new QFilter("treetype", QCP.equals, CAPORGTREETYPE);
        }
        // 获取所有组织视图
        DynamicObjectCollection relcaporgviews = QueryServiceHelper.query("bos_org_viewschema",
                "id,number,name,isdefault",
                new QFilter[]{qFilter},
                "isdefault desc");
        // 构建下拉项
        List<ComboItem> comboItems = new ArrayList<>(relcaporgviews.size());
        // 默认选中项
        ComboItem selectedItem = null;
        ComboItem comboItem = null;
        // Views come sorted by isdefault descending, so the first default view becomes the
        // selection.
        for (DynamicObject relcaporgview : relcaporgviews) {
            comboItem = new ComboItem();
            comboItem.setValue(relcaporgview.getString("number"));
            comboItem.setCaption(new LocaleString(relcaporgview.getString("name")));
            comboItems.add(comboItem);
            if (selectedItem == null && relcaporgview.getBoolean("isdefault")) {
                selectedItem = comboItem;
            }
        }
        // 设置下拉项
        ComboEdit combofield = this.getControl(COMBOFIELD);
        combofield.setComboItems(comboItems);
        // 设置选中项
        if (selectedItem != null) {
            this.getModel().setValue(COMBOFIELD, selectedItem.getValue());
        }
    }

    @Override
    protected QFilter getLeftQFilter() {
        Object comboValue = this.getModel().getValue(OrgSysImportPlugin.COMBOFIELD);
        String viewNumber = comboValue == null ? null : comboValue.toString();
        // A null or empty combo value falls back to CAPORGTREEVIEW.
        if (viewNumber == null || viewNumber.length() < 1) {
            viewNumber = OrgSysImportPlugin.CAPORGTREEVIEW;
        }
        // The view condition is joined with the parent's left-tree filter.
        QFilter qFilter =new QFilter("view.number", QCP.equals, viewNumber);
        qFilter.and(super.getLeftQFilter());
        return qFilter;
    }


}
