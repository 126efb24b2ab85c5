/*
 * 平台表单元数据缓存 FormMetadataCache 的替身：按实体取它的列表表单配置（见 FormConfig）。
 * Stand-in for the platform's form metadata cache: the list form config of an entity.
 */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getListFormConfig(String entityId) {
        JSONObject metadata = EntityMetadataCache.getDataEntityType(entityId).getMetadata();
        String listForm = metadata.getString("listform");
        String f7ListForm = metadata.getString("f7listform");
        return new FormConfig(listForm == null ? "bos_list" : listForm, f7ListForm == null ? "bos_listf7" : f7ListForm);
    }
}
