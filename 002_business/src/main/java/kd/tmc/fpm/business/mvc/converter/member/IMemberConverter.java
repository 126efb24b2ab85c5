package kd.tmc.fpm.business.mvc.converter.member;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 维度成员转换器：把维度成员（fpm_member）动态对象转换成维度成员模型
 */
public interface IMemberConverter {

    /**
     * 转换单个成员，不建立上下级关系
     *
     * @param memberPO 成员动态对象
     * @return 维度成员
     */
    DimMember convertToMember(DynamicObject memberPO);

    /**
     * 转换成员并按上下级组织成树
     *
     * @param memberPOList 成员动态对象集合
     * @return 一级成员集合，下级成员挂在其 children 中
     */
    List<DimMember> convertToMemberTree(List<DynamicObject> memberPOList);
}
