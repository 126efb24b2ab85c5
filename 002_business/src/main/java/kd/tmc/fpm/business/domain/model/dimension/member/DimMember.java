/*
 * Models one member of a dimension tree: its id, code, long code, name, type, enabled flag, level
 * and leaf flag, plus links to its parent and children. The tree is linked both by reference
 * (parent, children) and by id (parentId). Each setter assigns only its own field, so whoever
 * builds the tree must set the parent link, the child list and parentId together.
 * getAllChildMember walks the child links downward in pre-order, and getAllParentMember walks the
 * parent links upward.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.MemberType;

/**
 * 维度成员，各类维度成员（科目、组织、期间、币种等）的公共属性及父子层级关系
 */
public class DimMember implements Serializable {

    /**
     * Fixed serial version, so serialized members stay readable as long as this value is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 成员主键
     */
    private Long id;
    /**
     * 上级成员主键
     */
    private Long parentId;
    /**
     * 上级成员
     */
    private DimMember parent;
    /**
     * 下级成员
     */
    private List<DimMember> children = new ArrayList<>();
    /**
     * 成员名称
     */
    private String name;
    /**
     * 成员编码
     */
    private String number;
    /**
     * 长编码
     */
    private String longNumber;
    /**
     * 成员类型
     */
    private MemberType memberType;
    /**
     * 是否启用
     */
    private boolean enable;
    /**
     * 级次，一级成员为1
     */
    private int level;
    /**
     * 是否叶子节点
     */
    private boolean leaf;
    /**
     * 来源数据主键（如成员引用的基础资料id）
     */
    private Long sourceId;

    /**
     * 取所有下级成员（不含自身），按先序遍历：每个下级成员之后紧跟其全部下级
     */
    public List<DimMember> getAllChildMember() {
        // Filled in pre-order. For example, if A has children B and C, and B has child D, then A
        // yields [B, D, C].
        List<DimMember> allChildMember = new ArrayList<>();
        collectChildMember(this, allChildMember);
        return allChildMember;
    }

    /**
     * Recursion depth equals the depth of the subtree. A null child list ends that branch.
     */
    private static void collectChildMember(DimMember member, List<DimMember> allChildMember) {
        List<DimMember> childList = member.getChildren();
        // setChildren can store null, so null is treated as having no children.
        if (childList == null) {
            return;
        }
        for (DimMember child : childList) {
            allChildMember.add(child);
            collectChildMember(child, allChildMember);
        }
    }

    /**
     * 取所有上级成员（不含自身），由直接上级开始逐级向上直至根成员
     */
    public List<DimMember> getAllParentMember() {
        List<DimMember> allParentMember = new ArrayList<>();
        DimMember current = this.parent;
        // The contains check stops the walk if the chain comes back to a member already collected.
        // DimMember does not override equals, so this compares by identity, and each step scans
        // the list. For D under B under A, the result is [B, A].
        while (current != null && !allParentMember.contains(current)) {
            allParentMember.add(current);
            current = current.getParent();
        }
        return allParentMember;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public DimMember getParent() {
        return parent;
    }

    /**
     * This does not change parentId or add this member to the parent's children.
     */
    public void setParent(DimMember parent) {
        this.parent = parent;
    }

    public List<DimMember> getChildren() {
        return children;
    }

    /**
     * Replaces the list reference itself, and null is allowed.
     */
    public void setChildren(List<DimMember> children) {
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }
}
