/*
 * Builds the validator lists for delete, disable and enable on a batch of members. The caller
 * hands a list to DimFormOperateValidator, which runs it in list order. For delete, each member's
 * reference check is placed before its org-specific delete check.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 维度成员界面操作的校验器工厂：按操作和维度为每个成员生成对应的校验器
 */
public class DimFormOperateValidateFactory {

    private static final String OP_DELETE = "delete";
    private static final String OP_DISABLE = "disable";

    private DimFormOperateValidateFactory() {
    }

    /**
     * 删除校验：成员不能被模板引用；编报组织维度还要校验责任组织与汇总联动生成的成员
     * @param dimType 维度编码
     * @param members 待删除的成员
     */
    public static List<AbstractDimFormOpValidator> getDelValidators(String dimType, DynamicObject[] members) {
        // Sized for the org case, which adds two validators per member; for example, three org
        // members give six. A null array throws at members.length.
        List<AbstractDimFormOpValidator> validators = new ArrayList<>(members.length * 2);
        // Compared against the ORG entry's number while ignoring case.
        boolean isOrg = DimsionEnums.ORG.getNumber().equalsIgnoreCase(dimType);
        for (DynamicObject member : members) {
            validators.add(new DimForUsedOpValidator(member, dimType, OP_DELETE));
            if (isOrg) {
                validators.add(new OrgFormDelOpValidator(member, dimType));
            }
        }
        return validators;
    }

    /**
     * 禁用校验：成员不能被模板引用
     * @param dimType 维度编码
     * @param members 待禁用的成员
     */
    public static List<AbstractDimFormOpValidator> getDisableValidators(String dimType, DynamicObject[] members) {
        List<AbstractDimFormOpValidator> validators = new ArrayList<>(members.length);
        for (DynamicObject member : members) {
            validators.add(new DimForUsedOpValidator(member, dimType, OP_DISABLE));
        }
        return validators;
    }

    /**
     * 启用校验：启用不受模板引用限制，无需校验
     * @param dimType 维度编码
     * @param members 待启用的成员
     */
    public static List<AbstractDimFormOpValidator> getEnableValidators(String dimType, DynamicObject[] members) {
        // Always empty, so DimFormOperateValidator.excute reports success for enable.
        return new ArrayList<>(0);
    }
}
