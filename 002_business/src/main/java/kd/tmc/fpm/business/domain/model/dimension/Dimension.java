/*
 * Describes one fund-plan dimension: its identity, type, flags and top-level members, each of
 * which may hold a subtree of children. The typed list view and the lookup by member id both read
 * the member list. getAllDimMemberList flattens the member trees so the id lookup reaches members
 * at any depth. isFixedDim decides from the dimension type alone.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 *
 *资金计划维度相关类
 */
public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 维度主键
     */
    private Long id;
    /**
     * 维度名称
     */
    private String name;
    /**
     * 维度编码
     */
    private String number;
    /**
     * 体系
     */
    private Long systemId;
    /**
     * 维度类型
     */
    private DimensionType dimType;
    /**
     * 明细维度类型
     */
    private DetailDimType detailDimType;
    /**
     * 维度的成员类型
     */
    private MemberType memberType;
    /**
     * 当前维度成员,有父子级关系，即：如果是级次状，需要根据父id取子成员
     */
    private List<DimMember> memberList;
    /**
     * 显示值
     */
    private List<String> memberValList;
    /**
     * 是否必填
     */
    private boolean mustInput;
    /**
     * 维度是否显示
     */
    private boolean visible;

    /**
     * Searches the flattened list, so members at any level are found, and returns the first one
     * with an equal id. If none match it returns null, because Class.cast passes null through. A
     * found member that is not a dimClz throws ClassCastException. A null dimId throws
     * NullPointerException once the list has an entry, and an empty member list returns null.
     */
    public <T extends DimMember> T getDimMemberByDimId(Class<T> dimClz, Long dimId) {
        return dimClz.cast(this.getAllDimMemberList().stream().filter(o -> dimId.equals(o.getId())).findFirst().orElse(null));
    }

    public <T extends DimMember> List<T> getMemberList(Class<T> dimClz) {
        // Casts only the top-level members and not their children. Any member of another type
        // throws ClassCastException while the list is collected, and a null memberList throws
        // NullPointerException.
        return memberList.stream().map(dimClz::cast).collect(Collectors.toList());
    }

    public List<DimMember> getAllDimMemberList() {
        // The result holds each top-level member followed by what getAllChildMember returns for
        // it. For example, roots A and B give A, A's descendants, B, then B's descendants.
        // Duplicates are kept.
        List<DimMember> allDimMemberList = new ArrayList<>();
        for(DimMember dimMember : memberList) {
            allDimMemberList.add(dimMember);
            allDimMemberList.addAll(dimMember.getAllChildMember());
        }

        return allDimMemberList;
    }

    /**
     * 该维度是否为固定维度
     */
    public boolean isFixedDim() {
        // Org, currency, period and subjects count as fixed; any other type, including a null
        // dimType, does not.
        return DimensionType.ORG == dimType
                || DimensionType.CURRENCY == dimType
                || DimensionType.PERIOD == dimType
                || DimensionType.SUBJECTS == dimType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public List<DimMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<DimMember> memberList) {
        this.memberList = memberList;
    }

    public List<String> getMemberValList() {
        return memberValList;
    }

    public void setMemberValList(List<String> memberValList) {
        this.memberValList = memberValList;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        // A null dimType or detailDimType prints as empty text, and the member lists are left out
        // of the string.
        return "Dimension{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", systemId=" + systemId +
                ", dimType=" + (Objects.isNull(dimType) ? "" : dimType.getNumber()) +
                ", detailDimType=" + (Objects.isNull(detailDimType) ? "" : detailDimType.getNumber()) +
                ", mustInput=" + mustInput +
                ", visible=" + visible +
                '}';
    }
}
