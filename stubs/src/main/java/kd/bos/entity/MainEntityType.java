/*
 * 平台主实体类型 MainEntityType 的替身：一个实体（单据、基础资料）的类型，由 metadata/<实体>.json 读出，
 * 并保留原始 JSON 供表单、操作等层读取其余部分（plugins、controls、operations）。
 * Stand-in for the platform's main entity type: read from metadata/<entity>.json; keeps the raw
 * JSON for the form and operation layers (plugins, controls, operations).
 */
package kd.bos.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MainOrgProp;

public class MainEntityType extends EntityType {

    private JSONObject metadata = new JSONObject();

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * 元数据文件的原始 JSON。
     */
    public JSONObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    /**
     * 所属应用（元数据的 app）。
     */
    public String getAppId() {
        return metadata.getString("app");
    }

    /**
     * 主组织字段的标识：元数据的 mainorg，否则第一个主组织字段；没有时为 null。
     */
    public String getMainOrg() {
        String mainOrg = metadata.getString("mainorg");
        if (mainOrg != null) {
            return mainOrg;
        }
        for (Map.Entry<String, IDataEntityProperty> field : getFields().entrySet()) {
            if (field.getValue() instanceof MainOrgProp) {
                return field.getKey();
            }
        }
        return null;
    }
}
