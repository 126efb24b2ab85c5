/*
 * Loads the bills of one entity type that match a set of business property values, and returns
 * each bill's id with its selected property values. Filters come from an optional serialized base
 * condition plus per-property filters chosen by the metadata type of each property. The select
 * list is widened with the matched properties, id and the name or number columns of base data,
 * then one query runs. For multi-type base data fields, rows are grouped by their type column and
 * each referenced entity is queried for an id-to-name map, which the final loop uses to turn
 * stored ids into names.
 */
package kd.tmc.fpm.business.dataproc.query;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;

public class MatchRuleBizBillQueryService implements IMatchRuleBizBillQueryService {

    private static Log logger = LogFactory.getLog(MatchRuleBizBillQueryService.class);

    /**
     * Extends the caller's otherQueryPropS list in place, so after the call it holds the whole
     * select list. bizPropAndPropType must be non-null because its key set is read first.
     */
    @Override
    public List<BillBizInfo> queryBillBizInfoS(MatchRuleBizBillQParam qParam) {
        logger.info("取数规则查询服务：{}", JSON.toJSONString(qParam));
        String entityType = qParam.getEntityType();
        Map<String, List<Object>> bizPropNameAndVal = qParam.getBizPropNameAndVal();
        Map<String, MatchPropType> bizPropAndPropType = qParam.getBizPropAndPropType();
        Set<String> bizPropSet = bizPropAndPropType.keySet();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        // Fields are looked up by their own name, so every dotted path below is resolved by its
        // last segment.
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        List<QFilter> qFilterList = new ArrayList<>(bizPropNameAndVal.size());
        String baseCondition = qParam.getBaseCondition();
        // A null or empty base condition adds no filter; otherwise the JSON is read as a
        // CRCondition and FilterBuilder turns its filter condition into QFilters for the same
        // entity.
        if (StringUtils.isNotEmpty(baseCondition)) {
            CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(baseCondition, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, condition.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            List<QFilter> baseQFilterS = filterBuilder.getQFilters();
            qFilterList.addAll(baseQFilterS);
        }
        for (Iterator<Map.Entry<String, List<Object>>> iterator = bizPropNameAndVal.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, List<Object>> next = iterator.next();
            String bizProp = next.getKey();
            List<Object> bizPropValList = next.getValue();
            MatchPropType matchPropType = bizPropAndPropType.get(bizProp);
            String[] split = bizProp.split("\\.");
            // Example: the path entry.org splits into entry and org, and org is the key used in
            // allFields; a path without a dot is used whole.
            IDataEntityProperty iDataEntityProperty = allFields.get(split[split.length - 1]);
            if (iDataEntityProperty instanceof BasedataProp) {
                // Base data is filtered on its name only for NAME; NUMBER or a missing match type
                // filters on the number.
                if (matchPropType == MatchPropType.NAME) {
                    qFilterList.add(new QFilter(bizProp + ".name", "in", bizPropValList));
                } else {
                    qFilterList.add(new QFilter(bizProp + ".number", "in", bizPropValList));
                }
            } else if (iDataEntityProperty instanceof DateProp) {
                // A date property filters as an inclusive range, e.g. values [d1, d2] give prop >=
                // d1 and prop <= d2; a list of any other size adds no filter for it.
                if (bizPropValList.size() == 2) {
                    qFilterList.add(new QFilter(bizProp, ">=", bizPropValList.get(0)));
                    qFilterList.add(new QFilter(bizProp, "<=", bizPropValList.get(1)));
                }
            } else {
                // Properties of any other type, or paths not found in allFields, match by plain
                // membership in the value list.
                qFilterList.add(new QFilter(bizProp, "in", bizPropValList));
            }
        }
        // Matched properties and id join the select list so every row carries them; id is read
        // later as the bill id.
        qParam.getOtherQueryPropS().addAll(new ArrayList<>(bizPropSet));
        qParam.getOtherQueryPropS().add("id");
        List<String> fieldS = new ArrayList<>(16);
        Map<String, String> muTypeBaseDataMap = new HashMap<>(16);
        // Extra columns collect in fieldS rather than in the list being iterated, and only
        // item-class and base data fields produce them.
        for (String otherQueryProp : qParam.getOtherQueryPropS()) {
            String[] split = otherQueryProp.split("\\.");
            MatchPropType matchPropType = bizPropAndPropType.get(otherQueryProp);
            IDataEntityProperty iDataEntityProperty = allFields.get(split[split.length - 1]);
            if (iDataEntityProperty instanceof ItemClassProp) {
                ItemClassProp itemClassProp = (ItemClassProp) iDataEntityProperty;
                // Remembers, for each item-class field, the column whose value names the entity
                // that the field's id refers to.
                muTypeBaseDataMap.put(otherQueryProp, itemClassProp.getTypePropName());
                if (!qParam.getOtherQueryPropS().contains(itemClassProp.getTypePropName())) {
                    fieldS.add(itemClassProp.getTypePropName());
                }
            } else if (iDataEntityProperty instanceof BasedataProp) {
                // Here only NUMBER selects the number column; NAME or a missing match type selects
                // the name.
                if (matchPropType == MatchPropType.NUMBER) {
                    fieldS.add(otherQueryProp + ".number");
                } else {
                    fieldS.add(otherQueryProp + ".name");
                }
            }
        }
        qParam.getOtherQueryPropS().addAll(fieldS);
        // One query fetches every row that passes the filters, with the widened select list as
        // comma-joined field names.
        DynamicObjectCollection dbDataColl = QueryServiceHelper.query(entityType,
                String.join(",", qParam.getOtherQueryPropS()), qFilterList.toArray(new QFilter[0]));
        Map<String, Map<Long, String>> muTypeBaseDataValMap = new HashMap<>(16);
        for (Iterator<Map.Entry<String, String>> muTypeIterator = muTypeBaseDataMap.entrySet().iterator(); muTypeIterator.hasNext();) {
            Map.Entry<String, String> next = muTypeIterator.next();
            String key = next.getKey();
            String value = next.getValue();
            // Rows are grouped by the type column, whose value names the entity holding the
            // referenced record. Rows without a type value are skipped, as groupingBy rejects a
            // null key.
            Map<String, List<DynamicObject>> typeMap = dbDataColl.stream().filter(item -> item.getString(value) != null)
                    .collect(Collectors.groupingBy(item -> item.getString(value)));
            // One extra query runs per distinct entity found in the type column, e.g. rows typed
            // with two different entities cause two queries.
            for (Iterator<Map.Entry<String, List<DynamicObject>>> currIte = typeMap.entrySet().iterator(); currIte.hasNext();) {
                Map.Entry<String, List<DynamicObject>> currNext = currIte.next();
                String entityKey = currNext.getKey();
                // Ids of the referenced records are read as long values from the item-class field
                // itself.
                List<Long> idList = currNext.getValue().stream().map(item -> item.getLong(key)).collect(Collectors.toList());
                DynamicObjectCollection muTypeColl = QueryServiceHelper.query(entityKey, "id,name",
                        new QFilter[]{new QFilter("id", "in", idList)});
                Map<Long, String> muTypeIdAndNameMap = muTypeColl.stream().collect(Collectors.toMap(item -> item.getLong("id"),
                        item -> item.getString("name")));
                // Maps are merged per entity, so two item-class fields referring to the same
                // entity share one map.
                muTypeBaseDataValMap.computeIfAbsent(entityKey, k -> new HashMap<>(16)).putAll(muTypeIdAndNameMap);
            }
        }
        logger.info("取数规则查询服务-查询到的结果：{}", dbDataColl.size());
        List<BillBizInfo> billBizInfoList = new ArrayList<>(dbDataColl.size());
        dbDataColl.stream().forEach((item) -> {
            BillBizInfo billBizInfo = new BillBizInfo();
            billBizInfo.setEntityType(entityType);
            billBizInfo.setBillId(item.getLong("id"));
            List<BizProps> bizPropsList = new ArrayList<>(bizPropAndPropType.size());
            // Each entry of the widened select list, including id and the appended type, name and
            // number columns, yields one BizProps for this row.
            for (String bizProp : qParam.getOtherQueryPropS()) {
                BizProps bizProps = new BizProps();
                String[] split = bizProp.split("\\.");
                bizProps.setBizProp(bizProp);
                Object bizVal = null;
                MatchPropType matchPropType = bizPropAndPropType.get(bizProp);
                IDataEntityProperty iDataEntityProperty = allFields.get(split[split.length - 1]);
                // An item-class value is stored as an id. It becomes a name through the map of the
                // entity named in the row's type column, and stays null when that column is empty.
                if (iDataEntityProperty instanceof ItemClassProp) {
                    ItemClassProp itemClassProp = (ItemClassProp) iDataEntityProperty;
                    Object itemTypeObjKey = item.get(itemClassProp.getTypePropName());
                    if (itemTypeObjKey  != null) {
                        String itemTypeKey = (String) itemTypeObjKey;
                        Map<Long, String> typeMap = muTypeBaseDataValMap.get(itemTypeKey);
                        // An id with no matching record in that entity yields null.
                        bizVal = typeMap.get(item.getLong(bizProp));
                    }

                } else if (iDataEntityProperty instanceof BasedataProp) {
                    if (matchPropType == MatchPropType.NUMBER) {
                        bizVal = item.getString(bizProp + ".number");
                    } else {
                        bizVal = item.getString(bizProp + ".name");
                    }
                } else if (iDataEntityProperty instanceof DateProp) {
                    bizVal = item.getDate(bizProp);
                } else {
                    bizVal = item.getString(bizProp);
                }
                bizProps.setValue(bizVal);
                bizPropsList.add(bizProps);
            }
            billBizInfo.setBizProps(bizPropsList);
            billBizInfoList.add(billBizInfo);
        });
        return billBizInfoList;
    }
}
