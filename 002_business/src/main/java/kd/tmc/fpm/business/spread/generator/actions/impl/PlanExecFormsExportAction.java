/*
 * Prepends a two-row summary of the query settings to an exported plan execution report. execute
 * builds label cells for row 0 and matching value cells for row 1 from headerInfo and system,
 * resolving stored ids to display names with database loads. It adds company and settlement-method
 * columns only when the plan system has those dimensions. It then walks every ReportCalcModel,
 * pushes its existing cells down three rows and appends the header cells to its extension list, so
 * the same header cell objects end up in each model. createCalcVal builds each cell and seekDim
 * answers the dimension checks.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.enums.PlanAmtVersionEnum;

/**
 * 计划执行情况表导出处理
 *
 */
public class PlanExecFormsExportAction implements IReportDataProcessAction {

    /**
     * Query settings that the value row is built from: currency, company and settlement ids, plan
     * version, exchange rate table and date, and amount unit.
     */
    private AnalysisHeader headerInfo;
    /**
     * Plan system giving the name in column 0 and the dimension list that seekDim searches for the
     * optional company and settlement columns.
     */
    private FundPlanSystem system;

    public PlanExecFormsExportAction(AnalysisHeader headerInfo, FundPlanSystem system) {
        this.headerInfo = headerInfo;
        this.system = system;
    }

    /**
     * Label texts for the fixed header row. Their order sets columns 0 to 5 and must match the
     * order in which execute appends the values. The texts are loaded each time an instance is
     * created.
     */
    private List<String> extraHeaders = new ArrayList<String>() {{
        add(ResManager.loadKDString("体系", "PlanExecFormsExportAction_01", "tmc-fpm-business", new Object[0]));
        add(ResManager.loadKDString("币别", "PlanExecFormsExportAction_02", "tmc-fpm-business", new Object[0]));
        add(ResManager.loadKDString("计划额度版本", "PlanExecFormsExportAction_03", "tmc-fpm-business", new Object[0]));
        add(ResManager.loadKDString("汇率表", "PlanExecFormsExportAction_04", "tmc-fpm-business", new Object[0]));
        add(ResManager.loadKDString("汇率日期", "PlanExecFormsExportAction_05", "tmc-fpm-business", new Object[0]));
        add(ResManager.loadKDString("金额单位", "PlanExecFormsExportAction_06", "tmc-fpm-business", new Object[0]));
    }};

    @Override
    public void execute(ReportModel reportModel) {
        // One TEXT value type, with no value of its own, is shared by every header cell.
        ReportValueType textType = getValType(ReportCellType.TEXT, null);

        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(extraHeaders.size());
        for (int i = 0; i < extraHeaders.size(); i++) {
            // Labels go on row 0 and are created disabled, while the value cells below are
            // enabled; label i sits in column i.
            headerDescCalcVals.add(createCalcVal(extraHeaders.get(i), textType, 0, i, false));
        }

        // Values go on row 1; col is advanced after each value so that value k lands under label
        // k, giving columns 0 to 5 for the fixed part.
        int row = 1;
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(extraHeaders.size());
        //体系
        ReportCalcVal systemCalcVal = createCalcVal(system.getName(), textType, row, col++, true);
        headerValCalcVals.add(systemCalcVal);

        //币别
        List<Long> currencyIds = headerInfo.getCurrency();
        String currencyStr = "-";
        // With no currency ids the cell shows "-" and no query runs; otherwise the names of the
        // loaded fpm_member rows are joined with commas, e.g. two currencies give "name1,name2".
        if(EmptyUtil.isNoEmpty(currencyIds)) {
            DynamicObject[] currencys = TmcDataServiceHelper.load("fpm_member", "id,name,number",
                    new QFilter[]{new QFilter("id", "in", currencyIds)});
            currencyStr = Arrays.stream(currencys).filter(Objects::nonNull)
                    .map(o -> o.getString("name"))
                    .collect(Collectors.joining(","));
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, textType, row, col++, true);
        headerValCalcVals.add(currencyCalcVal);

        //计划额度版本
        String plannversion = headerInfo.getPlannversion();
        // All commas are stripped before the enum lookup, so a stored value such as ",v," is
        // looked up as "v".
        plannversion = plannversion.replaceAll(",", "");
        // If the lookup yields null, createCalcVal shows "-" as the display text.
        ReportCalcVal planVerCalcVal = createCalcVal(PlanAmtVersionEnum.getNameByVal(plannversion), textType, row, col++, true);
        headerValCalcVals.add(planVerCalcVal);

        //汇率表
        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        // A missing id gives "-" without a query, and an id that loads no row also falls back to
        // "-".
        if(EmptyUtil.isNoEmpty(exchangeRateTableId)) {
            DynamicObject exchangeRateTable = TmcDataServiceHelper.loadSingle("bd_exratetable", "id,name,number",
                    new QFilter[]{new QFilter("id", "=", exchangeRateTableId)});
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable).map(o -> o.getString("name")).orElseGet(() -> "-");
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateTableCalcVal);

        //汇率日期
        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        // Formatted with the pattern yyyy-MM-dd, or "-" when no date is set.
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate).map(o -> DateUtils.formatString(o, "yyyy-MM-dd")).orElseGet(() -> "-");
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateDateCalcVal);

        //金额单位
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(), textType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);

        // The optional columns come after column 5 in this order, so company takes column 6 and
        // settlement method takes column 7, or 6 when there is no company dimension.
        boolean companyDimExist = seekDim(DimensionType.COMPANY);
        if(companyDimExist) {
            String companyDesc = ResManager.loadKDString("公司", "PlanExecFormsExportAction_07", "tmc-fpm-business", new Object[0]);
            // The label column is taken from the current size of the label list, which grows in
            // step with col, keeping each label above its value.
            headerDescCalcVals.add(createCalcVal(companyDesc, textType, 0, headerDescCalcVals.size(), false));

            //公司
            List<Long> companyIds = headerInfo.getCompany();
            String companyStr = "-";
            if(EmptyUtil.isNoEmpty(companyIds)) {
                DynamicObject[] companys = TmcDataServiceHelper.load("fpm_member", "id,name,number",
                        new QFilter[]{new QFilter("id", "in", companyIds)});
                companyStr = Arrays.stream(companys).filter(Objects::nonNull)
                        .map(o -> o.getString("name"))
                        .collect(Collectors.joining(","));
            }
            ReportCalcVal companyCalcVal = createCalcVal(companyStr, textType, row, col++, true);
            headerValCalcVals.add(companyCalcVal);
        }

        boolean settlementDimExist = seekDim(DimensionType.SETTLEMENT_TYPE);
        if(settlementDimExist) {
            String settlementDesc = ResManager.loadKDString("结算方式", "PlanExecFormsExportAction_08", "tmc-fpm-business", new Object[0]);
            headerDescCalcVals.add(createCalcVal(settlementDesc, textType, 0, headerDescCalcVals.size(), false));

            //结算方式
            List<Long> settlementIds = headerInfo.getSettlementMethod();
            String settlementStr = "-";
            if(EmptyUtil.isNoEmpty(settlementIds)) {
                DynamicObject[] settlements = TmcDataServiceHelper.load("fpm_member", "id,name,number",
                        new QFilter[]{new QFilter("id", "in", settlementIds)});
                settlementStr = Arrays.stream(settlements).filter(Objects::nonNull)
                        .map(o -> o.getString("name"))
                        .collect(Collectors.joining(","));
            }
            ReportCalcVal settlementCalcVal = createCalcVal(settlementStr, textType, row, col++, true);
            headerValCalcVals.add(settlementCalcVal);
        }

        //将表头前置
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // Each model's cell lists are shifted down three rows, which leaves rows 0 and 1 for the
        // header and row 2 empty, e.g. a cell on row 0 moves to row 3.
        for(ReportCalcModel reportCalcModel : reportCalcModelList) {
            //1：扩展单元格前置
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            // An empty or absent extension list is replaced by a new one so that the header cells
            // can still be added and set back on the model.
            if(EmptyUtil.isEmpty(extValList)) {
                extValList = new ArrayList<>(10);
            }
            // The shift runs before the header cells are added, so the header cells keep rows 0
            // and 1.
            extValList.forEach(o -> o.setRow(o.getRow() + 3));
            extValList.addAll(headerDescCalcVals);
            extValList.addAll(headerValCalcVals);
            reportCalcModel.setExtValList(extValList);

            //2：数据单元格下移
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            dataValList.forEach(o -> o.setRow(o.getRow() + 3));

            //3：行维度成员下移
            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));

            //4：列维度成员下移
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
        }
    }

    /**
     * Builds a one-by-one, non-summary, non-data, non-remark cell; the display text is
     * value.toString(), or "-" for a null value.
     */
    private ReportCalcVal createCalcVal(Object value, ReportValueType type, int row, int col, boolean isEnable) {
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setValue(value);
        calcVal.setEnable(isEnable);
        calcVal.setSummary(false);
        calcVal.setRemarkCell(false);
        calcVal.setDataCell(false);
        calcVal.setValueType(type);
        calcVal.setDisplayVal(Optional.ofNullable(value).map(Object::toString).orElseGet(() -> "-"));
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        return calcVal;
    }

    /**
     * 获取单元格类型
     */
    private ReportValueType getValType(ReportCellType cellType, Object val) {
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }

    /**
     * True if any non-null dimension of the plan system has the given type.
     */
    private boolean seekDim(DimensionType dimType) {
        Optional<Dimension> dimOp = this.system.getDimList().stream()
                .filter(Objects::nonNull)
                .filter(dim -> dim.getDimType() == dimType)
                .findAny();
        return dimOp.isPresent();
    }
}
