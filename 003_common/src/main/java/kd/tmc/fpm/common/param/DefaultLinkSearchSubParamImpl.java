package kd.tmc.fpm.common.param;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询关联下级的默认参数：未指定或无法识别参数类型时使用，
 * 标题取数据行的单据编号，没有单据编号时取编码，再没有时取主键。
 */
public class DefaultLinkSearchSubParamImpl implements LinkSearchSubParam {

    @Override
    public String getFormCaption(DynamicObject rowObj) {
        if (Objects.isNull(rowObj)) {
            return "";
        }
        // For example, a bill row with billno "FPM-001" gives "FPM-001", and a base-data row
        // without billno but with number "01" gives "01".
        if (hasProperty(rowObj, "billno")) {
            return rowObj.getString("billno");
        }
        if (hasProperty(rowObj, "number")) {
            return rowObj.getString("number");
        }
        return String.valueOf(rowObj.getPkValue());
    }

    @Override
    public boolean showFormList(int rowCount) {
        // A single row is opened directly; two or more rows are shown in the list first.
        return rowCount > 1;
    }

    /**
     * 数据行的实体类型是否含有该属性
     */
    protected static boolean hasProperty(DynamicObject rowObj, String propName) {
        return rowObj.getDynamicObjectType().getProperties().get(propName) != null;
    }
}
