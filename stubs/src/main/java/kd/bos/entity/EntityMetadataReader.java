/*
 * 实体元数据的读取（平台元数据服务的替身的一部分）：把 metadata/<实体>.json 读成实体类型。
 * Part of the stand-in for the platform's metadata service: reads metadata/<entity>.json into a type.
 *
 * 格式 / format:
 * {"id": "fpm_member", "type": "bill|basedata|entity", "name": "显示名", "table": "t_fpm_member",
 *  "fields": {"number": {"type": "text"}, "amount": {"type": "decimal"},
 *             "bodysystem": {"type": "basedata", "entity": "fpm_bodysysmanage"},
 *             "status": {"type": "combo", "items": ["A", "B", "C"], "default": "A"},
 *             "entryentity": {"type": "entry", "table": "t_fpm_xxxentry", "fields": {...}}},
 *  "plugins": [...], "controls": {...}, "operations": {"save": {"type": "save", "plugins": [...]}}}
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;

final class EntityMetadataReader {

    private EntityMetadataReader() {
    }

    /**
     * 读类路径上的 metadata/<name>.json；没有时返回 null。
     */
    static JSONObject readJson(String path) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return JSON.parseObject(text, Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException("读元数据 " + path + " 失败：" + e.getMessage());
        }
    }

    static MainEntityType read(String entityId) {
        JSONObject json = readJson("metadata/" + entityId + ".json");
        if (json == null) {
            throw new KDBizException("实体 " + entityId + " 没有元数据（类路径上缺 metadata/" + entityId + ".json）。");
        }
        String kind = json.getString("type");
        MainEntityType type;
        if ("bill".equals(kind)) {
            type = new BillEntityType(entityId);
        } else if ("basedata".equals(kind)) {
            type = new BasedataEntityType(entityId);
        } else {
            type = new MainEntityType(entityId);
        }
        type.setMetadata(json);
        type.setAlias(json.getString("table") == null ? "t_" + entityId : json.getString("table"));
        type.setDisplayName(new LocaleString(json.getString("name") == null ? entityId : json.getString("name")));
        type.registerProperty(new FieldProp("id", DynamicProperty.LONG));
        if ("bill".equals(kind)) {
            type.registerProperty(new TextProp("billno"));
            type.registerProperty(combo("billstatus", "A", "A", "B", "C"));
            addAuditFields(type);
        } else if ("basedata".equals(kind)) {
            type.registerProperty(new TextProp("number"));
            type.registerProperty(new TextProp("name", true));
            type.registerProperty(combo("status", "A", "A", "B", "C"));
            type.registerProperty(combo("enable", "1", "0", "1"));
            addAuditFields(type);
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            readFields(entityId, type, fields);
        }
        return type;
    }

    private static void addAuditFields(DynamicObjectType type) {
        type.registerProperty(new UserProp("creator", "bos_user"));
        type.registerProperty(new DateProp("createtime"));
        type.registerProperty(new UserProp("modifier", "bos_user"));
        type.registerProperty(new DateProp("modifytime"));
        if (type instanceof BillEntityType) {
            type.registerProperty(new UserProp("auditor", "bos_user"));
            type.registerProperty(new DateProp("auditdate"));
        }
    }

    private static ComboProp combo(String name, String defaultValue, String... items) {
        ComboProp prop = new ComboProp(name);
        for (String item : items) {
            prop.getItems().add(item);
        }
        prop.setDefaultValue(defaultValue);
        return prop;
    }

    private static void readFields(String entityId, DynamicObjectType type, JSONObject fields) {
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String name = entry.getKey();
            JSONObject field = entry.getValue() instanceof JSONObject ? (JSONObject) entry.getValue() : new JSONObject();
            if (entry.getValue() instanceof String) {
                field.put("type", entry.getValue());
            }
            DynamicProperty prop = createProperty(entityId, type, name, field);
            if (field.getString("name") != null) {
                prop.setDisplayName(new LocaleString(field.getString("name")));
            }
            if (field.getString("alias") != null) {
                prop.setAlias(field.getString("alias"));
            }
            if (field.containsKey("default")) {
                prop.setDefaultValue(field.get("default"));
            }
            if (prop instanceof FieldProp && field.getBooleanValue("mustinput")) {
                ((FieldProp) prop).setMustInput(true);
            }
            type.registerProperty(prop);
        }
    }

    private static DynamicProperty createProperty(String entityId, DynamicObjectType owner, String name, JSONObject field) {
        String fieldType = field.getString("type") == null ? "text" : field.getString("type");
        String entity = field.getString("entity");
        switch (fieldType) {
            case "text":
                return new TextProp(name);
            case "multilang":
                return new TextProp(name, true);
            case "integer":
                return new FieldProp(name, DynamicProperty.INTEGER);
            case "long":
                return new FieldProp(name, DynamicProperty.LONG);
            case "boolean":
                return new FieldProp(name, DynamicProperty.BOOLEAN);
            case "decimal":
                return new DecimalProp(name);
            case "amount":
                return new AmountProp(name);
            case "date":
            case "datetime":
                return new DateProp(name);
            case "combo":
                ComboProp combo = new ComboProp(name);
                JSONArray items = field.getJSONArray("items");
                if (items != null) {
                    for (Object item : items) {
                        combo.getItems().add(String.valueOf(item instanceof JSONObject ? ((JSONObject) item).get("value") : item));
                    }
                }
                return combo;
            case "basedata":
                return new BasedataProp(name, entity);
            case "org":
                return new OrgProp(name, entity == null ? "bos_org" : entity);
            case "mainorg":
                MainOrgProp mainOrg = new MainOrgProp(name, entity == null ? "bos_org" : entity);
                mainOrg.setOrgFunc(field.getString("orgfunc"));
                return mainOrg;
            case "user":
                return new UserProp(name, entity == null ? "bos_user" : entity);
            case "currency":
                return new CurrencyProp(name, entity == null ? "bd_currency" : entity);
            case "group":
                return new GroupProp(name, entity);
            case "itemclasstype":
                return new ItemClassTypeProp(name);
            case "itemclass":
                return new ItemClassProp(name, field.getString("typeprop"));
            case "mulbasedata":
                return new MulBasedataProp(name, entity);
            case "entry":
            case "subentry":
            case "linkentry":
                EntryType entryType = "linkentry".equals(fieldType) ? new LinkEntryType(name) : new EntryType(name);
                entryType.setParent(owner);
                entryType.setAlias(field.getString("table") == null ? "t_" + name : field.getString("table"));
                entryType.setDisplayName(new LocaleString(field.getString("name") == null ? name : field.getString("name")));
                entryType.registerProperty(new FieldProp("id", DynamicProperty.LONG));
                entryType.registerProperty(new FieldProp("seq", DynamicProperty.INTEGER));
                JSONObject entryFields = field.getJSONObject("fields");
                if (entryFields != null) {
                    readFields(entityId, entryType, entryFields);
                }
                return new EntryProp(name, entryType);
            default:
                throw new KDBizException("实体 " + entityId + " 的字段 " + name + " 类型 " + fieldType + " 不认识。");
        }
    }
}
