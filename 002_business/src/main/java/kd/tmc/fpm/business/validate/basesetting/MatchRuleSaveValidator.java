/*
 * Checks a match rule record before it is saved; each entry row maps a dimension or detail field
 * of the record's fund plan system (bodysys) to a business bill field and optionally to a
 * secondary bill field and a dimension member map. For each entity, checkBeforeSave loads the
 * system's dimensions into a map keyed by id, then runs three checks in a fixed order: required
 * inputs and type compatibility, plan amount entry-level consistency, and no business bill field
 * shared by two rows. Checking stops at the first failure, so each entity receives at most one
 * error message from these checks. The shared MatchRuleHelper turns a bill field name plus the
 * bill number into the property metadata that the type checks compare.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.enums.MatchRuleDetailFieldDataTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleDimensionDataTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务数据取数规则保存校验器
 */
public class MatchRuleSaveValidator extends AbstractTmcBizOppValidator {
    /**
     * Resolves a business bill field name, for the bill chosen on the record, into its property
     * metadata; used only by checkRequireInputs, and shared by every entity in the batch.
     */
    private MatchRuleHelper matchRuleHelper = new MatchRuleHelper();
    
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Each entity in the batch is validated, even after an earlier entity fails.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The checks record their own error messages on the entity; the boolean only stops the
            // remaining checks for that same entity.
            boolean checkResult = this.checkBeforeSave(dataEntity);
            if (!checkResult) {
                continue;
            }
        }
    }

    /**
     * The order matters: checkRequireInputs fails on any row whose dimension id is missing from
     * the map, so the two later checks can look dimensions up by row without finding null. Returns
     * true only when all three checks pass.
     */
    private boolean checkBeforeSave(ExtendedDataEntity dataEntity) {
        DynamicObject ownerObj = dataEntity.getDataEntity();

        // The map is empty when bodysys has no primary key or when its system has no dimensions;
        // either case is reported with the system name.
        Map<Long, Dimension> dimensionMap = this.getDimensionMap(ownerObj);
        if (Objects.isNull(dimensionMap) || dimensionMap.isEmpty()) {
            DynamicObject bodySys = ownerObj.getDynamicObject("bodysys");
            this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，体系【%s】对应的维度或明细字段为空", "MatchRuleSaveValidator_0", "tmc-fpm-business", new Object[]{bodySys.get("name")}));
            return false;
        }
        boolean checkResult = checkRequireInputs(dataEntity, dimensionMap);
        if (!checkResult) {
            return false;
        }
        checkResult = checkPlanAmountEntryIfOtherSelectedEntry(dataEntity, dimensionMap);
        if (!checkResult) {
            return false;
        }
        checkResult = checkDimensionBusinessBillFieldDuplicate(dataEntity, dimensionMap);
        if (!checkResult) {
            return false;
        }
        return true;
    }

    /**
     * Checks every row against all other rows, but returns on the first row that has duplicates,
     * so only one message is produced. Example: rows A, B and C where A and C both map to the same
     * field give 【A】、【C】 while A is checked, and B and C are never checked.
     */
    private boolean checkDimensionBusinessBillFieldDuplicate(ExtendedDataEntity dataEntity, Map<Long, Dimension> dimensionMap) {
        DynamicObject ownerObj = dataEntity.getDataEntity();

        DynamicObjectCollection entryRows = ownerObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject eachEntryRow : entryRows) {
            boolean isSameRows = this.docheckMulitRowsSame("entry_businessbillfield", eachEntryRow, dataEntity, dimensionMap);
            if (!isSameRows) {
                return false;
            }
        }
        return true;
    }

    /**
     * The current row's value is always read from entry_businessbillfield, while the other rows
     * are read through fieldName; the only caller passes that same name.
     */
    private boolean docheckMulitRowsSame(String fieldName, DynamicObject eachRow, ExtendedDataEntity dataEntity, Map<Long, Dimension> dimensionMap) {
        String value = eachRow.getString("entry_businessbillfield");
        // Rows with a null or blank field never count as duplicates, so several unmapped rows can
        // coexist.
        if (Objects.isNull(value)) {
            return true;
        }
        if (StringUtils.isBlank(value)) {
            return true;
        }
        DynamicObject ownerObj = dataEntity.getDataEntity();

        DynamicObjectCollection entryRows = ownerObj.getDynamicObjectCollection("entryentity");

        Dimension currentDimension = getDimension(eachRow, dimensionMap);
        StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("保存失败，维度与业务单据映射关系不允许出现多对一, 请检查", "MatchRuleSaveValidator_1", "tmc-fpm-business", new Object[0]));

        stringBuilder.append("【").append(currentDimension.getName()).append("】");
        boolean showMessage = false;
        for (int i = 0; i < entryRows.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entryRows.get(i);
            // Reference comparison skips only the row itself; a distinct row with an equal value
            // is still reported.
            if (eachRow == dynamicObject) {
                continue;
            }
            Object businessBillField = dynamicObject.get(fieldName);
            // Exact, case-sensitive string match against the other row's raw field value.
            if (value.equals(businessBillField)) {
                Dimension dimension = getDimension(dynamicObject, dimensionMap);
                stringBuilder.append("、");
                stringBuilder.append("【").append(dimension.getName()).append("】");
                showMessage = true;
            }
        }
        if (!showMessage) {
            return true;
        }
        stringBuilder.append(ResManager.loadKDString("对应的业务单据字段配置", "MatchRuleSaveValidator_2", "tmc-fpm-business", new Object[0]));
        this.addErrorMessage(dataEntity, stringBuilder.toString());
        return false;
    }

    /**
     * Looks the dimension up by the primary key of the row's entry_dimensiondetail; returns null
     * when that id is not in the system's map.
     */
    private Dimension getDimension(DynamicObject eachRow, Map<Long, Dimension> dimensionMap) {
        Long dimesionOrDetailId = (Long) eachRow.getDynamicObject("entry_dimensiondetail").getPkValue();
        Dimension dimension = dimensionMap.get(dimesionOrDetailId);
        return dimension;
    }

    /**
     * Rule: if any row other than the plan amount row has a business bill field containing a "."
     * (which the error message treats as an entry field), the plan amount row's field must also
     * contain one. The loop finds the first plan amount row and notes whether another row has a
     * dotted field, breaking as soon as both are known. Example: plan amount "amount" with another
     * row "entry.currency" fails; plan amount "entry.amount" passes.
     */
    private boolean checkPlanAmountEntryIfOtherSelectedEntry(ExtendedDataEntity dataEntity, Map<Long, Dimension> dimensionMap) {
        DynamicObject ownerObj = dataEntity.getDataEntity();
        DynamicObject planAmountDynamicObject = null;
        boolean otherEntryHasSelected = false;
        DynamicObjectCollection dynamicObjectCollection = ownerObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (Objects.isNull(planAmountDynamicObject)) {
                Long dimesionOrDetailId = (Long) dynamicObject.getDynamicObject("entry_dimensiondetail").getPkValue();
                Dimension dimension = dimensionMap.get(dimesionOrDetailId);
                if (dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                    planAmountDynamicObject = dynamicObject;
                    if (otherEntryHasSelected) {
                        break;
                    }
                    // The plan amount row itself is skipped, so a dot in its own field never sets
                    // otherEntryHasSelected.
                    continue;
                }
            }
            String businessBillField = dynamicObject.getString("entry_businessbillfield");
            if (StringUtils.indexOf(businessBillField, ".") == -1) {
                continue;
            }
            otherEntryHasSelected = true;
            if (Objects.nonNull(planAmountDynamicObject)) {
                break;
            }
        }
        // Nothing to enforce when no row has a dotted field; when no plan amount row exists the
        // check also passes.
        if (!otherEntryHasSelected) {
            return true;
        }
        if (planAmountDynamicObject != null) {
            String businessBillField = planAmountDynamicObject.getString("entry_businessbillfield");
            if (StringUtils.indexOf(businessBillField, ".") == -1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，当前其他业务单据字段配置项中出现了分录字段值,要求【计划金额】对应的业务单据字段也必须为分录上的字段。", "MatchRuleSaveValidator_3", "tmc-fpm-business", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Collects dimension names per problem kind across all rows, then reports only the first
     * non-empty kind in a fixed order: missing bill field, assist base data without secondary
     * field, secondary field without member map, data type mismatch, main base data type mismatch,
     * secondary base data type mismatch. A row whose dimension is not in the system fails at once,
     * before any collected message.
     */
    private boolean checkRequireInputs(ExtendedDataEntity dataEntity, Map<Long, Dimension> dimensionMap) {
        DynamicObject ownerObj = dataEntity.getDataEntity();
        DynamicObject businessBillObject = (DynamicObject) ownerObj.get("businessbill");
        String businessBill = businessBillObject.getString("number");
        DynamicObjectCollection dynamicObjectCollection = ownerObj.getDynamicObjectCollection("entryentity");

        DynamicObject bodySys = ownerObj.getDynamicObject("bodysys");
        String bodySysName = bodySys.getString("name");

        // Repeats the caller's emptiness check with its own message key, so the method still
        // guards itself if called on its own.
        if (Objects.isNull(dimensionMap) || dimensionMap.isEmpty()) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败,体系【%s】对应的维度或明细字段为空", "MatchRuleSaveValidator_4", "tmc-fpm-business", new Object[]{bodySysName}));
            return false;
        }
        StringBuilder sb = new StringBuilder(500);
        StringBuilder sencondBillCheckMessage = new StringBuilder(500);
        StringBuilder dimesionTypeCheckMessageMain = new StringBuilder(500);
        StringBuilder typeCheckMessageMain = new StringBuilder(500);
        StringBuilder typeCheckMessageSecond = new StringBuilder(500);
        StringBuilder dimesionMemberMap = new StringBuilder(100);
        // True when fetchpurpose equals the PLAN_REPORT code; checkType then accepts text or base
        // data fields for period dimensions.
        boolean isPlanGetData = MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode().equals(ownerObj.getString("fetchpurpose"));
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String businessBillField = dynamicObject.getString("entry_businessbillfield");
            String secondBusinessBillField = dynamicObject.getString("entry_secondbusinessbill");

            Long dimesionOrDetailId = (Long) dynamicObject.getDynamicObject("entry_dimensiondetail").getPkValue();
            Dimension dimension = dimensionMap.get(dimesionOrDetailId);
            if (Objects.isNull(dimension)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，体系【%s】中不存在维度或明细字段【%s】", "MatchRuleSaveValidator_5", "tmc-fpm-business", new Object[]{bodySysName, dimesionOrDetailId}));
                return false;
            }
            // Type checks on the main field run only when it is filled; an empty main field is
            // judged later by the required-field rules.
            if (StringUtils.isNotEmpty(businessBillField)) {
                IDataEntityProperty dataProperty = this.matchRuleHelper.getFieldType(businessBillField, businessBill);
                this.checkType(dimension, dimesionTypeCheckMessageMain, dataProperty, isPlanGetData);
                this.checkBaseDataTypeIsSame(dimension, dataProperty, null, typeCheckMessageMain, dynamicObject);
            }
            // The secondary comparison receives both the main field's property and the secondary
            // field's property, because the secondary check is only reached after the main base
            // data types match.
            if (StringUtils.isNotEmpty(secondBusinessBillField)) {
                IDataEntityProperty dataProperty = this.matchRuleHelper.getFieldType(businessBillField, businessBill);
                IDataEntityProperty secondDataProperty = this.matchRuleHelper.getFieldType(secondBusinessBillField, businessBill);
                this.checkBaseDataTypeIsSame(dimension, dataProperty, secondDataProperty, typeCheckMessageSecond, dynamicObject);
            }

            DynamicObject entryDimensionMemberMap = dynamicObject.getDynamicObject("entry_dimensionmembermap");
            // A filled secondary field requires a dimension member map on the row.
            if (StringUtils.isNotBlank(secondBusinessBillField)) {
                if (Objects.isNull(entryDimensionMemberMap)) {
                    sencondBillCheckMessage.append("【").append(dimension.getName()).append("】").append("、");
                }
            } else {
                // Without a secondary field, a member map flagged useassistbasedata is reported
                // because it needs one; the member is loaded from the database for every such row.
                if (Objects.nonNull(entryDimensionMemberMap)) {
                    Object dimensionMemberId = entryDimensionMemberMap.get("id");
                    DynamicObject dimensionMember = TmcDataServiceHelper.loadSingle(dimensionMemberId, "fpm_dimensionmember");
                    if (dimensionMember.getBoolean("useassistbasedata") && StringUtils.isBlank(secondBusinessBillField)) {
                        dimesionMemberMap.append("【").append(dimension.getName()).append("】").append("、");
                    }
                }
                // The required main field is enforced only on rows without a secondary field, and
                // only for dimension types in either MatchRuleHelper set, or for the plan amount
                // detail field; other detail fields may stay empty.
                if (StringUtils.isEmpty(businessBillField)
                        && (MatchRuleHelper.SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET
                            .contains(dimension.getDimType())
                            || MatchRuleHelper.CUSTOMER_DEFINE_DIMENSION_DIMENSION_TYPE_SET
                                .contains(dimension.getDimType()))) {
                    sb.append("【").append(dimension.getName()).append("】").append("、");
                } else if (StringUtils.isEmpty(businessBillField) && dimension.getDimType() == DimensionType.DETAILDIM
                        && dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                    sb.append("【").append(dimension.getName()).append("】").append("、");
                }
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing separator: "【A】、【B】、" becomes "【A】、【B】" before it fills the %s
            // placeholder.
            sb.deleteCharAt(sb.length() - 1);
            this.addErrorMessage(dataEntity, ResManager.
                    loadKDString("保存失败，维度或明细字段%s业务单据字段不能为空", "MatchRuleSaveValidator_6",
                            "tmc-fpm-business", new Object[]{sb.toString()}));
            return false;
        }

        if (dimesionMemberMap.length() > 0) {
            dimesionMemberMap.deleteCharAt(dimesionMemberMap.length() - 1);
            this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，维度或明细字段%s维度成员映射启用了使用辅助业务基础资料，其对应业务单据辅助字段不可为空", "MatchRuleSaveValidator_7", "tmc-fpm-business", new Object[]{dimesionMemberMap.toString()}));
            return false;
        }

        if (sencondBillCheckMessage.length() > 0) {
            sencondBillCheckMessage.deleteCharAt(sencondBillCheckMessage.length() - 1);
            this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，维度%s启用辅助业务单据字段匹配，其对应维度成员映射方案不可为空。", "MatchRuleSaveValidator_8", "tmc-fpm-business", new Object[]{sencondBillCheckMessage.toString()}));
            return false;
        }

        if (dimesionTypeCheckMessageMain.length() > 0) {
            dimesionTypeCheckMessageMain.deleteCharAt(dimesionTypeCheckMessageMain.length() - 1);
            this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，维度及明细计划字段对应的业务单据字段的数据类型需要保持一致，请检查%s对应的业务单据字段配置。", "MatchRuleSaveValidator_9", "tmc-fpm-business", new Object[]{dimesionTypeCheckMessageMain.toString()}));
            return false;
        }
        if (typeCheckMessageMain.length() > 0) {
            typeCheckMessageMain.deleteCharAt(typeCheckMessageMain.length() - 1);
            this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，业务单据字段的数据类型为基础资料时，维度成员映射的业务基础资料类型需要与业务单据字段的基础资料类型一致，请检查%s对应的业务单据字段与维度成员映射的配置。", "MatchRuleSaveValidator_10", "tmc-fpm-business", new Object[]{typeCheckMessageMain.toString()}));
            return false;
        }
        if (typeCheckMessageSecond.length() > 0) {
            typeCheckMessageSecond.deleteCharAt(typeCheckMessageSecond.length() - 1);
            this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，业务单据字段的数据类型为基础资料时，维度成员映射的辅助业务基础资料类型需要与辅助业务单据字段的基础资料类型一致，请检查%s对应的辅助业务单据字段与维度成员映射的配置。", "MatchRuleSaveValidator_11", "tmc-fpm-business", new Object[]{typeCheckMessageSecond.toString()}));
            return false;
        }
        return true;
    }

    /**
     * Runs only when the main field is a base data property and the row has a member map. The
     * member's bizbasedata number must equal the property's base entity id; if it does and a
     * secondary property is given, the secondary field must also be base data whose entity id
     * equals the member's assistbizbasedata number. Each call appends the dimension name at most
     * once, since every append is followed by a return or the end.
     */
    private void checkBaseDataTypeIsSame(Dimension dimension, IDataEntityProperty dataProperty,
                                         IDataEntityProperty secondDataProperty, StringBuilder typeCheckMessage,
                                         DynamicObject dynamicObject) {
        if (Objects.isNull(dataProperty)) {
            return;
        }
        if (!BasedataProp.class.isAssignableFrom(dataProperty.getClass())) {
            return;
        }

        DynamicObject entryDimensionMemberMap = dynamicObject.getDynamicObject("entry_dimensionmembermap");
        if (Objects.isNull(entryDimensionMemberMap)) {
            return;
        }

        BasedataProp basedataProp = (BasedataProp) dataProperty;
        // The member map is read through the cache first, falling back to the database.
        DynamicObject dimensionMemberMap = getDynamicObject((Long) entryDimensionMemberMap.getPkValue(), "fpm_dimensionmember");
        String bizDataType = dimensionMemberMap.getDynamicObject("bizbasedata").getString("number");
        String businessBillBaseType = basedataProp.getBaseEntityId();
        if (!StringUtils.equals(bizDataType, businessBillBaseType)) {
            typeCheckMessage.append("【").append(dimension.getName()).append("】").append("、");
            return;
        }

        if (Objects.isNull(secondDataProperty)) {
            return;
        }

        // A secondary field that is not base data counts as a mismatch, whereas a main field that
        // is not base data is skipped.
        if (!BasedataProp.class.isAssignableFrom(secondDataProperty.getClass())) {
            typeCheckMessage.append("【").append(dimension.getName()).append("】").append("、");
            return;
        }

        BasedataProp secondBaseDataProp = (BasedataProp) secondDataProperty;
        String secondBaseEntityId = secondBaseDataProp.getBaseEntityId();
        String assistBizData = dimensionMemberMap.getDynamicObject("assistbizbasedata").getString("number");
        if (!StringUtils.equals(secondBaseEntityId, assistBizData)) {
            typeCheckMessage.append("【").append(dimension.getName()).append("】").append("、");
        }
    }

    /**
     * Compares the expected property class from getDataType with the bill field's actual property.
     * It is skipped when the expected class is unknown, the bill field has no property, or text is
     * expected, since a text target accepts any field. Otherwise the bill property must be the
     * expected class or a subclass. Example: expected AmountProp with a TextProp bill field
     * appends the name, unless the dimension is a period under the plan report purpose.
     */
    private void checkType(Dimension dimension, StringBuilder typeCheckMessage, IDataEntityProperty dataProperty, boolean isPlanGetData) {
        Class<? extends IDataEntityProperty> dimensionDataPropertyClass = getDataType(dimension);
        if(Objects.isNull(dimensionDataPropertyClass) || Objects.isNull(dataProperty)){
            return;
        }else if(TextProp.class.isAssignableFrom(dimensionDataPropertyClass)){
            return;
        }
        boolean checkFailure = false;
        if (!dimensionDataPropertyClass.isAssignableFrom(dataProperty.getClass())){
            checkFailure = true;
            if (isPlanGetData && ((dimension.getDimType() == DimensionType.PERIOD && TextProp.class.isAssignableFrom(dataProperty.getClass()))
            ||dimension.getDimType() == DimensionType.PERIOD && BasedataProp.class.isAssignableFrom(dataProperty.getClass()))
                    ){
                checkFailure = false;
            }
        }
        if (checkFailure) {
             typeCheckMessage.append("【").append(dimension.getName()).append("】").append("、");
        }
    }

    /**
     * Dimensions that are not detail fields map by their number through
     * MatchRuleDimensionDataTypeEnum. Detail fields load their fpm_detailplanfields row by
     * dimension id and map its datatype: amount types return their own class, any other known type
     * becomes TextProp, so only amount detail fields are type checked. An unknown datatype returns
     * null, which makes checkType skip the row.
     */
    private Class<? extends IDataEntityProperty> getDataType(Dimension dimension) {
        if (dimension.getDimType() != DimensionType.DETAILDIM) {
            MatchRuleDimensionDataTypeEnum matchRuleDimensionDataTypeEnum = MatchRuleDimensionDataTypeEnum.getMatchRuleDimensionDataTypeEnum(dimension.getNumber());
            return matchRuleDimensionDataTypeEnum.getDataPropertyClass();
        }
        Long id = dimension.getId();
        DynamicObject dynamicObject = this.getDynamicObject(id, "fpm_detailplanfields");
        String dataType = dynamicObject.getString("datatype");
        MatchRuleDetailFieldDataTypeEnum matchRuleDetailFieldDataTypeEnum = MatchRuleDetailFieldDataTypeEnum.getMatchRuleDetailFieldDataTypeEnum(dataType);
        if (Objects.isNull(matchRuleDetailFieldDataTypeEnum)) {
            return null;
        }
        Class<? extends IDataEntityProperty> dataEntityPropertyClass = matchRuleDetailFieldDataTypeEnum.getDataEntityPropertyClass();
        if (AmountProp.class.isAssignableFrom(dataEntityPropertyClass)) {
            return dataEntityPropertyClass;
        }
        return TextProp.class;
    }

    /**
     * Tries the cache first and only loads from the database when the cache returns null.
     */
    private DynamicObject getDynamicObject(Long id, String entityName) {
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingleFromCache(id, entityName);
        if (Objects.isNull(dynamicObject)) {
            dynamicObject = TmcDataServiceHelper.loadSingle(id, entityName);
        }
        return dynamicObject;
    }

    /**
     * Loads the fund plan system by the bodysys primary key and indexes its dimension list by id.
     * Collectors.toMap throws IllegalStateException if two dimensions share an id. Returns an
     * empty map when bodysys has no primary key.
     */
    private Map<Long, Dimension> getDimensionMap(DynamicObject ownerObj) {
        DynamicObject bodySys = ownerObj.getDynamicObject("bodysys");
        Object pkValue = bodySys.getPkValue();
        if (Objects.isNull(pkValue)) {
            return new HashMap<>(2);
        }
        DimensionRepository dimensionRepository = new DimensionRepository();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem((Long) pkValue);
        return fundPlanSystem.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
    }
}
