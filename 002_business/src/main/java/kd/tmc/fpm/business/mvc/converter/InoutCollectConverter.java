/*
 * Maps a stored inout collect bill onto an InoutCollect: convert fills the header fields first,
 * then turns each entry row into an InoutReportRelation. Coded fields are resolved through
 * ITypeEnum.getByNumber with the enum class to search. References are stored by the id of the
 * record they point at, read through dotted paths. The converter keeps no fields, so one instance
 * can be reused for any number of bills.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.ApprovalStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.BusinessType;
import kd.tmc.fpm.business.domain.enums.DataSourceType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InoutDirectionType;
import kd.tmc.fpm.business.domain.enums.OpUserType;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

public class InoutCollectConverter implements Converter<InoutCollect> {
    @Override
    public InoutCollect convert(DynamicObject dynamicObject) {
        InoutCollect inoutCollect = new InoutCollect();
        populateHead(dynamicObject, inoutCollect);
        populateEntry(inoutCollect, dynamicObject);
        return inoutCollect;
    }

    private void populateEntry(InoutCollect inoutCollect, DynamicObject dynamicObject) {
        // One relation per entry row in row order, each holding the linked plan report, its
        // system, report type, org and period ids, and the reference plan date and amount.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        List<InoutCollect.InoutReportRelation> relationList = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject entry : dynamicObjectCollection) {
            InoutCollect.InoutReportRelation inoutReportRelation = new InoutCollect.InoutReportRelation();
            inoutReportRelation.setBatchNo(entry.getString("entry_batchno"));
            inoutReportRelation.setPlanReport(entry.getString("entry_relateplanreport"));
            // The related plan report is kept in two forms, the string from
            // "entry_relateplanreport" and a numeric id from its own field.
            inoutReportRelation.setPlanReportId(entry.getLong("entry_relateplanreportid"));
            inoutReportRelation.setBodySysId(entry.getLong(String.join(".","entry_bodysys", "id")));
            inoutReportRelation.setReportTypeId(entry.getLong(String.join(".","entry_reporttype", "id")));
            inoutReportRelation.setReportOrgId(entry.getLong(String.join(".","entry_reportorg", "id")));
            inoutReportRelation.setReportPeriodId(entry.getLong(String.join(".","entry_reportperiod", "id")));
            inoutReportRelation.setReferPlanDate(entry.getDate("entry_referplandate"));
            inoutReportRelation.setReferPlanAmount(entry.getBigDecimal("entry_referplanamount"));
            relationList.add(inoutReportRelation);
        }
        inoutCollect.setInoutReportRelationList(relationList);
    }

    private void populateHead(DynamicObject dynamicObject, InoutCollect inoutCollect) {
        // The pk is cast to Long, so a pk of any other type throws ClassCastException.
        inoutCollect.setId((Long) dynamicObject.getPkValue());
        inoutCollect.setNumber(dynamicObject.getString("billno"));
        // Each coded field is resolved by its code within the given enum class; the same pattern
        // covers bill, approval, apply and data-source status, the inout direction and the
        // operating user type.
        inoutCollect.setBusinessType(ITypeEnum.getByNumber(dynamicObject.getString("businesstype"), BusinessType.class));
        inoutCollect.setApplyOrgId(dynamicObject.getLong(String.join(".","applyorg", "id")));
        inoutCollect.setApplyUserId(dynamicObject.getLong(String.join(".","applyuser", "id")));
        inoutCollect.setCreateDate(dynamicObject.getDate("createdate"));
        inoutCollect.setBillStatus(ITypeEnum.getByNumber(dynamicObject.getString("billstatus"), BillStatus.class));
        inoutCollect.setApprovalStatus(ITypeEnum.getByNumber(dynamicObject.getString("approvalstatus"), ApprovalStatus.class));
        inoutCollect.setApplyStatus(ITypeEnum.getByNumber(dynamicObject.getString("applystatus"), ApplyStatus.class));
        inoutCollect.setRemark(dynamicObject.getString("remark"));
        inoutCollect.setDataSourceType(ITypeEnum.getByNumber(dynamicObject.getString("datasource"), DataSourceType.class));
        // The source bill reference id is read as a string, separately from the numeric source
        // bill id and entry id read below.
        inoutCollect.setSourceBill(dynamicObject.getString(String.join(".","sourcebill", "id")));
        inoutCollect.setSourceBillNumber(dynamicObject.getString("sourcebillnumber"));
        inoutCollect.setSourceBillId(dynamicObject.getLong("sourcebillid"));
        inoutCollect.setSourceBillEntryId(dynamicObject.getLong("sourcebillentryid"));
        inoutCollect.setAbandonStatus(dynamicObject.getBoolean("abandonstatus"));
        inoutCollect.setAbandonReason(dynamicObject.getString("abandonreason"));
        inoutCollect.setBatchNo(dynamicObject.getString("batchno"));
        inoutCollect.setFundOrgId(dynamicObject.getLong(String.join(".","fundorg", "id")));
        inoutCollect.setInoutDirectionType(ITypeEnum.getByNumber(dynamicObject.getString("inoutdirection"), InoutDirectionType.class));
        inoutCollect.setFundPurposeId(dynamicObject.getLong(String.join(".","fundpurpose", "id")));
        inoutCollect.setFeeProjectId(dynamicObject.getLong(String.join(".","feeproject", "id")));
        inoutCollect.setSettleTypeId(dynamicObject.getLong(String.join(".","settletype", "id")));
        inoutCollect.setOpUserType(ITypeEnum.getByNumber(dynamicObject.getString("opusertype"), OpUserType.class));
        // The field named for the operating user's name receives the referenced user's id as a
        // long.
        inoutCollect.setOpUserName(dynamicObject.getLong(String.join(".","opusername", "id")));
        inoutCollect.setCurrencyId(dynamicObject.getLong(String.join(".","currency", "id")));
        inoutCollect.setExpectDate(dynamicObject.getDate("expectdate"));
        inoutCollect.setCurrentPlanDate(dynamicObject.getDate("currentplandate"));
        // Amounts are kept as BigDecimal values, exactly as stored.
        inoutCollect.setExpectCashAmount(dynamicObject.getBigDecimal("expectcashamount"));
        inoutCollect.setCurrentPlanAmount(dynamicObject.getBigDecimal("currentplanamount"));
        inoutCollect.setCoreBillSumAmount(dynamicObject.getBigDecimal("corebillsumamount"));
        inoutCollect.setCoreBillRemainCashAmt(dynamicObject.getBigDecimal("corebillremaincashamt"));
        inoutCollect.setContractNo(dynamicObject.getString("contractno"));
        inoutCollect.setContractName(dynamicObject.getString("contractname"));
        inoutCollect.setProjectId(dynamicObject.getLong(String.join(".","project", "id")));
    }


}
