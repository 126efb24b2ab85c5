/*
 * A serializable holder of the property names a tree control reads from each data row. The
 * defaults are common base-data field names, and each one can be replaced through its setter.
 * Paths such as parent.id reach into a referenced object. The level name has a setter here but no
 * getter.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;

/**
 * Description:  树OF 树控件属性设置，指定从数据行中读取节点各项信息的属性名
 * 设为空串表示该项不取值（如无上级、无长编码、无叶子标识）。
 */
public class TreeDataSelectedTreeProp implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across recompiles that leave
     * the fields unchanged.
     */
    private static final long serialVersionUID = 1L;

    // 节点主键属性
    private String idPropName = "id";
    // 编码属性
    private String numberPropName = "number";
    // 名称属性
    private String namePropName = "name";
    // 上级主键属性
    private String parentIdPropName = "parent.id";
    // 长编码属性，为空时用编码
    private String longNumberPropName = "longnumber";
    // 是否叶子属性，为空时按非叶子处理
    private String isLeafPropName = "isleaf";
    // 层级属性
    private String levelPropName = "level";

    public String getIdPropName() {
        return idPropName;
    }

    public void setIdPropName(String idPropName) {
        this.idPropName = idPropName;
    }

    public String getNumberPropName() {
        return numberPropName;
    }

    public void setNumberPropName(String numberPropName) {
        this.numberPropName = numberPropName;
    }

    public String getNamePropName() {
        return namePropName;
    }

    public void setNamePropName(String namePropName) {
        this.namePropName = namePropName;
    }

    public String getParentIdPropName() {
        return parentIdPropName;
    }

    /**
     * The default "parent.id" is a dotted path, so the value is read from the referenced parent
     * object rather than from a plain field.
     */
    public void setParentIdPropName(String parentIdPropName) {
        this.parentIdPropName = parentIdPropName;
    }

    public String getLongNumberPropName() {
        return longNumberPropName;
    }

    /**
     * The default "longnumber" is used only when the row has such a property; an empty string
     * makes the tree fall back to the code.
     */
    public void setLongNumberPropName(String longNumberPropName) {
        this.longNumberPropName = longNumberPropName;
    }

    public String getIsLeafPropName() {
        return isLeafPropName;
    }

    public void setIsLeafPropName(String isLeafPropName) {
        this.isLeafPropName = isLeafPropName;
    }

    public void setLevelPropName(String levelPropName) {
        this.levelPropName = levelPropName;
    }
}
