/*
 * Builds the query pieces for scheme-based gathering from a source bill entity. One piece is the
 * filter that finds target records matching the scheme's uniqueness rules. The other is the set of
 * source attribute paths to load. The uniqueness filter ORs together one term per source bill, or
 * one per row of the link entry when the scheme links to an entry, and each term ANDs one equality
 * condition per unique target field. The attribute set combines the link entry, the fields in the
 * source-side filter, the fields named by mappings and formulas, and the bill number field.
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherService;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.BalancePoolBillGatherServiceImpl;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * @see 方案采集处理类
 */
public class SchemeGatherHelper {

    /**
     * 组装唯一性校验的filter<br/>
     * @param scheme                采集方案
     * @param sourceMainEntityType  源数据主实体
     * @param targetMainEntityType  采集数据主实体
     * @param sourceBills           源数据单据
     * @param fldProperties         源数据属性与类型
     */
    public static QFilter assemblyUniqueQFilter(IntelligentGatherScheme scheme, MainEntityType sourceMainEntityType, MainEntityType targetMainEntityType,
                                                List<DynamicObject> sourceBills, Map<String, DynamicProperty> fldProperties) throws Exception {
        //数据判断校验规则集合
        Map<String, FieldMapRelation> uniqueFieldMap = scheme.getJudgeUniqeFieldMap();
        // With no uniqueness rules, every per-record term would reduce to 1 = 1 and match all
        // target data, so an empty map is rejected up front.
        if(uniqueFieldMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("异常：数据判断规则唯一值为空", "SchemeGatherHelper_0", "tmc-fpm-business"));
        }
        DynamicProperty property = sourceMainEntityType.getProperty(scheme.getLinkEntity());
        // Seeded with the always-false 1 != 1 so that OR-ing terms onto it adds nothing of its
        // own. With no source bills, or only bills whose link entries are empty, the filter
        // matches no records.
        QFilter uniqueFilter = new QFilter("1","!=",1);
        for(DynamicObject sourceBill : sourceBills) {
            // When the link entity is an entry, uniqueness is judged per entry row and each row
            // adds one OR term. Otherwise each bill adds a single term with a null entry.
            if(property instanceof EntryProp) {
                DynamicObjectCollection entrys = sourceBill.getDynamicObjectCollection(scheme.getLinkEntity());
                for(DynamicObject entry : entrys){
                    uniqueFilter.or(assemblyQFilter(uniqueFieldMap, sourceBill, entry, targetMainEntityType, fldProperties));
                }
            } else {
                uniqueFilter.or(assemblyQFilter(uniqueFieldMap, sourceBill, null, targetMainEntityType, fldProperties));
            }
        }
        return uniqueFilter;
    }

    /**
     * 组装QFilter
     * @param uniqueFieldMap        数据判断规则与源单据字段关系映射规则
     * @param sourceBill            源单据
     * @param entry                 源单据分录行实体
     * @param targetMainEntityType  采集生成的主实体
     * @param fldProperties         采集源单据属性集
     * @return qFilter
     */
    public static QFilter assemblyQFilter(Map<String, FieldMapRelation> uniqueFieldMap, DynamicObject sourceBill, DynamicObject entry ,
                                          MainEntityType targetMainEntityType, Map<String, DynamicProperty> fldProperties) throws Exception{
        // Seeded with the always-true 1 = 1 so that each unique field can be AND-ed on in turn.
        // Example: rules for sourcebillid and sourcebillentryid, with bill key 100 and entry key
        // 7, give 1 = 1 AND sourcebillid = 100 AND sourcebillentryid = 7.
        QFilter filter = new QFilter("1","=",1);
        for(Map.Entry<String, FieldMapRelation> uniqueFieldEntry : uniqueFieldMap.entrySet()){
            FieldMapRelation relation = uniqueFieldEntry.getValue();
            String targetField = uniqueFieldEntry.getKey();
            // A source-field rule without a source tag takes its value from the record's primary
            // key. "sourcebillid" uses the bill's key and "sourcebillentryid" the entry row's key.
            // Any other target name compares against null. Without an entry, as when the link
            // entity is the bill header, the entry id is 0.
            if(relation.getGetValueType() == GetValueTypeEnum.SOURCE_FIELD
                    && EmptyUtil.isEmpty(relation.getSourceFieldTag())){
                Object value = null;
                if(targetField.equals("sourcebillid")){
                    value = sourceBill.getPkValue();
                }else if(targetField.equals("sourcebillentryid")){
                    value = entry == null ? Long.valueOf(0L) : entry.getPkValue();
                }
                filter.and(targetField,"=", value);
            } else{
                // A new balance pool gather service, built on the target entity, is created for
                // each such field. It resolves the value from the mapping rule, the bill, its
                // properties and the entry row.
                IGatherService gatherService = new BalancePoolBillGatherServiceImpl(targetMainEntityType);
                Object value = gatherService.getValue(relation, sourceBill, fldProperties, entry);
                // When the service returns a DynamicObject, the filter compares on its primary key
                // rather than on the object.
                if(value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                filter.and(targetField,"=", value);
            }
        }
        return filter;
    }

    /**
     * @see 构建校验实体的属性全名
     * @param scheme  采集方案
     * @param sourceMainEntityType 源数据主实体
     * @param applyFilter    源端筛选条件
     */
    public static Set<String> collectQueryAttr(IntelligentGatherScheme scheme, MainEntityType sourceMainEntityType, CRCondition applyFilter){
        Set<String> attrs = new HashSet<>(10);
        IDataEntityProperty property = sourceMainEntityType.findProperty(scheme.getLinkEntity());
        // The link entity is added only when it is an entry, so that its row collection is loaded
        // with the bill.
        if(property instanceof EntryProp){
            attrs.add(scheme.getLinkEntity());
        }
        List<SimpleFilterRow> filterFiledRows = applyFilter.getFilterCondition().getFilterRow();
        for(SimpleFilterRow filterFiledRow : filterFiledRows){
            String fieldName = filterFiledRow.getFieldName();
            String[] splitStrArr = fieldName.split("\\.");
            // A name made only of dots splits into no segments and is skipped, since getRealField
            // would otherwise index an empty array.
            if(splitStrArr.length == 0) {
                continue;
            }
            String realField = getRealField(fieldName, sourceMainEntityType);
            if(realField != null) {
                attrs.add(realField);
            }
        }
        List<FieldMapRelation> fieldMapRelats = scheme.getFieldMapRelats();
        for(FieldMapRelation fieldMapRelate : fieldMapRelats){
            String express = null;
            GetValueTypeEnum valueType = fieldMapRelate.getGetValueType();
            if(GetValueTypeEnum.SOURCE_FIELD == valueType){
                // The mapping's tag path gets its entry name as a prefix when its first segment
                // sits on an entry. Tags that name no property of the source entity are dropped.
                express  = fieldMapRelate.getSourceFieldTag();
                String realField = getRealField(express, sourceMainEntityType);
                if(realField != null) {
                    attrs.add(realField);
                }
            }else if(GetValueTypeEnum.CALC_FORMULA == valueType){
                express = fieldMapRelate.getGetValExpress();
                CRFormula formula = (CRFormula) FpmSerializeUtil.deserialize(express, CRFormula.class);
                String exp = formula.getExpression();
                Set<String> billHeaderFields = new HashSet<>(10);
                Map<String, EntityType> allEntities = sourceMainEntityType.getAllEntities();
                for(Map.Entry<String, EntityType> entry : allEntities.entrySet()){
                    EntityType entityType = entry.getValue();
                    if(entityType instanceof BillEntityType) {
                        billHeaderFields.addAll(entityType.getFields().keySet());
                    }
                }
                // Header fields are picked by substring match on the formula text, so a field
                // "amount" is included when the expression mentions "amountsum". This branch never
                // adds fields that sit on entries.
                Set<String> needFields = billHeaderFields.stream().filter(Objects::nonNull).filter(o->exp.contains(o)).collect(Collectors.toSet());
                if(EmptyUtil.isNoEmpty(needFields)) {
                    attrs.addAll(needFields);
                }
            }
        }
        // The bill number field is always requested. The cast requires the source main entity to
        // be a bill entity; otherwise it throws ClassCastException.
        String billNo = ((BillEntityType) sourceMainEntityType).getBillNo();
        attrs.add(billNo);
        return attrs;
    }

    /**
     * Returns null when the first path segment is not a property of the entity. When that property
     * lives on an entry, the path is prefixed with its parent's name. Otherwise the path is
     * returned unchanged.
     */
    private static String getRealField(String prop,MainEntityType mainEntityType) {
        String[] splitStrArr = prop.split("\\.");
        // Example: for "org.name", where org sits on entry "entryentity", the result is
        // "entryentity.org.name".
        IDataEntityProperty property = mainEntityType.findProperty(splitStrArr[0]);
        if(property != null) {
            if(property.getParent() instanceof EntryType) {
                String entryName = property.getParent().getName();
                prop = String.format("%s.%s", entryName, prop);
            }
        }else {
            prop = null;
        }
        return prop;
    }

}
