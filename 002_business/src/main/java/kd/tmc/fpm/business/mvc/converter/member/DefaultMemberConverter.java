/*
 * Member converter for dimensions without a dedicated converter; AbstractMemberConverter fills the
 * plain DimMember created here.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 没有专用转换器的维度（币种、自定义维度等）的成员转换器，只读取成员的公共属性
 */
public class DefaultMemberConverter extends AbstractMemberConverter {

    @Override
    protected DimMember createMember() {
        return new DimMember();
    }
}
