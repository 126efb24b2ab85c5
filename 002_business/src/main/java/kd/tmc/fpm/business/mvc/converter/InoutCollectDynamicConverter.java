/*
 * Writes an InoutCollect model onto a fpm_inoutcollect dynamic object. convert first gets the
 * target object: the stored bill if one exists, otherwise a new empty one. populateHead then
 * writes the header fields and populateEntry rebuilds the related plan-report entry rows. Two
 * helpers keep the encoding uniform: enum values are stored as their code via getNumber, and
 * base-data references are stored by id via setBaseData. The returned object is not saved here.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * 收支计划汇集单转换器：InoutCollectConverter 的反向，把 InoutCollect 写回汇集单（fpm_inoutcollect）。
 * 已存在的单据先整单加载，模型之外的字段（创建人、来源单据引用等）保留原值；关联计划报表分录按模型整体重建
 */
public class InoutCollectDynamicConverter implements IConverter<DynamicObject, InoutCollect> {

    /**
     * Entity key used for both the existence check and the load or creation of the bill.
     */
    private static final String ENTITY_NAME = "fpm_inoutcollect";

    @Override
    public DynamicObject convert(InoutCollect inoutCollect) {
        // The bill has to be obtained before either populate step, because both write into that
        // object. Loading first lets header fields the model does not touch keep their stored
        // values, and lets the entry clear discard the stored rows.
        DynamicObject dynamicObject = getInoutCollectBill(inoutCollect.getId());
        populateHead(inoutCollect, dynamicObject);
        populateEntry(inoutCollect, dynamicObject);
        return dynamicObject;
    }

    private DynamicObject getInoutCollectBill(Long id) {
        // An id with no stored bill, such as a model not yet saved, gets a fresh empty object
        // instead of a load.
        if (TmcDataServiceHelper.exists(id, ENTITY_NAME)) {
            return TmcDataServiceHelper.loadSingle(id, ENTITY_NAME);
        }
        return TmcDataServiceHelper.newDynamicObject(ENTITY_NAME);
    }

    private void populateHead(InoutCollect inoutCollect, DynamicObject dynamicObject) {
        // Every header field listed here is overwritten unconditionally, so a null in the model
        // clears the stored value. Only fields absent from this list keep their loaded values.
        dynamicObject.set("billno", inoutCollect.getNumber());
        // Enum-typed fields are stored as the enum's code; a null enum writes null.
        dynamicObject.set("businesstype", getNumber(inoutCollect.getBusinessType()));
        setBaseData(dynamicObject, "applyorg", inoutCollect.getApplyOrgId());
        setBaseData(dynamicObject, "applyuser", inoutCollect.getApplyUserId());
        dynamicObject.set("createdate", inoutCollect.getCreateDate());
        dynamicObject.set("billstatus", getNumber(inoutCollect.getBillStatus()));
        dynamicObject.set("approvalstatus", getNumber(inoutCollect.getApprovalStatus()));
        dynamicObject.set("applystatus", getNumber(inoutCollect.getApplyStatus()));
        dynamicObject.set("remark", inoutCollect.getRemark());
        dynamicObject.set("datasource", getNumber(inoutCollect.getDataSourceType()));
        dynamicObject.set("sourcebillnumber", inoutCollect.getSourceBillNumber());
        dynamicObject.set("sourcebillid", inoutCollect.getSourceBillId());
        dynamicObject.set("sourcebillentryid", inoutCollect.getSourceBillEntryId());
        dynamicObject.set("abandonstatus", inoutCollect.isAbandonStatus());
        dynamicObject.set("abandonreason", inoutCollect.getAbandonReason());
        dynamicObject.set("batchno", inoutCollect.getBatchNo());
        setBaseData(dynamicObject, "fundorg", inoutCollect.getFundOrgId());
        dynamicObject.set("inoutdirection", getNumber(inoutCollect.getInoutDirectionType()));
        setBaseData(dynamicObject, "fundpurpose", inoutCollect.getFundPurposeId());
        setBaseData(dynamicObject, "feeproject", inoutCollect.getFeeProjectId());
        setBaseData(dynamicObject, "settletype", inoutCollect.getSettleTypeId());
        dynamicObject.set("opusertype", getNumber(inoutCollect.getOpUserType()));
        // 模型中的经办人名称保存的是 opusername 所引用资料的id
        setBaseData(dynamicObject, "opusername", inoutCollect.getOpUserName());
        setBaseData(dynamicObject, "currency", inoutCollect.getCurrencyId());
        dynamicObject.set("expectdate", inoutCollect.getExpectDate());
        dynamicObject.set("currentplandate", inoutCollect.getCurrentPlanDate());
        // Amounts are passed through as given, with no scaling, rounding or unit conversion.
        dynamicObject.set("expectcashamount", inoutCollect.getExpectCashAmount());
        dynamicObject.set("currentplanamount", inoutCollect.getCurrentPlanAmount());
        dynamicObject.set("corebillsumamount", inoutCollect.getCoreBillSumAmount());
        dynamicObject.set("corebillremaincashamt", inoutCollect.getCoreBillRemainCashAmt());
        dynamicObject.set("contractno", inoutCollect.getContractNo());
        dynamicObject.set("contractname", inoutCollect.getContractName());
        setBaseData(dynamicObject, "project", inoutCollect.getProjectId());
    }

    /**
     * 分录先清空再按模型的关联关系逐条新增，行序与模型一致
     */
    private void populateEntry(InoutCollect inoutCollect, DynamicObject dynamicObject) {
        DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        // Clearing before adding stops a re-save of an existing bill from duplicating rows. The
        // clear runs even when the relation list is null, so a null list leaves the bill with no
        // entries.
        entryCollection.clear();
        List<InoutCollect.InoutReportRelation> relationList = inoutCollect.getInoutReportRelationList();
        if (Objects.isNull(relationList)) {
            return;
        }
        for (InoutCollect.InoutReportRelation relation : relationList) {
            // addNew appends, so row order follows the relation list order.
            DynamicObject entry = entryCollection.addNew();
            entry.set("entry_batchno", relation.getBatchNo());
            entry.set("entry_relateplanreport", relation.getPlanReport());
            entry.set("entry_relateplanreportid", relation.getPlanReportId());
            setBaseData(entry, "entry_bodysys", relation.getBodySysId());
            setBaseData(entry, "entry_reporttype", relation.getReportTypeId());
            setBaseData(entry, "entry_reportorg", relation.getReportOrgId());
            setBaseData(entry, "entry_reportperiod", relation.getReportPeriodId());
            entry.set("entry_referplandate", relation.getReferPlanDate());
            entry.set("entry_referplanamount", relation.getReferPlanAmount());
        }
    }

    /**
     * 基础资料按id写入；模型中未引用资料时id为空或0，字段置空
     */
    private void setBaseData(DynamicObject dynamicObject, String name, Long id) {
        // The null check runs first, so the unboxing for the 0 comparison never sees null.
        // Examples: null gives null, 0L gives null, 42L gives 42.
        dynamicObject.set(name, Objects.isNull(id) || id == 0L ? null : id);
    }

    private String getNumber(ITypeEnum typeEnum) {
        // A null enum gives null instead of a code.
        return Objects.isNull(typeEnum) ? null : typeEnum.getNumber();
    }
}
