/*
 * 平台元数据缓存 EntityMetadataCache 的替身：按实体编码读出并缓存实体类型（见 EntityMetadataReader 的格式）。
 * Stand-in for the platform's metadata cache: reads and caches entity types by entity number.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * 实体类型；没有元数据时抛出 KDBizException。
     */
    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = EntityMetadataReader.read(entityName);
            TYPES.put(entityName, type);
        }
        return type;
    }

    /**
     * 实体的操作：每个操作一张表，含 key、name、type 和元数据里写的其余属性。
     */
    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        JSONObject operations = getDataEntityType(entityName).getMetadata().getJSONObject("operations");
        List<Map<String, Object>> result = new ArrayList<>();
        if (operations == null) {
            return result;
        }
        for (Map.Entry<String, Object> entry : operations.entrySet()) {
            JSONObject op = new JSONObject(true);
            op.put("key", entry.getKey());
            if (entry.getValue() instanceof JSONObject) {
                op.putAll((JSONObject) entry.getValue());
            }
            if (!op.containsKey("name")) {
                op.put("name", entry.getKey());
            }
            result.add(op);
        }
        return result;
    }
}
