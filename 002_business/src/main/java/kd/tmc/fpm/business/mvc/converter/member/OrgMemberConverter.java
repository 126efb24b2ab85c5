/*
 * Builds OrgMember objects through createMember. convertToMember adds no fields beyond the base
 * ones and only narrows the returned type to OrgMember.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;

public class OrgMemberConverter extends AbstractMemberConverter {
    @Override
    public DimMember convertToMember(DynamicObject memberPO){
        OrgMember orgMember = (OrgMember)super.convertToMember(memberPO);
        return orgMember;
    }

    @Override
    protected DimMember createMember() {
        return new OrgMember();
    }
}
