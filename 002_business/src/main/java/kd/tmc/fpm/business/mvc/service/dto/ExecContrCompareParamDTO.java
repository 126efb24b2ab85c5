/*
 * Compares two plan execution records by executed amount and by report dimensions, and ranks how
 * closely they agree. A record is built either from explicit values or from a PlanExecuteRecord,
 * taking the dimensions and dimension values from its ReportData. compare returns 0 for a full
 * match, 1 when only the amount matches, 2 when only the dimensions match, and 3 for neither.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ExecContrCompareParamDTO {

    /**
     * 执行金额
     */
    private BigDecimal actAmount;

    /**
     * 报表维度信息
     */
    private List<TemplateDim> dimList;

    /**
     * 报表维度值
     */
    private List<Object> dimValList;
    
    /**
     * 执行日期
     */
    private Date executeDate;

    /**
     * The amount test uses compareTo, so 1.0 and 1.00 count as equal. A null actAmount on either
     * side throws.
     */
    public int compare(ExecContrCompareParamDTO compareParamDTO){
        //两个详表父表金额相同
        boolean amtCheck = 0 == this.actAmount.compareTo(compareParamDTO.getActAmount());

        Set<Object> dimVals=new HashSet<>(dimValList);
        // addAll returns false only when nothing new was added, so this checks that the other's
        // values are a subset of this one's. Order and duplicates are ignored. For example, this
        // [a,b] against other [a] passes, but this [a] against other [a,b] fails.
        boolean dimValListCheck=!dimVals.addAll(compareParamDTO.getDimValList());

        // Null TemplateDim entries are skipped, and the same subset test is then applied to the
        // dimension ids.
        Set<Long> dimessionIds=dimList.stream().filter(Objects::nonNull).map(o->o.getDimensionId()).collect(Collectors.toSet());
        Set<Long> compareDimessionIds = compareParamDTO.getDimList().stream().filter(Objects::nonNull).map(o -> o.getDimensionId()).collect(Collectors.toSet());
        boolean dimListCheck=!dimessionIds.addAll(compareDimessionIds);

        //两个详表父表维度值相同
        boolean dimCheck = dimListCheck && dimValListCheck;

        if (amtCheck && dimCheck) {
            //完整匹配
            return 0;
        }

        if (amtCheck) {
            //金额相同
            return 1;
        }

        if (dimCheck) {
            //维度值相同
            return 2;
        }

        return 3;
    }

    public ExecContrCompareParamDTO() {
    }

    public ExecContrCompareParamDTO(BigDecimal actAmount, List<TemplateDim> dimList, List<Object> dimValList, Date executeDate) {
        this.actAmount = actAmount;
        this.dimList = dimList;
        this.dimValList = dimValList;
        this.executeDate = executeDate;
    }

    /**
     * Without ReportData both lists are empty, so the dimension test passes only against another
     * record whose lists are also empty.
     */
    public ExecContrCompareParamDTO(PlanExecuteRecord planExecuteRecord) {
        ReportData reportData = planExecuteRecord.getReportData();
        this.actAmount = planExecuteRecord.getActAmount();
        this.dimList = reportData == null ? new ArrayList<>(0) : reportData.getDimList();
        this.dimValList = reportData == null ? new ArrayList<>(0) : reportData.getDimValList();
        this.executeDate = planExecuteRecord.getExecuteDate();
    }

    public BigDecimal getActAmount() {
        return actAmount;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<TemplateDim> dimList) {
        this.dimList = dimList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public Date getExecuteDate() {
        return executeDate;
    }
}
