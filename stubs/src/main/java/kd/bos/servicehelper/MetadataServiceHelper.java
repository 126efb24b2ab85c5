/*
 * 平台元数据服务 MetadataServiceHelper 的替身：按实体编码给出实体类型（读自 metadata/<实体>.json）。
 * Stand-in for the platform's metadata service: entity types by entity number.
 */
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
