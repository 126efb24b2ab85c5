/*
 * Base of the per-member checks run by DimFormOperateValidator. A subclass receives one member and
 * its dimension code, does its work in validate and reports through the returned pair.
 * getValidateDataId lets the runner record which member failed.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 维度成员界面操作（删除、启用、禁用）的校验器基类：一个校验器只校验一个维度成员
 */
public abstract class AbstractDimFormOpValidator {

    /**
     * 待校验的维度成员
     */
    protected DynamicObject validateData;

    /**
     * 维度编码（DimsionEnums 的 number）
     */
    protected String dimType;

    /**
     * 校验不通过的提示信息
     */
    protected List<String> errorInfos = new ArrayList<>(1);

    public AbstractDimFormOpValidator(DynamicObject validateData, String dimType) {
        this.validateData = validateData;
        this.dimType = dimType;
    }

    /**
     * 执行校验
     * @return 左值为是否通过，右值为不通过的提示信息
     */
    public abstract Pair<Boolean, List<String>> validate();

    /**
     * 待校验成员的主键
     */
    public Long getValidateDataId() {
        return validateData.getLong("id");
    }

    /**
     * 当前维度成员对应的元数据标识
     */
    protected String getMatedataName() {
        // Looks up dimType in DimsionEnums and returns that entry's metadata key.
        return DimsionEnums.getDimsionByNumber(this.dimType).getMetadata();
    }
}
