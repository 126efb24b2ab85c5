package kd.tmc.fpm.common.enums;

/**
 * 树形双选框左树的级联勾选方式
 */
public enum TreeDataSelectedCascadeType {

    /**
     * 向上半级联：勾选节点时一并勾选其全部上级节点
     */
    HALFCASCADE_TOPARENT
}
