/*
 * Reads platform entity metadata for gathering. One method collects the entry names and header
 * field names of a bill entity. The other resolves requested attribute paths to properties of a
 * loaded bill's type and fails when none of them resolve.
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public class MetadateDealHelper {

    /**
     * @see 收集源单所有字段
     */
    public static Set<String> collectBillAllProp(MainEntityType mainEntityType){
        Set<String> props = new HashSet<>(10);
        Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
        for (Map.Entry<String, EntityType> entity : allEntities.entrySet()){
            EntityType entityType = entity.getValue();
            // Link entries are tested first, so they are left out even where they would also pass
            // the entry test below. For an entry only its own name is kept, not its fields, while
            // the header adds every one of its field names.
            if(LinkEntryType.class.isInstance(entityType)) {
                continue;
            }
            if(EntryType.class.isInstance(entityType)){
                props.add(entity.getKey());
            }
            if(BillEntityType.class.isInstance(entityType)){
                Map<String, IDataEntityProperty> fieldMap = entityType.getFields();
                for (Map.Entry<String, IDataEntityProperty> dataEntityPropertyEntry : fieldMap.entrySet()){
                    props.add(dataEntityPropertyEntry.getKey());
                }
            }
        }
        return props;
    }

    /**
     * @see 构造源单据字段属性关系
     */
    public static Map<String, DynamicProperty> initFieldPropRelation(DynamicObject bill, Set<String> needAttrs) {
        Map<String,DynamicProperty> fldProperties = new HashMap<>(16);
        if(fldProperties.isEmpty()){
            //获取单据类型
            DynamicObjectType dType = bill.getDynamicObjectType();
            for (String prop : needAttrs) {
                // Only the segment before the first dot is kept, so "entryentity.amount" resolves
                // to the "entryentity" property. Several paths on one entry collapse into a single
                // key, and names the bill's type lacks are dropped.
                prop = prop.split("\\.")[0];
                if(dType.getProperty(prop) != null){
                    fldProperties.put(prop, dType.getProperty(prop));
                }
            }
        }
        // The map is empty here when needAttrs is empty or when none of its first segments is a
        // property of the bill.
        if(fldProperties.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("异常：源单单据属性集合为空", "IntelligentGatherWorker_02", "tmc-fpm-business"));
        }
        return fldProperties;
    }

}
