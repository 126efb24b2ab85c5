/*
 * Loads intelligent gather schemes from fpm_smartcollect records and maps them into
 * IntelligentGatherScheme models. getSmartCollectScheme batch-loads the given ids and passes each
 * non-null object to convert. convert copies the header fields, builds one FieldMapRelation per
 * field-mapping entry and one ApplyOrg per applicable-organisation entry.
 */
package kd.tmc.fpm.business.service.ie.gather.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.model.ApplyOrg;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;

public class IEGatherSchemeDataConvert {

    public static List<IntelligentGatherScheme> getSmartCollectScheme(Set<Long> ids) {
        // When nothing is loaded, an empty list is returned; otherwise null objects are dropped
        // before conversion.
        DynamicObject[] schemeDys = TmcDataServiceHelper.load(ids.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("fpm_smartcollect"));
        List<IntelligentGatherScheme> schemes = new ArrayList<>(schemeDys.length);
        if (schemeDys.length == 0) {
            return schemes;
        }
        schemes = Arrays.stream(schemeDys).filter(Objects::nonNull).map(IEGatherSchemeDataConvert::convert).collect(Collectors.toList());
        return schemes;
    }

    /**
     * Returns null for a null input. The id falls back to 0 when the primary key is null,
     * otherwise its string form is parsed, so a key of 1001 becomes 1001L. targetbill and
     * sourcebill must both be set, since their number is read without a null check.
     */
    public static IntelligentGatherScheme convert(DynamicObject smartColSchemeDy) {
        if (smartColSchemeDy == null) {
            return null;
        }
        IntelligentGatherScheme scheme = new IntelligentGatherScheme();
        Long id = Optional.ofNullable(smartColSchemeDy.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
        scheme.setId(id);
        scheme.setName(smartColSchemeDy.getString("name"));
        scheme.setNumber(smartColSchemeDy.getString("number"));
        //源对象通用的目标单据
        scheme.setTargetBill(smartColSchemeDy.getDynamicObject("targetbill").getString("number"));
        //源单据对象
        scheme.setSourceBill(smartColSchemeDy.getDynamicObject("sourcebill").getString("number"));
        //单据关联主表字段
        scheme.setLinkEntity(smartColSchemeDy.getString("linkentity"));
        //适用条件(文本值)
        scheme.setApplyCondiDesc(smartColSchemeDy.getString("applycondition"));
        //适用条件(搜索标记)
        scheme.setApplyCondi(smartColSchemeDy.getString("saveapplycondition_tag"));
        scheme.setRemark(smartColSchemeDy.getString("remark"));

        // batchsize is read only when the scheme's entity type declares that property, so a type
        // without it leaves the model's own batch size in place.
        BasedataEntityType entityType = (BasedataEntityType) smartColSchemeDy.getDataEntityType();
        if (entityType.findProperty("batchsize") != null) {
            scheme.setBatchSize(smartColSchemeDy.getInt("batchsize"));
        }

        // Field-mapping entries are converted in entry order, so the relations list follows the
        // order the rows appear in entry_fieldmapping.
        DynamicObjectCollection fieldMapEntryCol = smartColSchemeDy.getDynamicObjectCollection("entry_fieldmapping");
        List<FieldMapRelation> relations = new ArrayList<>(fieldMapEntryCol.size());
        for (DynamicObject fieldRelationDy : fieldMapEntryCol) {
            FieldMapRelation relation = new FieldMapRelation();
            //目标单据字段名
            relation.setTargetFieldName(fieldRelationDy.getString("targetfielddesc"));
            //目标单据字段属性
            relation.setTargetFieldTag(fieldRelationDy.getString("targetfieldprop"));
            //取数字段
            relation.setSourceFieldTag(fieldRelationDy.getString("sourcefieldsave"));
            //取数方式类型
            String valType = fieldRelationDy.getString("valtype");
            // The stored valtype text is turned into a GetValueTypeEnum by its lookup method; the
            // descriptive text and the saved _tag expression are kept side by side.
            GetValueTypeEnum valueTypeEnum = GetValueTypeEnum.getValueTypeEnum(valType);
            relation.setGetValueType(valueTypeEnum);
            //取值表达式文本
            relation.setGetValExpressDesc(fieldRelationDy.getString("getvaluedesc"));
            //取值表达式
            relation.setGetValExpress(fieldRelationDy.getString("getvaluesave_tag"));
            //是否判断单据唯一
            relation.setJudgeUniqe(fieldRelationDy.getBoolean("judgeunique"));
            relations.add(relation);
        }
        scheme.setFieldMapRelats(relations);
        DynamicObjectCollection orgDys = smartColSchemeDy.getDynamicObjectCollection("entry_applyorg");
        List<ApplyOrg> orgs = new ArrayList<>(orgDys.size());
        for (DynamicObject orgDy : orgDys) {
            // Each applicable-organisation entry must reference an org, since its id, name and
            // number are read directly.
            DynamicObject org = orgDy.getDynamicObject("org");
            ApplyOrg applyOrg = new ApplyOrg();
            applyOrg.setOrgId(org.getLong("id"));
            applyOrg.setName(org.getString("name"));
            applyOrg.setNumber(org.getString("number"));
            orgs.add(applyOrg);
        }
        scheme.setApplyOrgs(orgs);
        return scheme;
    }


}
