/*
 * Finds a condition by field name inside nested QFilter trees, and lists the entry-level field
 * paths of an entity. getQFilterByKey flattens each top-level filter through the recursive
 * getAllQFilter, then returns the first condition whose property equals the key. getEntryPropertyS
 * reads the entity's filter fields from metadata. main only runs a sample lookup.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.orm.query.QFilter;

public class FpmHelper {
    /**
     * Searches the list in order, and within each filter in pre-order. With main's list [a AND
     * aas, b, c] and key "aas", the first filter flattens to [a, aas] and the aas condition is
     * returned. Returns null when the list is empty or nothing matches.
     */
    public static QFilter getQFilterByKey(List<QFilter> qFilterList, String key) {
        //一级查找
        for (QFilter qFilter: qFilterList) {
            //二级查找
            List<QFilter> allDataList = new ArrayList<>(16);
            getAllQFilter(qFilter,allDataList);
            Optional<QFilter> first = allDataList.stream().filter(item -> item.getProperty().equals(key)).findFirst();
            if (first.isPresent()) {
                return first.get();
            }

        }
        return null;
    }


    private static void getAllQFilter(QFilter qFilter, List<QFilter> qFilterList) {
        // Adding the node before recursing means a parent is checked before its nested conditions.
        qFilterList.add(qFilter);
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            getAllQFilter(filter,qFilterList);
        }
    }

    public static void main(String[] args) {
        List<QFilter> objects = new ArrayList<>(3);
        objects.add(new QFilter("a","=","nm").and(new QFilter("aas","=","ee")));
        objects.add(new QFilter("b","=","nm"));
        objects.add(new QFilter("c","=","nm"));
        getQFilterByKey(objects, "aas");
        System.out.println("2222");
    }
    /**
     * 获取实体中指定分录下的字段（分录名.字段名）集合
     */
    public static Set<String> getEntryPropertyS(String entryName, String entry) {
        Set<String> dateFields = new HashSet<>();

        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType(entryName);
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);

        for (FilterField transField : transFields){
            // Keeps fields whose full name starts with entry plus a dot, and cuts the field name
            // at its first dot. For example, field "x.name" under entry "e" yields "e.x"; the set
            // drops repeats.
            if (transField.getFullFieldName().startsWith(entry + ".")){
                String fieldName = transField.getFieldName();
                dateFields.add(String.format("%s.%s",entry,(fieldName.contains(".") ? fieldName.substring(0,fieldName.indexOf(".")) : fieldName)));
            }
        }
        return dateFields;
    }
}
