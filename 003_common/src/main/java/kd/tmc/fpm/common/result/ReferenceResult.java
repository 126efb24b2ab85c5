/*
 * Carries the result of one reference query: the key of the referenced object and, for each entity
 * code, the keys of the objects that refer to it and, optionally, those objects loaded. It is a
 * plain holder, and both maps are stored and returned as given.
 */
package kd.tmc.fpm.common.result;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 引用查询结果：一个被引用对象（如体系）及按实体标识分组的引用方
 */
public class ReferenceResult {

    /**
     * 被引用对象的主键
     */
    private Long sourceId;
    /**
     * 实体标识 -> 引用方主键列表
     */
    private Map<String, List<Object>> referenceObjIdMap;
    /**
     * 实体标识 -> 引用方对象列表，仅在需要详细对象时填充
     */
    private Map<String, List<DynamicObject>> referenceObjMap;

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Map<String, List<Object>> getReferenceObjIdMap() {
        return referenceObjIdMap;
    }

    public void setReferenceObjIdMap(Map<String, List<Object>> referenceObjIdMap) {
        this.referenceObjIdMap = referenceObjIdMap;
    }

    public Map<String, List<DynamicObject>> getReferenceObjMap() {
        return referenceObjMap;
    }

    public void setReferenceObjMap(Map<String, List<DynamicObject>> referenceObjMap) {
        this.referenceObjMap = referenceObjMap;
    }
}
