/*
 * Carries one budget report data row: the report and period it belongs to, a list of dimensions
 * with a parallel list of their member values, the planned, actual, locked and reference amounts,
 * and its grid position and editing flags. Dimension values are found by position, so the value
 * for the dimension at index i of dimList sits at index i of dimValList. Both getDimValByDimType
 * and the lookups in ReportDataSource rely on this. The copy constructor lets derived rows, such
 * as adjustment records, start from an existing row.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportDataType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ReportData implements Serializable {

    /**
     * 实体ID
     */
    private Long id;

    /**
     * 预算表id
     */
    private Long reportId;

    /**
     * 维度信息
     */
    private List<TemplateDim> dimList;

    /**
     * 维度值信息
     */
    private List<Object> dimValList;

    /**
     * 预算分配金额
     */
    private BigDecimal planAmt;

    /**
     * 编制预算金额
     */
    private BigDecimal originalPlanAmt;

    /**
     * 计划参考金额
     */
    private BigDecimal planReferenceAmt;

    /**
     * 实际执行金额
     */
    private BigDecimal actAmt;

    /**
     * 占用金额
     */
    private BigDecimal lockAmt;

    /**
     * 备注
     */
    private String remark;

    /**
     * 启用标记，表示当前报表数据是否生效
     */
    private boolean effectFlag;

    /**
     * 预算期间
     */
    private Long reportPeriodId;

    /**
     * 是否主表数据
     */
    private boolean mainTable;

    /**
     * 金额单位
     */
    private AmountUnit amountUnit;

    /**
     * 版本号
     */
    private Integer version;

    /**
     * 关联的结果数据id
     */
    private List<Long> sourceIdList;

    /**
     * 关联的主报表id
     */
    private Long linkedReportId;

    /**
     * 当前报表中此数据数据类型
     */
    private ReportDataType dataType;

    /**
     * 当前单元格是否可编辑
     */
    private boolean editable;

    /**
     * 在报表中的列
     */
    private int col;

    /**
     * 在报表中的行
     */
    private int row;

    /**
     * 根据当前数据copy一份对象(不复制id、计划参考金额与关联数据id)
     * @param reportData 原对象
     */
    public ReportData(ReportData reportData) {
        // Lists are assigned, not copied, so the new row and its source share dimList and
        // dimValList, and changing a list's elements through one is seen by the other. The
        // BigDecimal amounts are immutable and can be shared safely.
        this.reportId = reportData.reportId;
        this.dimList = reportData.dimList;
        this.dimValList = reportData.dimValList;
        this.planAmt = reportData.planAmt;
        this.actAmt = reportData.actAmt;
        this.lockAmt = reportData.lockAmt;
        this.originalPlanAmt = reportData.originalPlanAmt;
        this.remark = reportData.remark;
        this.effectFlag = reportData.effectFlag;
        this.reportPeriodId = reportData.reportPeriodId;
        this.mainTable = reportData.mainTable;
        this.amountUnit = reportData.amountUnit;
        this.version = reportData.version;
        this.linkedReportId = reportData.linkedReportId;
        this.dataType = reportData.dataType;
        this.editable = reportData.editable;
        // Grid position is copied, so a copy sits on the same cell as its source until it is
        // moved.
        this.col = reportData.col;
        this.row = reportData.row;
    }

    /**
     * Leaves every field null, zero or false. dimList and dimValList must be set before
     * getDimValByDimType or dimension filtering is used, because both dereference them.
     */
    public ReportData() {

    }

    public boolean isEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    /**
     * 根据维度类型获取对应的维度值, 不存在时返回 null
     * @param dimensionType 维度类型
     * @param detailDimType 维度类型特例 为 null 时不按此过滤
     */
    public Object getDimValByDimType(DimensionType dimensionType, DetailDimType detailDimType) {
        List<TemplateDim> dimList = getDimList();
        List<Object> dimValList = getDimValList();
        // Takes the first dimension whose type matches and, when detailDimType is given, whose
        // detail type matches too; a null detailDimType accepts any detail type. With two
        // dimensions of the same type, the first in list order wins unless the detail type
        // separates them.
        Optional<TemplateDim> has = dimList.stream()
                .filter(item -> item.getDimType() == dimensionType && (detailDimType == null || item.getDetailDimType() == detailDimType))
                .findFirst();
        if(!has.isPresent()){
            // No matching dimension yields null, which callers cannot tell apart from a matching
            // dimension whose value is null.
            return null;
        }
        TemplateDim templateDim = has.get();
        // indexOf looks the dimension up again by equality and returns the first equal entry,
        // whose position is then used in the parallel value list. dimValList must be at least as
        // long as dimList, or get throws.
        int index = dimList.indexOf(templateDim);
        return dimValList.get(index);
    }

    public BigDecimal getPlanReferenceAmt() {
        return planReferenceAmt;
    }

    public void setPlanReferenceAmt(BigDecimal planReferenceAmt) {
        this.planReferenceAmt = planReferenceAmt;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Long getLinkedReportId() {
        return linkedReportId;
    }

    public void setLinkedReportId(Long linkedReportId) {
        this.linkedReportId = linkedReportId;
    }

    public ReportDataType getDataType() {
        return dataType;
    }

    public void setDataType(ReportDataType dataType) {
        this.dataType = dataType;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public BigDecimal getOriginalPlanAmt() {
        return originalPlanAmt;
    }

    public void setOriginalPlanAmt(BigDecimal originalPlanAmt) {
        this.originalPlanAmt = originalPlanAmt;
    }

    /**
     * Not carried over by the copy constructor, so a copied row starts with null here until it is
     * set.
     */
    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }
}
