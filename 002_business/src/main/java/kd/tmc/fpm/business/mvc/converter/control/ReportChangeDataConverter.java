/*
 * Turns one query result row, wrapped in ReportRowData with its report templates and detail
 * dimensions, into a ReportChangeData record. Scalar values are read from columns named
 * entry.field, built by getEntryEntireFieldName. Dimension values are gathered in two passes over
 * constant column mappings. fillMainDimensionData runs first and creates the dimension and value
 * lists when they are absent, then fillDetailDimensionData appends to the same lists, so each
 * template dimension stays index-aligned with its value. Both passes look up the template by the
 * original report id, which must be set before either runs.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fpm.business.constant.ReportConstant;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportRowData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ReportChangeDataConverter implements IConverter<ReportChangeData, ReportRowData> {

    @Override
    public ReportChangeData convert(ReportRowData rowData) {
        Row row = rowData.getRow();

        ReportChangeData reportChangeData = new ReportChangeData();
        // id
        reportChangeData.setId(
                row.getLong(getEntryEntireFieldName("main_entryentity", "id")));
        // 原始要填报模板id
        reportChangeData.setOriginalReportId(row.getLong(getEntryEntireFieldName("main_entryentity",
                "main_originalreportid")));
        // 被影响要填报模板id
        reportChangeData.setReportId(row.getLong(getEntryEntireFieldName("main_entryentity",
                "main_originalreportid")));
        // 原始要填报合模板数据id
        reportChangeData.setOriginalReportDataId(row.getLong(getEntryEntireFieldName("main_entryentity",
                "main_originalreportdataid")));

        // 主维度字段
        fillMainDimensionData(reportChangeData, rowData);

        // 计划金额
        reportChangeData.setPlanAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity",
                "main_planamt")));
        // 原始计划金额
        reportChangeData.setOriginalPlanAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity",
                "main_originalplanamt")));
        // 锁定金额
        reportChangeData.setLockAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity",
                "main_lockamt")));
        // 实际占用金额
        reportChangeData.setActAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity",
                "main_realamt")));
        // 调剂金额
        reportChangeData.setCurrentAdjustAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity",
                "main_currentadjustamt")));
        // 调剂后被调剂方金额
        reportChangeData.setAdjustedPlanAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity",
                "main_adjustedplanamt")));
        // 行
        reportChangeData.setRow(row.getInteger(getEntryEntireFieldName("main_entryentity",
                "main_origindatarow")));
        // 列
        reportChangeData.setCol(row.getInteger(getEntryEntireFieldName("main_entryentity",
                "main_origindatacol")));
        // 生效标记
        reportChangeData.setEffectFlag(row.getBoolean(getEntryEntireFieldName("main_entryentity", "main_effectflag")));
        // 编报期间
        reportChangeData.setReportPeriodId(row.getLong(getEntryEntireFieldName("main_entryentity", "main_reportperiod")));
        // The main-table flag and the amount unit come from the main entry. The unit string is
        // resolved through AmountUnit.getByNumber.
        reportChangeData.setMainTable(row.getBoolean(getEntryEntireFieldName("main_entryentity", "main_maintable")));
        reportChangeData.setAmountUnit(AmountUnit.getByNumber(row.getString(getEntryEntireFieldName("main_entryentity", "main_amountunit"))));

        // 摘要
        reportChangeData.setRemark(row.getString(getEntryEntireFieldName("detail_entryentity", "detail_remark")));
        // 填充明细维度
        fillDetailDimensionData(reportChangeData, rowData);

        return reportChangeData;
    }

    /**
     * Joins entry and field with a dot. For example, main_entryentity and main_planamt give
     * main_entryentity.main_planamt, the column name used in the Row.
     */
    private String getEntryEntireFieldName(String entryName, String fieldName){
        return String.join(".", entryName, fieldName);
    }


    // 填充明细维度数据
    private void fillDetailDimensionData(ReportChangeData reportChangeData, ReportRowData rowData){
        List<TemplateDim> dimList = reportChangeData.getDimList();
        List<Object> dimValueList = reportChangeData.getDimValList();

        // A report with no detail dimensions gets an empty list here, so the dimension lookup
        // below finds no match.
        List<Dimension> detailDimList = rowData.getDetailDimMap().getOrDefault(reportChangeData.getOriginalReportId(), Collections.emptyList());

        Row row = rowData.getRow();
        // The template for the original report id must be present in the map; its
        // getAllTemplateDim is called on every iteration.
        ReportTemplate reportTemplate = rowData.getReportTemplateMap().get(reportChangeData.getOriginalReportId());

        for (Map.Entry<String, String> entry : ReportConstant.DETAIL_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP.entrySet()) {
            String detailNumber = entry.getKey();
            String fieldName = entry.getValue();
            Object value = row.get(fieldName);

            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            Optional<TemplateDim> dimOptional = allTemplateDim.stream()
                    .filter(Objects::nonNull)
                    .filter(o -> o.getDimType() == DimensionType.DETAILDIM && o.getDetailDimType().getNumber().equals(detailNumber)).findAny();
            if(!dimOptional.isPresent()){
                continue;
            }

            TemplateDim templateDim = dimOptional.get();
            // The matching Dimension must exist in detailDimList, because Optional.get throws
            // NoSuchElementException when no dimension has the template dimension's id.
            Dimension dimension = detailDimList.stream().filter(item -> Objects.equals(item.getId(), templateDim.getDimensionId())).findFirst().get();
            MemberType memberType = dimension.getMemberType();

            // For the eight extra detail dimensions whose member type is DATE, a non-empty value
            // is parsed from its string form as epoch milliseconds into a java.util.Date. Other
            // values pass through unchanged, including null.
            if((DetailDimType.EXTRA_1.getNumber().equals(detailNumber)
                    || DetailDimType.EXTRA_2.getNumber().equals(detailNumber)
                    || DetailDimType.EXTRA_3.getNumber().equals(detailNumber)
                    || DetailDimType.EXTRA_4.getNumber().equals(detailNumber)
                    || DetailDimType.EXTRA_5.getNumber().equals(detailNumber)
                    || DetailDimType.EXTRA_6.getNumber().equals(detailNumber)
                    || DetailDimType.EXTRA_7.getNumber().equals(detailNumber)
                    || DetailDimType.EXTRA_8.getNumber().equals(detailNumber))
                    && value != null && !StringUtils.isEmpty(value.toString()) && MemberType.DATE == memberType){
                value = new Date(Long.parseLong(value.toString()));
            }
            // The dimension and its value are appended together so the two lists stay
            // index-aligned.
            dimList.add(templateDim);
            dimValueList.add(value);

        }
    }

    // 填充主维度数据
    private void fillMainDimensionData(ReportChangeData reportChangeData, ReportRowData rowData){
        // When dimList is null, both lists go through getFilterNull. Any null list is replaced by
        // a new one, while an existing value list is kept as it is.
        if (Objects.isNull(reportChangeData.getDimList())) {
            reportChangeData.setDimList(getFilterNull(reportChangeData.getDimList()));
            reportChangeData.setDimValList(getFilterNull(reportChangeData.getDimValList()));
        }
        List<TemplateDim> dimList = reportChangeData.getDimList();
        List<Object> dimValueList = reportChangeData.getDimValList();

        Row row = rowData.getRow();
        Long originalReportId = reportChangeData.getOriginalReportId();
        ReportTemplate reportTemplate = rowData.getReportTemplateMap().get(originalReportId);

        for (Map.Entry<String, String> entry : ReportConstant.MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP.entrySet()) {
            String dimensionNumber = entry.getKey();
            String fieldName = entry.getValue();
            // A null value is still kept for non-fixed templates, as long as the template has the
            // dimension.
            Object value = row.get(fieldName);

            // 固定模板，所有影响的信息都会查询出来，但有指定的成员的，没有值，所以此时应该忽略
            if(Objects.isNull(value) && TemplateType.FIXED == reportTemplate.getTemplateType()){
                continue;
            }

            // The template dimension is matched when its dimension type number equals the mapping
            // key.
            Optional<TemplateDim> dimOptional = reportTemplate.getAllTemplateDim().stream()
                    .filter(Objects::nonNull)
                    .filter(o -> o.getDimType().getNumber().equals(dimensionNumber)).findAny();

            // A Long value of 0 counts as no member and is skipped, as are dimensions the template
            // lacks. Example: 0L is dropped, while 15L is added with its template dimension.
            if(dimOptional.isPresent() && !(value instanceof Long && Long.parseLong(value.toString()) == 0L)){
                dimList.add(dimOptional.get());
                dimValueList.add(value);
            }
        }
    }

    /**
     * Returns the list unchanged when present, otherwise a new mutable list so later add calls
     * succeed.
     */
    private <T> List<T> getFilterNull(List<T> list){
        return Objects.isNull(list) ? new ArrayList<>(2) : list;
    }
}
