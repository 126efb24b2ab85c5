/*
 * Builds AccountMember objects. createMember returns AccountMember, which keeps the cast in
 * convertToMember valid, and the override adds the flow type read from the "flow" string. Tree
 * building goes through this override, so tree members carry the flow type as well.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public class AccountMemberConverter extends AbstractMemberConverter {
    @Override
    public DimMember convertToMember(DynamicObject memberPO){
        AccountMember member = (AccountMember)super.convertToMember(memberPO);
        member.setFlowType(FlowType.getByNumber(memberPO.getString("flow")));
        return member;
    }

    @Override
    protected DimMember createMember() {
        return new AccountMember();
    }
}
