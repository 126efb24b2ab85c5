/*
 * Opens a modal tree picker for the members of one dimension type within one model. It packs the
 * picker settings into a TreeDataSelectedPluginParam and serialises it to JSON as a custom
 * parameter. When the picker closes, the result goes back to the given plugin under the supplied
 * callback key.
 */
package kd.tmc.fpm.formplugin.helper;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;

public class DimMemberHelper {

    public static void buildMemberTreeCustomF7(DimsionEnums dimType, Long modelId, AbstractFormPlugin view, String key, List<Object> selectedIds, TreeDataSelectedCascadeType treeDataSelectedCascadeType, TreeDataSelectedType treeDataSelectedType) {
        // The left tree lists only members whose bodysystem is the given model and whose dimtype
        // equals the dimension's number.
        QFilter leftQFilter = new QFilter("bodysystem", "=", modelId).and(new QFilter("dimtype", "=", dimType.getNumber()));

        TreeDataSelectedPluginParam pluginData = new TreeDataSelectedPluginParam();
        pluginData.setLeftTreeEntityName(dimType.getMetadata());
        pluginData.setRightTreeEntityName(dimType.getMetadata());
        // The filter crosses to the picker as a serialized string because the whole parameter
        // object travels as JSON.
        pluginData.setLeftTreeQFilterStr(leftQFilter.toSerializedString());
        // The right tree starts with the given ids, so a reopened picker shows the earlier
        // selection.
        pluginData.setRightPkList(selectedIds);
        pluginData.setLeftCascadeType(treeDataSelectedCascadeType);
        pluginData.setTreeDataSelectedType(treeDataSelectedType);
        pluginData.setTitle(dimType.getName());
        // Both trees build their hierarchy from parent.id, so each member appears under its parent
        // member.
        pluginData.getLeftTreeProp().setParentIdPropName("parent.id");
        pluginData.getRightTreeProp().setParentIdPropName("parent.id");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_treedataselect");
        showParameter.setAppId("fpm");
        // The custom parameter key is the parameter class's full name; the picker form has to read
        // it under that same key.
        showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(pluginData));
        // The close callback carries the caller's key as its action id, so the caller's
        // closed-callback handler can tell this picker apart from others.
        showParameter.setCloseCallBack(new CloseCallBack(view, key));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.getView().showForm(showParameter);
    }

}
