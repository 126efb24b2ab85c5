/*
 * Period member that carries a period type, a period type id and a date range, and searches its
 * subtree for members of a given type and id. The search starts at this member for YEAR and at its
 * direct children otherwise, then recurses through DimMember children.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * 财务模型中期间维度成员
 */
public class PeriodMember extends DimMember{

    /**
     * 期间类型ID
     */
    private Long periodTypeId;
    /**
     * 开始时间
     */
    private Date startDate;
    /**
     * 结束时间
     */
    private Date endDate;
    /**
     * 期间类型
     */

    private PeriodType periodType;

    // 在所有层次中查找期间类型及期间类型ID均匹配的成员；年度类型时从自身开始查找
    public List<PeriodMember> getChildMemberByPeriodTypeAndPeriodId(PeriodType periodType, Long periodTypeId){
        // Results are added in tree order as getChildMember walks the members.
        List<PeriodMember> targetList = new ArrayList<>(10);
        List<DimMember> children;
        // For YEAR this member is tested as well, so a year member can return itself. Other types
        // start below it and never return this member.
        if(periodType == PeriodType.YEAR){
            children= new ArrayList<>(1);
            children.add(this);
        }else {
            children = this.getChildren();
        }
        getChildMember(targetList, children, periodType,periodTypeId);
        return targetList;
    }

    private void getChildMember(List<PeriodMember> targetList, List<DimMember> memberList, PeriodType periodType, Long periodTypeId) {

        // Null or empty children end the recursion for that branch.
        if (memberList == null || memberList.size() == 0) {
            return;
        }
        for (DimMember member : memberList) {
            // Every visited member must be a PeriodMember, otherwise this cast throws
            // ClassCastException.
            PeriodMember periodMember = (PeriodMember) member;
            // 若此期间类型匹配，则将其加入列表，否则继续查找其子成员
            if (periodMember.getPeriodType() != periodType) {
                // The search only goes deeper when the type differs. Once a member's type matches,
                // its children are never searched, even if its id does not match. For example,
                // with levels A > B > C, searching C's type passes through each B and adds the Cs
                // whose id equals periodTypeId.
                getChildMember(targetList, member.getChildren(), periodType, periodTypeId);
            }else {
                // 根据该成员判断期间类型id一致
                if(periodMember.getPeriodTypeId().equals(periodTypeId)){
                    targetList.add(periodMember);
                }
            }
        }
    }



    // get/set方法
    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }
}
