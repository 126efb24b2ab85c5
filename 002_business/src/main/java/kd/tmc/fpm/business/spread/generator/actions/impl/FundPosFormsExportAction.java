/*
 * Adds a two-row header block to every calculation model of a fund position report before export.
 * execute builds the label cells for row 0 and the value cells for row 1. The values come from the
 * shared AnalysisHeader selections, and names are loaded from "fpm_member", "bd_accountbanks" and
 * "bd_exratetable". Company and settlement columns are added only when seekDim finds that
 * dimension in the FundPlanSystem. Every existing cell of each model is then moved down three
 * rows, and both header lists are appended to its ext list. createCalcVal and getValType build the
 * cell objects.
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

/**
 * The same header ReportCalcVal instances are appended to every model's ext list, so changing one
 * header cell after execute changes it in every model.
 */
public class FundPosFormsExportAction implements IReportDataProcessAction {

    /**
     * Supplies the selected orgs, currencies, accounts, exchange-rate settings, amount unit,
     * companies and settlement methods shown in the value row.
     */
    private AnalysisHeader headerInfo;
    /**
     * Supplies the system name for column 0 and the dimension list that seekDim checks, so it must
     * be non-null when execute runs.
     */
    private FundPlanSystem system;

    public FundPosFormsExportAction(AnalysisHeader headerInfo, FundPlanSystem system) {
        this.headerInfo = headerInfo;
        this.system = system;
    }

    //额外表头
    private List<String> extraHeaders = new ArrayList<String>() {{
        //体系
        add(ResManager.loadKDString("体系", "FundPosFormsExportAction_01", "tmc-fpm-business"));
        //编报主体
        add(ResManager.loadKDString("编报主体", "FundPosFormsExportAction_02", "tmc-fpm-business"));
        //币别
        add(ResManager.loadKDString("币别", "FundPosFormsExportAction_03", "tmc-fpm-business"));
        //头寸账户
        add(ResManager.loadKDString("头寸账户", "FundPosFormsExportAction_04", "tmc-fpm-business"));
        //汇率表
        add(ResManager.loadKDString("汇率表", "FundPosFormsExportAction_05", "tmc-fpm-business"));
        //汇率日期
        add(ResManager.loadKDString("汇率日期", "FundPosFormsExportAction_06", "tmc-fpm-business"));
        //金额单位
        add(ResManager.loadKDString("金额单位", "FundPosFormsExportAction_07", "tmc-fpm-business"));
    }};

    /**
     * Assumes each model's data, row-dimension and column-dimension lists are non-null, since only
     * the ext list is null-checked.
     */
    @Override
    public void execute(ReportModel reportModel) {
        //文本类型
        ReportValueType textType = getValType(ReportCellType.TEXT, null);
        //头描述单元格集合
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(extraHeaders.size());
        //头描述行
        int row = 0;
        // Row 0 holds the seven fixed labels in columns 0 to 6, created disabled, while the value
        // cells in row 1 are created enabled.
        for (int i = 0; i < extraHeaders.size(); i++) {
            headerDescCalcVals.add(createCalcVal(extraHeaders.get(i), textType, row, i, false));
        }
        //头值行
        row = 1;
        // col is post-incremented after each value cell so it lines up with its label: system at
        // 0, reporting org at 1, up to amount unit at 6.
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(extraHeaders.size());
        //体系
        ReportCalcVal systemCalcVal = createCalcVal(system.getName(), textType, row, col++, true);
        headerValCalcVals.add(systemCalcVal);
        //编报主体
        List<Long> orgIds = headerInfo.getOrg();
        // "-" is kept only when no ids are selected; if ids are given but no records load, joining
        // an empty stream yields an empty string instead.
        String mainBodyStr = "-";
        if (EmptyUtil.isNoEmpty(orgIds)){
            // Loaded names are comma-joined, so two matching members named A and B display as
            // "A,B".
            DynamicObject[] members = TmcDataServiceHelper.load("fpm_member", "id,name,number",
                    new QFilter[]{new QFilter("id", "in", orgIds)});
            mainBodyStr = Arrays.stream(members)
                    .filter(Objects::nonNull)
                    .map(o -> o.getString("name"))
                    .collect(Collectors.joining(","));
        }
        ReportCalcVal mainBodyCalcVal = createCalcVal(mainBodyStr, textType, row, col++, true);
        headerValCalcVals.add(mainBodyCalcVal);
        //币别
        List<Long> currencyIds = headerInfo.getCurrency();
        String currencyStr = "-";
        if (EmptyUtil.isNoEmpty(currencyIds)){
            // Currency ids are resolved against the same "fpm_member" entity as orgs, not a
            // currency table.
            DynamicObject[] currencys = TmcDataServiceHelper.load("fpm_member", "id,name,number",
                    new QFilter[]{new QFilter("id", "in", currencyIds)});
            currencyStr =  Arrays.stream(currencys)
                    .filter(Objects::nonNull)
                    .map(o -> o.getString("name"))
                    .collect(Collectors.joining(","));
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, textType, row, col++, true);
        headerValCalcVals.add(currencyCalcVal);
        //头寸账户
        List<Long> fundPosAcctIds = headerInfo.getFundPositionAcctIds();
        String fundPosAcctStr = "-";
        if (EmptyUtil.isNoEmpty(fundPosAcctIds)){
            // Account names come from "bd_accountbanks"; null entries in the result are skipped
            // before joining.
            DynamicObject[] fundPosAccts = TmcDataServiceHelper.load("bd_accountbanks", "id,name,number",
                    new QFilter[]{new QFilter("id", "in", fundPosAcctIds)});
            fundPosAcctStr = Arrays.stream(fundPosAccts)
                    .filter(Objects::nonNull)
                    .map(o -> o.getString("name"))
                    .collect(Collectors.joining(","));
        }
        ReportCalcVal fundPosAcctCalcVal = createCalcVal(fundPosAcctStr, textType, row, col++, true);
        headerValCalcVals.add(fundPosAcctCalcVal);
        //汇率表
        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        // A single table is looked up, and a missing record falls back to "-" rather than an empty
        // string.
        if (EmptyUtil.isNoEmpty(exchangeRateTableId)){
            DynamicObject exchangeRateTable = TmcDataServiceHelper.loadSingle("bd_exratetable", "id,name,number",
                    new QFilter[]{new QFilter("id", "=", exchangeRateTableId)});
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable)
                    .map(o -> o.getString("name"))
                    .orElseGet(() -> "-");
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateTableCalcVal);
        //汇率日期
        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        // A null date shows "-"; otherwise it is formatted as year-month-day.
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate)
                .map(o -> DateUtils.formatString(o, "yyyy-MM-dd"))
                .orElseGet(() -> "-");
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateDateCalcVal);
        //金额单位
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        // getName is called directly, so a null amount unit throws here.
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(), textType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);
        //公司
        boolean companyDimExist = seekDim(DimensionType.COMPANY);
        if (companyDimExist){
            //公司
            String companyDesc = ResManager.loadKDString("公司", "FundPosFormsExportAction_08", "tmc-fpm-business");
            // The literal 0 places the label in the description row, matching the row used for the
            // fixed labels.
            headerDescCalcVals.add(createCalcVal(companyDesc, textType, 0, headerDescCalcVals.size(), false));
            List<Long> companyIds = headerInfo.getCompany();
            String companyStr = "-";
            if (EmptyUtil.isNoEmpty(companyIds)){
                DynamicObject[] companys = TmcDataServiceHelper.load("fpm_member", "id,name,number",
                                new QFilter[]{new QFilter("id", "in", companyIds)});
                companyStr =  Arrays.stream(companys).filter(Objects::nonNull)
                        .map(o -> o.getString("name"))
                        .collect(Collectors.joining(","));
            }
            ReportCalcVal companyCalcVal = createCalcVal(companyStr, textType, row, col++, true);
            headerValCalcVals.add(companyCalcVal);
        }
        //结算方式
        boolean settlementDimExist = seekDim(DimensionType.SETTLEMENT_TYPE);
        // Same pattern as the company column: the label is appended to row 0 and the value to row
        // 1 at the same index.
        if (settlementDimExist){
            //结算方式
            String settlementDesc = ResManager.loadKDString("结算方式", "FundPosFormsExportAction_09", "tmc-fpm-business");
            headerDescCalcVals.add(createCalcVal(settlementDesc, textType, 0, headerDescCalcVals.size(), false));
            List<Long> settlementIds = headerInfo.getSettlementMethod();
            String settlementStr = "-";
            if (EmptyUtil.isNoEmpty(settlementIds)){
                DynamicObject[] settlements = TmcDataServiceHelper.load("fpm_member", "id,name,number",
                        new QFilter[]{new QFilter("id", "in", settlementIds)});
                settlementStr =  Arrays.stream(settlements).filter(Objects::nonNull)
                        .map(o -> o.getString("name"))
                        .collect(Collectors.joining(","));
            }
            ReportCalcVal settlementCalcVal = createCalcVal(settlementStr, textType, row, col++, true);
            headerValCalcVals.add(settlementCalcVal);
        }

        // Each model gets the same header, so this assumes the report list is non-null.
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            // A null or empty ext list is replaced by a new list so the header cells can be
            // appended; setExtValList writes it back.
            if (EmptyUtil.isEmpty(extValList)){
                extValList = new ArrayList<>(10);
            }
            // Existing cells are shifted before the header cells are added, so the header keeps
            // rows 0 and 1. A cell at row 0 moves to row 3, leaving row 2 empty as a gap.
            extValList.forEach(o -> o.setRow(o.getRow() + 3));
            extValList.addAll(headerDescCalcVals);
            extValList.addAll(headerValCalcVals);
            reportCalcModel.setExtValList(extValList);
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // Data and dimension cells get the same offset of 3 so they stay aligned with the
            // shifted ext cells.
            dataValList.forEach(o -> o.setRow(o.getRow() + 3));
            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
        }
    }

    /**
     * 创建计算值
     */
    private ReportCalcVal createCalcVal(Object value, ReportValueType type, int row, int col, boolean isEnable){
        // Every header cell is a single 1x1 text cell that is not a summary, remark or data cell.
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setValue(value);
        calcVal.setEnable(isEnable);
        calcVal.setSummary(false);
        calcVal.setRemarkCell(false);
        calcVal.setDataCell(false);
        calcVal.setValueType(type);
        // A null value displays as "-"; otherwise the display text is value.toString().
        calcVal.setDisplayVal(Optional.ofNullable(value).map(Object::toString).orElseGet(() -> "-"));
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        return calcVal;
    }

    private ReportValueType getValType(ReportCellType cellType, Object val){
        // The value passed in is stored as-is; execute passes null for its text type.
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }
    /**
     * 查找维度
     */
    private boolean seekDim(DimensionType dimType){
        // Returns true if any non-null dimension has the requested type; a null dimension list
        // from the system would throw here.
        Optional<Dimension> dimOp = system.getDimList().stream()
                .filter(Objects::nonNull)
                .filter(dim -> dim.getDimType() == dimType)
                .findAny();
        return dimOp.isPresent();
    }

}
