package kd.tmc.fpm.common.enums;

/**
 * 树形双选框的选择方式
 */
public enum TreeDataSelectedType {

    /**
     * 默认：右树保留节点原有的上下级结构
     */
    DEFAULT,
    /**
     * 指定上级：移到右树的节点挂在右树选中的一个节点下
     */
    SETPARENT,
    /**
     * 无树结构：节点不带上下级关系，平铺展示
     */
    NOTREESTRU
}
