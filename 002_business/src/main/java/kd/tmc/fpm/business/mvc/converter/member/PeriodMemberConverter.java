/*
 * Extends the shared member conversion for period members. createMember supplies a PeriodMember,
 * and the base convertToMember fills the common properties. This override then adds the
 * reporting-type id, the period type and the start and end dates.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

import org.apache.commons.lang3.StringUtils;

/**
 * 期间维度成员转换器：在公共属性之外读取期间的编报类型、期间类型及起止日期
 */
public class PeriodMemberConverter extends AbstractMemberConverter {

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        // createMember 返回的是 PeriodMember，强转成立
        PeriodMember member = (PeriodMember) super.convertToMember(memberPO);
        // 期间所属的编报类型（fpm_orgreporttype）
        DynamicObject reportType = memberPO.getDynamicObject("reporttype");
        if (reportType != null) {
            // Only the reporting type's id is kept; a member with no reporting type leaves
            // periodTypeId unset.
            member.setPeriodTypeId(reportType.getLong("id"));
        }
        // 期间类型编码与 PeriodType 的编码一致，如 Y、HY、Q、M
        String periodType = memberPO.getString("periodtype");
        if (StringUtils.isNotEmpty(periodType)) {
            member.setPeriodType(PeriodType.getByNumber(periodType));
        }
        // Start and end dates are copied as stored, even when null; DimMemberRepository later
        // sorts these members by start date with nulls first.
        member.setStartDate(memberPO.getDate("startdate"));
        member.setEndDate(memberPO.getDate("enddate"));
        return member;
    }

    @Override
    protected DimMember createMember() {
        return new PeriodMember();
    }
}
