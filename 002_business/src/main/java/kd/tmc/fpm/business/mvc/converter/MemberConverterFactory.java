/*
 * Picks the member converter that convertToMainDimension uses to build a main dimension's member
 * tree, choosing by dimension type.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.mvc.converter.member.AccountMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.DefaultMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.OrgMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.PeriodMemberConverter;

public class MemberConverterFactory {

    /**
     * PERIOD, ORG and SUBJECTS get dedicated converters and every other type falls back to the
     * default one; a new instance is made on each call, and a null type throws
     * NullPointerException at the switch.
     */
    public static IMemberConverter createMemberConverterByDimType(DimensionType dimensionType){

        IMemberConverter memberConverter;
        switch (dimensionType) {
            case PERIOD:
                memberConverter = new PeriodMemberConverter();
                break;
            case ORG:
                memberConverter = new OrgMemberConverter();
                break;
            case SUBJECTS:
                memberConverter = new AccountMemberConverter();
                break;
            default:
                memberConverter = new DefaultMemberConverter();
        }
        return memberConverter;
    }
}
