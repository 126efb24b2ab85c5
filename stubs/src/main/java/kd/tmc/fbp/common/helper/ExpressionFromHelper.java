/*
 * 财资公共库表达式表单帮助类 ExpressionFromHelper 的替身：从实体元数据列出字段及其名称、做成表达式表单用的字段树，
 * 并把表达式表单关闭时带回的条件写回调用方表单的字段。
 * Stand-in for the treasury library's expression form helper: lists an entity's fields with their names
 * from the metadata, builds the field tree an expression form shows, and writes the condition the form
 * returns back into the caller's fields.
 */
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.ExpressionType;

/**
 * 表达式表单帮助类。
 */
public class ExpressionFromHelper {

    private static final Log logger = LogFactory.getLog(ExpressionFromHelper.class);

    private ExpressionFromHelper() {
    }

    /**
     * 实体的字段标识与名称，按元数据里的顺序：先单据头，再各分录。
     *
     * @param entityNumber    实体标识
     * @param withEntryPrefix true 时分录字段以“分录标识.字段标识”为键，false 时只以字段标识为键（重名时先到的留下）
     * @param includeEntry    true 时带上分录的字段，false 时只列单据头的字段
     * @param excludeFields   不列出的字段标识
     */
    public static Map<String, LocaleString> getFieldColumn(String entityNumber, boolean withEntryPrefix, boolean includeEntry,
                                                           String... excludeFields) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        Set<String> excluded = excludeFields == null ? Set.of() : Set.of(excludeFields);
        Map<String, LocaleString> columns = new LinkedHashMap<>(32);
        for (Map.Entry<String, EntityType> entity : mainType.getAllEntities().entrySet()) {
            boolean isHead = entity.getValue() == mainType;
            if (!includeEntry && !isHead) {
                continue;
            }
            for (Map.Entry<String, IDataEntityProperty> field : entity.getValue().getFields().entrySet()) {
                String key = !isHead && withEntryPrefix ? entity.getKey() + "." + field.getKey() : field.getKey();
                if (excluded.contains(field.getKey()) || columns.containsKey(key)) {
                    continue;
                }
                columns.put(key, displayName(field.getValue().getDisplayName(), field.getKey()));
            }
        }
        return columns;
    }

    /**
     * 表达式表单的字段树（JSON 数组）：根节点为实体，其下是单据头字段和各分录节点，分录节点下是分录字段；
     * 每个节点有 id（字段路径，如 entryentity.amount）、parentid、text 和 isLeaf。
     *
     * @param entityNumber  实体标识
     * @param pageId        打开表达式表单的页面
     * @param type          表达式类型
     * @param onlyHead      true 时只带单据头字段
     * @param excludeFields 不放进树的字段标识，可为 null
     * @param plugin        打开表达式表单的插件
     */
    public static String getSourceBillFieldNode(String entityNumber, String pageId, ExpressionType type, boolean onlyHead,
                                                Set<String> excludeFields, AbstractFormPlugin plugin) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        JSONArray nodes = new JSONArray();
        nodes.add(node(entityNumber, "", displayText(mainType.getDisplayName(), entityNumber), false));
        for (Map.Entry<String, EntityType> entity : mainType.getAllEntities().entrySet()) {
            boolean isHead = entity.getValue() == mainType;
            if (onlyHead && !isHead) {
                continue;
            }
            String parentId = entityNumber;
            String prefix = "";
            if (!isHead) {
                parentId = entity.getKey();
                prefix = entity.getKey() + ".";
                EntityType parentType = entity.getValue().getParent() instanceof EntityType
                        ? (EntityType) entity.getValue().getParent() : mainType;
                String entryParentId = parentType == mainType ? entityNumber : parentType.getName();
                nodes.add(node(entity.getKey(), entryParentId, displayText(entity.getValue().getDisplayName(), entity.getKey()), false));
            }
            for (Map.Entry<String, IDataEntityProperty> field : entity.getValue().getFields().entrySet()) {
                if (excludeFields != null && excludeFields.contains(field.getKey())) {
                    continue;
                }
                nodes.add(node(prefix + field.getKey(), parentId, displayText(field.getValue().getDisplayName(), field.getKey()), true));
            }
        }
        logger.info(String.format("页面 %s 的%s表达式字段树：实体 %s，%d 个节点", pageId, type, entityNumber, nodes.size()));
        return nodes.toJSONString();
    }

    /**
     * 表达式表单关闭时：带回的条件（CRCondition 的 JSON）不为空时，JSON 写进 tagField，条件的表达式写进 descField；
     * 为空时不改。
     */
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent evt, String descField, String tagField, AbstractFormPlugin plugin) {
        Object returnData = evt.getReturnData();
        if (returnData == null || returnData.toString().trim().isEmpty()) {
            return;
        }
        String conditionJson = returnData.toString();
        CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
        plugin.getModel().setValue(tagField, conditionJson);
        plugin.getModel().setValue(descField, condition.getExpression());
    }

    private static JSONObject node(String id, String parentId, String text, boolean isLeaf) {
        JSONObject node = new JSONObject(true);
        node.put("id", id);
        node.put("parentid", parentId);
        node.put("text", text);
        node.put("isLeaf", isLeaf);
        return node;
    }

    private static LocaleString displayName(LocaleString name, String key) {
        return name == null || name.toString() == null || name.toString().isEmpty() ? new LocaleString(key) : name;
    }

    private static String displayText(LocaleString name, String key) {
        return displayName(name, key).toString();
    }
}
