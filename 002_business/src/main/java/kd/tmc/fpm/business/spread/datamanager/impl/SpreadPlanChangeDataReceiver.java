/*
 * Writes the values edited on a plan change spreadsheet back into the PlanChangeReport held by
 * this receiver. For each calculation model, its data and remark cells are matched to stored
 * change data first by column and row on the page. Failing that, they are matched by the cell's
 * dimension values, with the adjust-data-type and plan-amount dimensions removed. A matched record
 * gets its adjust amount and remark updated. An unmatched cell holding a non-zero adjust amount
 * becomes a new record that is appended to the report's data list. Detail templates also match by
 * row, reset dimensions from the template, and drop rows left empty.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.business.helper.ReportHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Cell positions in the incoming model are resolved against this report's template.
 * receiveReportData is the public entry point, and it edits the report's data list in place.
 */
public class SpreadPlanChangeDataReceiver implements ISpreadDataReceiver {

    private static final Log logger = LogFactory.getLog(SpreadPlanChangeDataReceiver.class);

    /**
     * The report that is read and changed; receiveReportData adds records to its data list and
     * removes records from it.
     */
    private PlanChangeReport planChangeReport;

    public SpreadPlanChangeDataReceiver(PlanChangeReport planChangeReport) {
        this.planChangeReport = planChangeReport;
    }

    @Override
    public void receiveReportData(FundPlanSystem system, ReportModel reportModel) {
        // Each calculation model is handled on its own, using the page dimension values it
        // carries.
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        ReportTemplate template = planChangeReport.getTemplate();

        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            // By Java precedence this keeps non-summary data cells plus every remark cell, whether
            // or not the remark cell is summary.
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList().stream()
                    .filter(item -> item.isDataCell() && !item.isSummary() || item.isRemarkCell())
                    .collect(Collectors.toList());

            List<ReportCalcVal> pageDimValList = reportCalcModel.getPageDimValList();
            // pageDimList and pageDimValueList are parallel: index i of one pairs with index i of
            // the other.
            List<Long> pageDimList = pageDimValList.stream()
                    .map(item -> item.getDimensionId()).collect(Collectors.toList());
            List<Object> pageDimValueList = pageDimValList.stream()
                    .map(item -> item.getValue()).collect(Collectors.toList());
            // 获取当前页签内的编制数据
            List<ReportData> currPageDimReportData = planChangeReport.getReportDataByDimInfo(pageDimList, pageDimValueList);
            // Only change records are indexed, keyed column then row; records at row 0 or column 0
            // are left out and can only be reached by the dimension lookup below.
            Map<Integer, Map<Integer, List<ReportData>>> currPageReportDataColMap = currPageDimReportData.stream()
                    .filter(ReportChangeData.class::isInstance)
                    .filter(item -> item.getCol() != 0 && item.getRow() != 0)
                    .collect(Collectors.groupingBy(ReportData::getCol, Collectors.groupingBy(ReportData::getRow)));


            // Keyed row then column, the reverse of the map above, so that one lookup yields every
            // cell of a row for the remark and adjusted-budget handling.
            Map<Integer, Map<Integer, List<ReportCalcVal>>> reportCalValRowColMap = dataValList.stream()
                    .collect(Collectors.groupingBy(ReportCalcVal::getRow, Collectors.groupingBy(ReportCalcVal::getCol)));

            for (ReportCalcVal reportCalcVal : dataValList) {
                int col = reportCalcVal.getCol();
                int row = reportCalcVal.getRow();

                // 获取可能匹配的数据
                Map<Integer, List<ReportData>> currColRowMap = currPageReportDataColMap.get(col);
                boolean isNull = false;
                boolean needCreate = false;
                ReportChangeData reportChangeData = null;
                ReportData reportData = null;
                // A column with no entry, or an empty row inside it, means no change record sits
                // at this position, so the cell's dimension values decide the match.
                if (Objects.isNull(currColRowMap)
                        || CollectionUtils.isEmpty(currColRowMap.get(row))) {
                    // 根据单元格位置信息，获取数据的维度和维度值(单元公式里的维度维度值）
                    Pair<List<Long>, List<Object>> dimAndDimVal = getDimAndDimValWithOutVirtual(ReportModel.getDimAndDimVal(col, row, template, system, reportCalcModel), system);
                    List<Long> left = dimAndDimVal.getLeft();
                    List<Object> right = dimAndDimVal.getRight();
                    // The lookup passes the current page's data list, so the candidates come from
                    // the page's report data and not from the whole report.
                    List<ReportData> reportDataList = planChangeReport.getReportDataByDimInfo(left, right, currPageDimReportData);
                    // 说明单元格只匹配维度值完全一致的数据
                    if(reportCalcVal.isRemarkCell()){
                        reportDataList = reportDataList.stream()
                            .filter(item -> item.getDimValList().size() == right.size() && item.getDimValList().containsAll(right))
                            .collect(Collectors.toList());
                    }
                    // In a detail table, identical dimension values can occur on several rows, so
                    // the row narrows the match. For a cell on row 5, a change record must be on
                    // row 5 and a source record on row 4.
                    if (template.getTemplateType() == TemplateType.DETAIL) {
                        logger.info("明细表数据，可能存在重复，按行查询,行：{}，列：{}", row, col);

                        // 如果是明细表的话维度和维度值完全一致可能也存在多对多的情况，需要加上行的过滤
                        List<ReportData> dataList = reportDataList.stream().filter(rd -> {
                            if (rd instanceof ReportChangeData) {
                                return rd.getRow() == row;
                            } else {
                                // 非变更表的明细表数据行号比当前行小一
                                return rd.getRow() == row - 1;
                            }
                        }).collect(Collectors.toList());
                        reportDataList = dataList;
                    }

                    // 如果匹配到数据不止一条，直接报错
                    if (CollectionUtils.isNotEmpty(reportDataList)) {
                        // Two candidates left after all filtering cannot be resolved to one
                        // record, so the whole receive aborts with a business exception.
                        if (reportDataList.size() > 1) {
                            logger.error("报表数据异常，存在重复维度数据：【{}】", ReportHelper.getLoggerInfo(reportDataList, system));
                            throw new KDBizException("报表数据异常，存在重复维度数据。");
                        }

                        // A non-change source record is still kept in reportData so that a new
                        // change record created below can copy its ids and amounts.
                        reportData = reportDataList.get(0);

                        if(ReportChangeData.class.isInstance(reportData)) {
                            reportChangeData = (ReportChangeData) reportData;

                            updateAmount(reportChangeData, reportCalcModel, reportCalcVal, system);
                            updateRemark(reportChangeData, reportCalValRowColMap.get(row));


                        }
                    }

                    if (Objects.isNull(reportChangeData)) {
                        // 如果找不到变更表的数据，使用原编制表数据
                        // 变更表编辑结果只有当调整金额有维度且调整金额不为0才执行
                        isNull = true;
                        // needCreate is given null as the existing record, so the decision rests
                        // on the column being an adjust-amount column with a non-zero value.
                        needCreate = needCreate(system, reportCalcModel, null, reportCalcVal);
                    }

                    if (Objects.isNull(reportChangeData) && needCreate) {
                        // The new record is filled from the cell and then from the row's other
                        // cells. It is appended to the report only after it is fully populated.
                        reportChangeData = getNewReportData(system, reportCalcModel, reportCalcVal);

                        populateProperty(reportCalValRowColMap.get(row), reportCalcModel, reportChangeData, reportCalcVal, reportData, system);

                        planChangeReport.getReportDataList().add(reportChangeData);
                    }

                } else {
                    // 按行列直接匹配到变更表数据
                    List<ReportData> reportDataList = currColRowMap.get(row);
                    if (CollectionUtils.isNotEmpty(reportDataList)) {
                        if (reportDataList.size() > 1) {
                            logger.error("报表数据异常，存在重复维度数据：【{}】", ReportHelper.getLoggerInfo(reportDataList, system));
                            throw new KDBizException("报表数据异常，存在重复维度数据。");
                        }

                        reportData = reportDataList.get(0);

                        if(ReportChangeData.class.isInstance(reportData)) {
                            reportChangeData = (ReportChangeData) reportData;

                            updateAmount(reportChangeData, reportCalcModel, reportCalcVal, system);
                            updateRemark(reportChangeData, reportCalValRowColMap.get(row));
                        }
                    }
                }

                // isNull stays false only when an existing change record was matched, so
                // reportChangeData is set here. Newly created records already got template
                // dimensions in getNewReportData.
                if (!isNull && template.getTemplateType() == TemplateType.DETAIL) {
                    // 处理明细表的新增行的添加逻辑，添加行不确定主维度和主维度成员，重新设置维度值
                    Pair<List<TemplateDim>, List<Object>> templateDimAndDimVal = getTemplateDimAndDimValWithoutVirtualDim(system, reportCalcModel, col, row, template);
                    reportChangeData.setDimList(templateDimAndDimVal.getLeft());
                    reportChangeData.setDimValList(templateDimAndDimVal.getRight());
                }

                // Covers both matched and newly created detail records, so a record created this
                // pass can be removed again at once.
                if (Objects.nonNull(reportChangeData)
                        && template.getTemplateType() == TemplateType.DETAIL) {
                    // 如果明细表非展开的非页面维度均未填写且调整金额为0，则将其删除
                    boolean removeFlag = true;
                    List<TemplateDim> dimList = reportChangeData.getDimList();
                    List<TemplateDim> noPageDimList = dimList.stream().filter(item -> item.getLocation() != DimLocation.PAGE).collect(Collectors.toList());
                    for (TemplateDim templateDim : noPageDimList) {
                        Object dimVal = reportChangeData.getDimValByDimType(templateDim.getDimType(), templateDim.getDetailDimType());

                        // A non-page dimension counts as filled only when it is not expanded and
                        // its value is a non-zero Long, a non-empty String or any Date. Null and
                        // other types count as empty.
                        if (dimVal instanceof Long && !dimVal.equals(0L) && !templateDim.isExpand()) {
                            removeFlag = false;
                            break;
                        }
                        if (dimVal instanceof String && StringUtils.isNotEmpty(dimVal.toString()) && !templateDim.isExpand()) {
                            removeFlag = false;
                            break;
                        }
                        if (dimVal instanceof Date && !templateDim.isExpand()) {
                            removeFlag = false;
                            break;
                        }
                    }

                    // compareTo ignores scale, so 0.00 is also treated as zero and the empty row
                    // is dropped.
                    if (removeFlag && (Objects.isNull(reportChangeData.getCurrentAdjustAmt()) || reportChangeData.getCurrentAdjustAmt().compareTo(new BigDecimal(0)) == 0)) {
                        planChangeReport.getReportDataList().remove(reportChangeData);
                    }
                }
            }
        }
    }

    /**
     * Receives one row's cells keyed by column and sets the remark from each column's first remark
     * cell. If several columns hold a remark cell, the last one iterated wins. A null value
     * becomes an empty string.
     */
    private void updateRemark(ReportChangeData reportChangeData, Map<Integer, List<ReportCalcVal>> reportCalValColMap) {
        for (Map.Entry<Integer, List<ReportCalcVal>> entry : reportCalValColMap.entrySet()) {
            List<ReportCalcVal> reportCalcValList = entry.getValue();
            if(CollectionUtils.isEmpty(reportCalcValList)){
                continue;
            }
            Optional<ReportCalcVal> first = reportCalcValList.stream().filter(ReportCalcVal::isRemarkCell).findFirst();
            if(!first.isPresent()){
                continue;
            }
            ReportCalcVal reportCalcVal = first.get();
            Object value = reportCalcVal.getValue();
            reportChangeData.setRemark(Objects.isNull(value) ? "" : value.toString());
        }
    }

    /**
     * Only touches the record when the cell's column belongs to the adjust-amount member. It then
     * swaps the old adjust amount out of the adjusted budget and adds the new one.
     */
    private void updateAmount(ReportChangeData reportChangeData, ReportCalcModel reportCalcModel, ReportCalcVal reportCalcVal, FundPlanSystem system) {
        // 仅调整金额列需要更新调整金额和调整后预算
        if (hasAdjustAmtDimension(system, reportCalcModel, reportCalcVal)) {
            BigDecimal oldCurrentAdjustAmt = reportChangeData.getCurrentAdjustAmt();
            BigDecimal adjustedPlanAmt = reportChangeData.getAdjustedPlanAmt();

            Object value = reportCalcVal.getValue();
            BigDecimal currentAdjustAmt = BigDecimal.ZERO;
            if (Objects.nonNull(value)) {
                currentAdjustAmt = (BigDecimal) value;
            }
            reportChangeData.setCurrentAdjustAmt(currentAdjustAmt);
            // For example, an adjusted budget of 1000 with an old adjust amount of 100 and a new
            // one of 250 becomes 1000 − 100 + 250 = 1150. A null cell value counts as 0.
            reportChangeData.setAdjustedPlanAmt(adjustedPlanAmt.subtract(oldCurrentAdjustAmt).add(currentAdjustAmt));
        }
    }

    /**
     * 移除调整数据类型和计划金额维度后的维度和维度值
     */
    private Pair<List<Long>, List<Object>> getDimAndDimValWithOutVirtual(Pair<List<Long>, List<Object>> dimAndDimVal, FundPlanSystem system) {
        List<Long> left = dimAndDimVal.getLeft();
        List<Object> right = dimAndDimVal.getRight();
        Dimension dimensionByDimType = system.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        Dimension planAmount = system.getDetailDimensionByDetailType(DetailDimType.PLAN_AMOUNT);

        int indexOf;
        // The lists of the passed pair are changed in place and returned. List.remove(int) removes
        // by position, and the loop repeats until neither dimension id is left, so repeated
        // occurrences are all removed from both parallel lists.
        while ((indexOf = left.indexOf(dimensionByDimType.getId())) != -1
            || (indexOf = left.indexOf(planAmount.getId())) != -1){
            left.remove(indexOf);
            right.remove(indexOf);
        }

        return Pair.of(left,right);
    }

    /**
     * Sets up a newly created change record from its source record, if any, and from the other
     * cells on the same row. reportCalValColMap holds that row's cells keyed by column.
     */
    private void populateProperty(Map<Integer, List<ReportCalcVal>> reportCalValColMap, ReportCalcModel reportCalcModel, ReportChangeData reportChangeData, ReportCalcVal currentReportCalcVal,
            ReportData reportData, FundPlanSystem system) {

        initReportChangeData(reportChangeData, reportData);

        Dimension adjustDimension = system.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);

        // get() throws NoSuchElementException if the adjust-data-type dimension has no member
        // whose number equals AFTERADJUSTAMT.
        DimMember member = adjustDimension.getAllDimMemberList().stream()
                .filter(dimMember -> Objects.equals(dimMember.getNumber(), PlanChangeReferIndex.AFTERADJUSTAMT.getValue())).findFirst().get();
        for (Map.Entry<Integer, List<ReportCalcVal>> entry : reportCalValColMap.entrySet()) {
            Integer col = entry.getKey();
            // Each column is resolved with the current cell's row, giving the full dimension set
            // of that row/column intersection, virtual dimensions included.
            Pair<List<Long>, List<Object>> dimAndDimVal = ReportModel.getDimAndDimVal(col, currentReportCalcVal.getRow(), planChangeReport.getTemplate(), system, reportCalcModel);
            List<Long> left = dimAndDimVal.getLeft();
            List<Object> right = dimAndDimVal.getRight();

            // The index is taken before getDimAndDimValWithOutVirtual strips the list, so
            // right.get(indexOf) still reads the adjust-data-type value.
            int indexOf = left.indexOf(adjustDimension.getId());

            List<ReportCalcVal> value = entry.getValue();

            Optional<ReportCalcVal> first = value.stream().filter(ReportCalcVal::isRemarkCell).findFirst();
            if (first.isPresent()) {
                ReportCalcVal reportCalcVal = first.get();
                reportChangeData.setRemark(Objects.isNull(reportCalcVal.getValue()) ? "" : reportCalcVal.getValue().toString());
            }

            if (indexOf != -1) {
                // 调整后预算
                // 如果维度数据中有调整后预算，确保同一个维度维度值只有调整后预算这一行
                if (Objects.equals(right.get(indexOf), member.getId())) {
                    Pair<List<Long>, List<Object>> withOutVirtual = getDimAndDimValWithOutVirtual(dimAndDimVal, system);
                    if (reportChangeData.getDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList()).containsAll((Collection) withOutVirtual.getLeft())
                            && reportChangeData.getDimValList().containsAll((Collection) withOutVirtual.getRight())) {
                        List<ReportCalcVal> entryValue = value;
                        // A column with exactly one cell is required; otherwise the adjusted
                        // budget stays unset. A non-BigDecimal value would fail the cast.
                        if(entryValue.size() == 1){
                            reportChangeData.setAdjustedPlanAmt((BigDecimal) entryValue.get(0).getValue());
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies source-record identity and amounts onto a new change record. The record's own report
     * id is always this change report's id.
     */
    private void initReportChangeData(ReportChangeData reportChangeData, ReportData reportData) {
        Long reportId = planChangeReport.getReportId();
        // The original report id and data id come from the source record. Without one, the
        // report id is this change report's own id and the data id is 0.
        Long originalReportId = reportId;
        Long originalReportDataId = 0L;
        // Without a source record, the record is marked effective and the actual, locked, plan and
        // original plan amounts all start at zero.
        boolean effectFlag = true;
        BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal lockAmt = BigDecimal.ZERO;
        BigDecimal planAmt = BigDecimal.ZERO;
        BigDecimal originalPlanAmt = BigDecimal.ZERO;

        if (Objects.nonNull(reportData)) {
            originalReportId = reportData.getReportId();
            originalReportDataId = reportData.getId();
            effectFlag = reportData.isEffectFlag();
            actAmt = reportData.getActAmt();
            lockAmt = reportData.getLockAmt();
            planAmt = reportData.getPlanAmt();
            originalPlanAmt = reportData.getOriginalPlanAmt();
        }

        reportChangeData.setReportId(reportId);
        reportChangeData.setOriginalReportId(originalReportId);
        reportChangeData.setOriginalReportDataId(originalReportDataId);
        reportChangeData.setEffectFlag(effectFlag);
        reportChangeData.setActAmt(actAmt);
        reportChangeData.setLockAmt(lockAmt);
        reportChangeData.setPlanAmt(planAmt);
        reportChangeData.setOriginalPlanAmt(originalPlanAmt);
    }

    /**
     * Builds a change record for an unmatched cell. The version starts at 1, it links to this
     * change report and takes the cell's position, the page's period, and the template's
     * main-table flag and amount unit.
     */
    private ReportChangeData getNewReportData(FundPlanSystem system, ReportCalcModel reportCalcModel, ReportCalcVal reportCalcVal) {
        ReportChangeData reportChangeData = new ReportChangeData();

        int col = reportCalcVal.getCol();
        int row = reportCalcVal.getRow();
        ReportTemplate template = planChangeReport.getTemplate();
        reportChangeData.setVersion(1);
        reportChangeData.setLinkedReportId(planChangeReport.getReportId());
        reportChangeData.setRow(row);
        reportChangeData.setCol(col);

        // Unlike the Long-id variant, this removes only the adjust-data-type dimension, so the
        // plan-amount dimension stays on the record.
        Pair<List<TemplateDim>, List<Object>> withoutVirtualDim = getTemplateDimAndDimValWithoutVirtualDim(system, reportCalcModel, col, row, template);
        reportChangeData.setDimList(withoutVirtualDim.getLeft());
        reportChangeData.setDimValList(withoutVirtualDim.getRight());
        reportChangeData.setReportPeriodId(planChangeReport.getReportPeriodId());
        reportChangeData.setMainTable(template.isMainTable());
        reportChangeData.setAmountUnit(template.getAmountUnit());
        // The current adjust amount is the raw cell value. needCreate already checked that it is a
        // non-zero BigDecimal.
        reportChangeData.setCurrentAdjustAmt((BigDecimal) reportCalcVal.getValue());

        return reportChangeData;
    }

    /**
     * 用来计算预算变更表的维度和维度值
     *
     * @return 移除虚拟维度的templateDim & dimVal 列表
     */
    private Pair<List<TemplateDim>, List<Object>> getTemplateDimAndDimValWithoutVirtualDim(FundPlanSystem system, ReportCalcModel reportCalcModel, int col, int row, ReportTemplate template) {
        Pair<List<TemplateDim>, List<Object>> templateDimAndDimVal = ReportModel.getTemplateDimAndDimVal(col, row, template, system, reportCalcModel);
        List<TemplateDim> left = templateDimAndDimVal.getLeft();
        List<Object> right = templateDimAndDimVal.getRight();

        // The loop walks a copy from the end. That way removing index i from the live lists never
        // shifts an index not yet visited, and both parallel lists stay aligned.
        List<TemplateDim> templateDimList = new ArrayList<>(left);
        for (int i = templateDimList.size() - 1; i >= 0; i--) {
            TemplateDim templateDim = templateDimList.get(i);
            // 变更数据不需要记录调整数据类型

            if (Objects.isNull(templateDim) || templateDim.getDimType() == DimensionType.ADJUSTDATATYPE) {
                left.remove(i);
                right.remove(i);
            }
        }
        return Pair.of(left, right);
    }

    /**
     * Returns true only when no record exists yet, the cell lies in an adjust-amount column, and
     * its value is a BigDecimal other than zero. A null value or any other type gives false.
     */
    private boolean needCreate(FundPlanSystem system, ReportCalcModel reportCalcModel, ReportData reportChangeData, ReportCalcVal reportCalcVal) {
        // 已存在数据时不需要创建
        if (Objects.nonNull(reportChangeData)) {
            return false;
        }

        if (!hasAdjustAmtDimension(system, reportCalcModel, reportCalcVal)) {
            return false;
        }

        Object value = reportCalcVal.getValue();
        // For example, a value of 0.00 gives false and 150 gives true. compareTo ignores scale.
        if (Objects.nonNull(value) && BigDecimal.class.isInstance(value)) {
            // 编辑为0的不用生成
            return BigDecimal.ZERO.compareTo((BigDecimal) value) != 0;
        }

        return false;
    }

    /**
     * Looks at the column headers of the cell's column. It finds the one for the adjust-data-type
     * dimension, resolves its member id to a member, and reports whether that member's number
     * equals ADJUSTAMT.
     */
    private boolean hasAdjustAmtDimension(FundPlanSystem system, ReportCalcModel reportCalcModel, ReportCalcVal reportCalcVal) {
        int col = reportCalcVal.getCol();
        // Several header cells can share a column, one per column dimension, so these are filtered
        // by column and then searched by dimension id.
        List<ReportCalcVal> colDimension = reportCalcModel.getColDimValList().stream()
                .filter(colModel -> Objects.equals(colModel.getCol(), col))
                .collect(Collectors.toList());

        // 判断该列的调整数据类型维度成员是否为调整金额
        Dimension adjustDimension = system.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        Optional<ReportCalcVal> adjustDimensionOptional = colDimension.stream()
                .filter(cd -> Objects.equals(adjustDimension.getId(), cd.getDimensionId()))
                .findFirst();
        // 不存在调整数据类型维度
        if (!adjustDimensionOptional.isPresent()) {
            return false;
        }

        List<DimMember> dimMemberList = adjustDimension.getAllDimMemberList();
        ReportCalcVal adjustMemberCell = adjustDimensionOptional.get();
        // The header value is a member id. It is compared by equals with the member ids, so a
        // value of a different boxed type than the ids finds no member.
        Object memberId = adjustMemberCell.getValue();
        Optional<DimMember> first = dimMemberList.stream()
                .filter(dimMember1 -> Objects.equals(memberId, dimMember1.getId()))
                .findFirst();
        if (!first.isPresent()) {
            return false;
        }

        DimMember dimMember = first.get();
        // 不是调整金额
        if (!Objects.equals(dimMember.getNumber(), PlanChangeReferIndex.ADJUSTAMT.getValue())) {
            return false;
        }

        // Reaching here means the column's adjust-data-type member is the adjust-amount member.
        return true;
    }

}
