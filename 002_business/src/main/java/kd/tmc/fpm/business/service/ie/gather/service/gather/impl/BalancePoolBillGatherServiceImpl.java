/*
 * Turns one source bill into balance pool target bills, following an intelligent gather scheme.
 * For each row it decides whether to update a preloaded existing bill or to create a new one.
 * gather walks the rows of the scheme's link entry, or treats the whole bill as one row, and calls
 * mapping and then manualAssignVal on each. mapping works out the unique-field values, searches
 * the preloaded bills through find, and copies every mapped field through getValue, which adapts
 * each value to the type of its target property. The preloaded bills, source field properties,
 * both entity types and the current user are set once in the five-argument constructor and shared
 * by all calls.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.Pair;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherService;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;

import org.apache.commons.beanutils.ConversionException;

/**
 * 余资池单据采集实现类
 *
 */
public class BalancePoolBillGatherServiceImpl implements IGatherService<DynamicObject> {
    /**
     * 更新已有单据时不覆盖的字段
     */
    private static final Set<String> NOUPDATEFILED = new HashSet<String>(){
        {
            // Read only in mapping, and only when an existing bill was found; on a new bill these
            // status fields are mapped like any other.
            this.add("billstatus");
            this.add("abandonstatus");
            this.add("approvalstatus");
            this.add("applystatus");
        }
    };

    /**
     * Existing target bills that find searches for a match on the unique fields; null elements are
     * skipped.
     */
    private DynamicObject[] balancePoolBillArr;
    /**
     * Source field properties, passed through to the interface's default getValue.
     */
    private Map<String, DynamicProperty> fldProperties;
    /**
     * Used to look up the property type of each target field, which decides conversion, null
     * defaults and error display names.
     */
    private MainEntityType targetMainEntityType;
    /**
     * Used to find the link entry property and the bill-number field of the source bill.
     */
    private MainEntityType sourceMainEntityType;
    /**
     * Written as creator on new bills and as modifier on updated ones.
     */
    private DynamicObject currUser;

    public BalancePoolBillGatherServiceImpl(DynamicObject[] balancePoolBillArr, Map<String, DynamicProperty> fldProperties,
                                            MainEntityType targetMainEntityType, MainEntityType sourceMainEntityType,
                                            DynamicObject currUser){
        this.balancePoolBillArr = balancePoolBillArr;
        this.fldProperties = fldProperties;
        this.targetMainEntityType = targetMainEntityType;
        this.sourceMainEntityType = sourceMainEntityType;
        this.currUser = currUser;
    }

    /**
     * Sets only the target entity type; the other fields stay null, and gather reads the source
     * type and the bill array.
     */
    public BalancePoolBillGatherServiceImpl(MainEntityType targetMainEntityType){
        this.targetMainEntityType = targetMainEntityType;
    }

    /**
     * @param mappingRelation 映射关系
     * @param sourceBill 来源单
     * @param fldProperties 来源单动态字段
     * @param entry 源单条目
     * @param mulitTypeMappingRelations 多类别类别与类型映射关系
     * @param schemeName 智能采集方案名称
     * @return 转换为目标字段类型后的值
     * @throws Exception
     */
    private Object getValue(FieldMapRelation mappingRelation, DynamicObject sourceBill,
                            Map<String, DynamicProperty> fldProperties, DynamicObject entry, Map<String, String> mulitTypeMappingRelations, String schemeName) throws Exception {
        // Raw value from the interface's default lookup; the branches below only adapt it to the
        // target property's type.
        Object value = IGatherService.super.getValue(mappingRelation, sourceBill, fldProperties, entry);
        String targetField = mappingRelation.getTargetFieldTag();
        // If no property is found, none of the instanceof checks match and the raw value is
        // returned unchanged.
        IDataEntityProperty property = this.targetMainEntityType.findProperty(targetField);
        if(property instanceof BasedataProp){
            // Organisation, user and currency targets accept only a base data object; a string or
            // id is dropped to null rather than looked up by name.
            if(property instanceof OrgProp || property instanceof UserProp || property instanceof CurrencyProp)
            {//组织、人员、币别
                if(!(value instanceof DynamicObject)){
                    value = null;
                }
            }else if(property instanceof ItemClassProp){//多类别基础资料
                // The type of a multi-type base data field comes from its companion type field,
                // which the ItemClassTypeProp branch records earlier in the same mapping call.
                String typePropName = ((ItemClassProp) property).getTypePropName();
                String basedataType = mulitTypeMappingRelations.get(typePropName);
                // Fails when no type was recorded for the companion field or the value is null, so
                // the type field's mapping must be processed before this field's mapping.
                if(!EmptyUtil.isNoEmpty(basedataType) || value == null){//未同条分录通过对应类别类型取值字段赋值
                    String ceMsg = ResManager.loadKDString("\r\n%s 方案的 %s 目标字段设置类型转换失败，请检查智能方案配置。\r\n 转换异常信息：此类型为多类别基础资料找不到对应的类别类型。", "BalancePoolBillGatherServiceImpl_03", "tmc-fpm-business", new Object[0]);
                    throw new KDBizException(String.format(ceMsg,schemeName, property.getDisplayName()));
                }else{
                    // The value is re-resolved by its name inside the recorded base data type;
                    // when several records share the name, the first loaded one is used, and when
                    // none does the field becomes null.
                    String name = ((DynamicObject)value).getString("name");
                    DynamicObject[] bills = TmcDataServiceHelper.load(basedataType, "id,name", new QFilter[]{new QFilter("name", "=", name)});
                    if(bills != null && bills.length > 0){
                        value = bills[0];
                    }else{
                        value = null;
                    }
                }
            }else{
                // Plain base data: a value from a different base entity, or a plain string, is
                // matched by name in the target's base entity; a value of any other type is
                // returned unchanged.
                BasedataProp targetProp = (BasedataProp)property;
                String targetBaseEntityId = targetProp.getBaseEntityId();
                if(value instanceof DynamicObject){
                    String valBaseEntityId = ((DynamicObject) value).getDataEntityType().getName();
                    if(!targetBaseEntityId.equals(valBaseEntityId)){
                        String name =  ((DynamicObject) value).getString("name");
                        DynamicObject[] bills = TmcDataServiceHelper.load(targetBaseEntityId, "id,name", new QFilter[]{new QFilter("name", "=", name)});
                        if(bills != null && bills.length > 0){
                            value = bills[0];
                        }else{
                            value = null;
                        }
                    }
                }else if(value instanceof String){
                    DynamicObject[] bills = TmcDataServiceHelper.load(targetBaseEntityId, "id,name", new QFilter[]{new QFilter("name", "=", value)});
                    if(bills != null && bills.length > 0){
                        value = bills[0];
                    }else{
                        value = null;
                    }
                }
            }
        }else if(property instanceof TextProp){
            if(value instanceof DynamicObject){
                // A text target takes the name of a base data value.
                value = ((DynamicObject) value).getString("name");
            }
        }else if(property instanceof ItemClassTypeProp){
            // Records the type under this target field name so that a later multi-type field whose
            // type property name equals it can resolve its value.
            if(value != null && EmptyUtil.isNoEmpty(value)){
                mulitTypeMappingRelations.put(targetField, value.toString());
            }
        }
        return value;
    }

    /**
     * 采集
     * @param scheme 方案
     * @param sourcebill 来源单
     * @return 待更新单据与待新增单据
     * @throws Exception
     */
    @Override
    public Tuple<List<DynamicObject>, List<DynamicObject>> gather(IntelligentGatherScheme scheme, DynamicObject sourcebill) throws Exception {
        // Returns the existing bills to update and the new bills to save, in source row order.
        List<DynamicObject> updateBills = new ArrayList(10);
        List<DynamicObject> saveBills = new ArrayList(10);
        String linkEntity = scheme.getLinkEntity();//关联分录
        IDataEntityProperty property = this.sourceMainEntityType.findProperty(linkEntity);
        // With an entry as link entity, each entry row yields one target bill; an empty entry
        // collection yields two empty lists.
        if(property instanceof EntryProp){//分录/明细
            DynamicObjectCollection entrys = sourcebill.getDynamicObjectCollection(linkEntity);
            for (DynamicObject entry : entrys) {
                // mapping decides update or create, and manualAssignVal must follow it with the
                // same flag so the audit fields and batch number match that decision.
                Tuple<Boolean,DynamicObject> result = mapping(scheme, sourcebill, entry);
                manualAssignVal(result.item2, scheme, sourcebill, entry, result.item1);
                if (result.item1) {
                    updateBills.add(result.item2);
                } else {
                    saveBills.add(result.item2);
                }
            }
        }else{
            // Header-level mapping: there is no entry row, so the entry id is written and matched
            // as 0.
            Tuple<Boolean,DynamicObject> result = mapping(scheme, sourcebill, null);
            manualAssignVal(result.item2, scheme, sourcebill, null, result.item1);
            if (result.item1) {
                updateBills.add(result.item2);
            } else {
                saveBills.add(result.item2);
            }
        }
        return Tuple.create(updateBills, saveBills);
    }

    /**
     * 手动维护值
     * @param balancePoolBill
     * @param scheme
     * @param sourcebill
     * @param entry
     * @param isUpdate
     */
    private void manualAssignVal(DynamicObject balancePoolBill, IntelligentGatherScheme scheme, DynamicObject sourcebill, DynamicObject entry,boolean isUpdate){
        // 1.创建/修改人、创建/修改日期
        if(isUpdate){
            // On update, the creator and create time already on the bill are kept.
            balancePoolBill.set("modifier", this.currUser);
            balancePoolBill.set("modifytime", new Date());
        }else{
            balancePoolBill.set("creator", this.currUser);
            balancePoolBill.set("createtime", new Date());
        }
        // 2.数据来源
        balancePoolBill.set("datasource",InoutCollectDataSourceEnum.INTELLIGENT_COLLECT.getCode());
        // 3.来源单
        balancePoolBill.set("sourcebill",scheme.getSourceBill());
        // The casts assume the source entity is a bill type, since that is where the name of its
        // bill-number field is read.
        balancePoolBill.set("sourcebillnumber", sourcebill.getString(((BillEntityType)sourceMainEntityType).getBillNo()));
        balancePoolBill.set("sourcebillid",sourcebill.getPkValue());
        // Header-level rows store 0 here, the same value mapping uses for a sourcebillentryid
        // unique field, so find matches such a bill again on the next run.
        Long entryId = 0L;
        if(entry != null){
            entryId = Long.valueOf(entry.getPkValue().toString());
        }
        balancePoolBill.set("sourcebillentryid",entryId);
        // 4.批次号
        if(isUpdate){//新增不用写
            // Only updated bills get a batch number, and each update adds one to its last
            // dash-separated number.
            String batchNo = balancePoolBill.getString("batchno");
            if(EmptyUtil.isEmpty(batchNo)){
                // Example: a bill with no batch number and billno B001 gets B001-1.
                batchNo = String.format("%s-%s",balancePoolBill.getString("billno"),1);
            }else{
                // Only the last dash-separated part changes, so dashes inside the bill number
                // survive: B-7-3 becomes B-7-4, and B001-1 becomes B001-2.
                String[] batchSplitArr = batchNo.split("-");
                Long serialNumber = Long.valueOf(batchSplitArr[batchSplitArr.length-1]);
                serialNumber = serialNumber+1;
                batchSplitArr[batchSplitArr.length-1] = serialNumber.toString();
                batchNo = Arrays.stream(batchSplitArr).collect(Collectors.joining("-"));

            }
            balancePoolBill.set("batchno", batchNo);
        }
    }

    /**
     * 映射
     * @param scheme
     * @param sourcebill
     * @param entry
     * @return 是否为更新及目标单据
     * @throws Exception
     */
    private Tuple<Boolean,DynamicObject> mapping(IntelligentGatherScheme scheme, DynamicObject sourcebill, DynamicObject entry) throws Exception {
        DynamicObject balancePoolBill = null;
        Boolean isUpdate = Boolean.FALSE;
        // Shared by the unique-field pass and the field mapping pass of this one row, so a type
        // field recorded in either pass can serve multi-type fields later in the same call.
        Map<String, String> mulitTypeMappingRelations = new HashMap(16);
        Map<String, FieldMapRelation> judgeUniqeFieldMap = scheme.getJudgeUniqeFieldMap();
        Map<String,Object> uniqueFieldAndValMap = new HashMap(16);
        // Builds the target-field-to-value map that find uses to decide whether this row already
        // has a target bill.
        for (Map.Entry<String, FieldMapRelation> uniqueFieldEntry : judgeUniqeFieldMap.entrySet()) {
            FieldMapRelation relation = uniqueFieldEntry.getValue();
            String targetField = uniqueFieldEntry.getKey();
            Object value = null;
            //唯一标识为来源单号，映射字段的关联源字段为null，此时取关联实体主键
            if(relation.getGetValueType() == GetValueTypeEnum.SOURCE_FIELD &&
                    EmptyUtil.isEmpty(relation.getSourceFieldTag())){
                if(targetField.equals("sourcebillid")){
                    value = sourcebill.getPkValue();
                } else if(targetField.equals("sourcebillentryid")){
                    // 0 for header-level rows, the same as manualAssignVal writes for
                    // sourcebillentryid.
                    value = entry == null ? Long.valueOf(0L) : entry.getPkValue();
                }
            }else{
                value = getValue(relation, sourcebill, this.fldProperties, entry,mulitTypeMappingRelations,scheme.getName());
            }
            uniqueFieldAndValMap.put(targetField,value);
        }
        // On a match the loaded bill is changed in place and returned for update; otherwise a new
        // empty bill of the scheme's target type is created.
        Pair<Boolean, DynamicObject> findPair = find(uniqueFieldAndValMap);
        if (findPair.getKey()) {//存在
            balancePoolBill = findPair.getValue();
            isUpdate = Boolean.TRUE;
        } else {//不存在
            balancePoolBill = TmcDataServiceHelper.newDynamicObject(scheme.getTargetBill());
        }

        List<FieldMapRelation> fieldMapRelats = scheme.getFieldMapRelats();
        for (FieldMapRelation fieldMapRelat : fieldMapRelats) {
            String targetProp = fieldMapRelat.getTargetFieldTag();
            // An update keeps the status fields of the existing bill.
            if(isUpdate && NOUPDATEFILED.contains(targetProp)){
                continue;
            }
            GetValueTypeEnum valueType = fieldMapRelat.getGetValueType();
            // Relations with no source field or no formula are skipped, so the target field keeps
            // its existing or default value instead of being cleared.
            if(GetValueTypeEnum.SOURCE_FIELD == valueType && EmptyUtil.isEmpty(fieldMapRelat.getSourceFieldTag())
                    || GetValueTypeEnum.CALC_FORMULA == valueType && EmptyUtil.isEmpty(fieldMapRelat.getGetValExpress())){//当源字段/计算公式为空时，忽略此值的映射
                continue;
            }
            Object value = getValue(fieldMapRelat, sourcebill, this.fldProperties, entry,mulitTypeMappingRelations,scheme.getName());
            String targetFieldTag = fieldMapRelat.getTargetFieldTag();
            IDataEntityProperty property = this.targetMainEntityType.findProperty(targetFieldTag);
            // Null values become zero for decimal fields and an empty string for text fields;
            // other field types are set to null.
            if(value == null){
                if(property instanceof DecimalProp){
                    value = BigDecimal.ZERO;
                }else if(property instanceof TextProp){
                    value = "";
                }
            }
            // Type conversion failures are rethrown as a business error naming the scheme and the
            // field's display name; every other exception propagates unchanged.
            try{
                balancePoolBill.set(targetProp,value);
            }catch (ConversionException ce){
                String ceMsg = ResManager.loadKDString("\r\n%s 方案的 %s 目标字段设置类型转换失败，请检查智能方案配置。\r\n 转换异常信息：%s", "BalancePoolBillGatherServiceImpl_01", "tmc-fpm-business", new Object[0]);
                throw new KDBizException(String.format(ceMsg,scheme.getName(),property.getDisplayName(), ce.getMessage()));
            }catch (Exception e){
                throw e;
            }
        }
        return Tuple.create(isUpdate, balancePoolBill);
    }

    private Pair<Boolean, DynamicObject> find(Map<String,Object> uniqueFieldAndValMap) {
        // Returns the first non-null preloaded bill whose value for every unique field matches;
        // with an empty unique-field map, the first non-null bill matches.
        Optional<DynamicObject> first = Arrays.stream(this.balancePoolBillArr).filter(Objects::nonNull).filter((targetbill) -> {
            Boolean result = Boolean.TRUE;
            for (Map.Entry<String, Object> entry : uniqueFieldAndValMap.entrySet()) {
                Object parseVal = entry.getValue();
                Object targetVal = targetbill.get(entry.getKey());
                IDataEntityProperty property = this.targetMainEntityType.findProperty(entry.getKey());
                // Exactly one side null is a mismatch, and both sides null is a match.
                if((parseVal == null && targetVal != null) || (parseVal != null && targetVal == null)){
                    result = Boolean.FALSE;
                }else if(parseVal == null && targetVal == null){
                    result = Boolean.TRUE;
                }else if(targetVal instanceof DynamicObject){
                    if(!(parseVal instanceof DynamicObject)){
                        String cvMsg = ResManager.loadKDString("数据匹配异常，目标单%s字段为基础资料类型，来源解析值不为基础资料类型，请检查采集方案配置", "BalancePoolBillGatherServiceImpl_02", "tmc-fpm-business", new Object[0]);
                        // A base data target compared with a value that is not base data is a
                        // scheme setup error, and it stops the whole gather.
                        throw new KDBizException(String.format(cvMsg,property.getDisplayName()));
                    }
                    String targerPkValue = Optional.ofNullable(targetVal).map((o) -> ((DynamicObject)o).getPkValue().toString()).orElseGet(() -> "");
                    String matchPkValue = Optional.ofNullable(parseVal).map((o) -> ((DynamicObject)o).getPkValue().toString()).orElseGet(() -> "");
                    result = targerPkValue.equals(matchPkValue);
                }else if(targetVal instanceof String){
                    String targerPropValue = Optional.ofNullable(targetVal).map((o) -> o.toString()).orElseGet(() -> "");
                    String matchPropValue = Optional.ofNullable(parseVal).map((o) -> o.toString()).orElseGet(() -> "");
                    result = targerPropValue.equals(matchPropValue);
                }else if(targetVal instanceof BigDecimal){
                    BigDecimal targerPropValue = Optional.ofNullable(targetVal).map((o) -> new BigDecimal(o.toString())).orElseGet(() -> BigDecimal.ZERO);
                    BigDecimal matchPropValue = Optional.ofNullable(parseVal).map((o) -> new BigDecimal(o.toString())).orElseGet(() -> BigDecimal.ZERO);
                    result = targerPropValue.compareTo(matchPropValue) == 0;
                }else if(targetVal instanceof Long){
                    Long targerPropValue = Optional.ofNullable(targetVal).map((o) -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
                    Long matchPropValue = Optional.ofNullable(parseVal).map((o) -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
                    result = targerPropValue.compareTo(matchPropValue) == 0;
                }else if(targetVal instanceof Integer){
                    Integer targerPropValue = Optional.ofNullable(targetVal).map((o) -> Integer.valueOf(o.toString())).orElseGet(() -> 0);
                    Integer matchPropValue = Optional.ofNullable(parseVal).map((o) -> Integer.valueOf(o.toString())).orElseGet(() -> 0);
                    result = targerPropValue.compareTo(matchPropValue) == 0;
                }else if(targetVal instanceof Boolean){
                    Boolean targerPropValue = Optional.ofNullable(targetVal).map((o) -> Boolean.valueOf(o.toString())).orElseGet(() -> Boolean.FALSE);
                    Boolean matchPropValue = Optional.ofNullable(parseVal).map((o) -> Boolean.valueOf(o.toString())).orElseGet(() -> Boolean.FALSE);
                    result = targerPropValue.compareTo(matchPropValue) == 0;
                }else if(targetVal instanceof Date){
                    String targerPropValue = Optional.ofNullable(targetVal).map((o) ->{
                        Date d = (Date)o;
                        return DateUtils.formatString(d,"yyyyMMdd");
                    } ).orElseGet(() -> "");
                    String matchPropValue = Optional.ofNullable(parseVal).map((o) -> {
                        Date d = (Date)o;
                        return DateUtils.formatString(d,"yyyyMMdd");
                    }).orElseGet(() -> "");
                    result = targerPropValue.equals(matchPropValue);
                }
                // Stops at the first mismatching field. A target value of any type not listed
                // above leaves result as it was, which is still true here because a false result
                // already ended the loop.
                if(!result){
                    break;
                }

            }
            return result;
        }).findFirst();
        // The key says whether a bill was found, and the value holds that bill or null.
        return new Pair(first.isPresent(), first.isPresent() ? first.get() : null);
    }

}
