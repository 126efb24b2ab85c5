/*
 * 平台界面参数帮助类 ShowFormHelper 的替身：建打开实体 F7 选择列表的参数
 * （列表表单取实体的 F7 列表表单，查找模式，模态打开）。
 * Stand-in for the platform's show form helper: builds the parameter of an entity's F7 selection list.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String entityId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(FormMetadataCache.getListFormConfig(entityId).getF7ListFormId());
        parameter.setBillFormId(entityId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
