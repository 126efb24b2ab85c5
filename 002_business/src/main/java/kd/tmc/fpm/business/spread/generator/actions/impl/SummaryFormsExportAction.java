/*
 * Prepends a two-row summary header to an exported report. Row 0 holds localized labels and row 1
 * holds the matching values, taken from the analysis header and the fund plan system. execute
 * builds both rows first, looking up member, rate-table and enum names along the way. It adds
 * company and settlement-method columns only when the system has that dimension type. It then
 * shifts every existing cell of each calc model down three rows and appends the header cells to
 * each model's extra-value list. Both constructor arguments are dereferenced on every execute
 * call, so neither may be null by then.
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

public class SummaryFormsExportAction implements IReportDataProcessAction {

    /**
     * Supplies what row 1 shows: the selected subjects, currencies, plan version, rate table and
     * date, amount unit, companies and settlement methods.
     */
    private AnalysisHeader headerInfo;

    /**
     * Gives the name shown in the first value cell and the dimension list that seekDim checks.
     */
    private FundPlanSystem system;

    public SummaryFormsExportAction(AnalysisHeader headerInfo, FundPlanSystem system) {
        this.headerInfo = headerInfo;
        this.system = system;
    }

    /**
     * The fixed label row. The order here must match the order in which execute fills row 1,
     * because label i and value i share column i. The labels are resolved when the action is
     * created, in the current user's language.
     */
    private List<String> extraHeaders = new ArrayList<String>() {
        {
            add(ResManager.loadKDString("体系", "SummaryFormsExportAction_01", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("计划科目", "SummaryFormsExportAction_02", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("币别", "SummaryFormsExportAction_03", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("计划额度版本", "SummaryFormsExportAction_04", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("汇率表", "SummaryFormsExportAction_05", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("汇率日期", "SummaryFormsExportAction_06", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("金额单位", "SummaryFormsExportAction_07", "tmc-fpm-business", new Object[0]));
        }
    };

    @Override
    public void execute(ReportModel reportModel) {
        // A single TEXT type with no value is built once and passed to every header cell created
        // below.
        ReportValueType textType = getValType(ReportCellType.TEXT, null);
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(extraHeaders.size());
        // 默认表头创建
        for (int i = 0; i < extraHeaders.size(); i++) {
            // Each label goes in row 0 at its list index and is created disabled, while the value
            // cells built below are enabled.
            headerDescCalcVals.add(createCalcVal(extraHeaders.get(i), textType, 0, i, false));
        }
        // Values go in row 1, and col advances by one per value cell so each value sits under the
        // label with the same index: columns 0 to 6 for the seven fixed entries.
        int row = 1;
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(extraHeaders.size());
        // 体系
        ReportCalcVal systemCalcVal = createCalcVal(system.getName(), textType, row, col++, true);
        headerValCalcVals.add(systemCalcVal);
        // 计划科目
        List<Long> acctIds = headerInfo.getSubjects();
        // With no subject selected the cell shows "-". If ids are given but the load returns
        // nothing, joining an empty stream yields an empty string instead.
        String acctInfoStr = "-";
        if (EmptyUtil.isNoEmpty(acctIds)) {
            // Names come from fpm_member records matched by id and are joined with commas, so two
            // matched subjects named A and B give "A,B".
            DynamicObject[] accounts = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{new QFilter("id", "in", acctIds)});
            acctInfoStr = Arrays.stream(accounts)
                    .filter(Objects::nonNull)
                    .map(o -> o.getString("name"))
                    .collect(Collectors.joining(","));
        }
        ReportCalcVal acctInfoCalcVal = createCalcVal(acctInfoStr, textType, row, col++, true);
        headerValCalcVals.add(acctInfoCalcVal);
        // 币别
        List<Long> currencyIds = headerInfo.getCurrency();
        String currencyStr = "-";
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            // Currencies are resolved from fpm_member with the same "-" and empty-string rules as
            // subjects.
            DynamicObject[] currencys = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{new QFilter("id", "in", currencyIds)});
            currencyStr = Arrays.stream(currencys)
                    .filter(Objects::nonNull)
                    .map(o -> o.getString("name"))
                    .collect(Collectors.joining(","));
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, textType, row, col++, true);
        headerValCalcVals.add(currencyCalcVal);
        // 计划额度版本
        String plannversion = headerInfo.getPlannversion().replaceAll(",", "");
        ReportCalcVal planVerCalcVal = createCalcVal(PlanAmtVersionEnum.getNameByVal(plannversion), textType, row, col++, true);
        headerValCalcVals.add(planVerCalcVal);
        // 汇率表
        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        // A load is made only when an id is present, and a missing record also falls back to "-".
        if (EmptyUtil.isNoEmpty(exchangeRateTableId)) {
            DynamicObject exchangeRateTable = TmcDataServiceHelper.loadSingle("bd_exratetable", "id,name,number", new QFilter[]{new QFilter("id", "=", exchangeRateTableId)});
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable)
                    .map(o -> o.getString("name"))
                    .orElseGet(() -> {
                        return "-";
                    });
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateTableCalcVal);
        // 汇率日期
        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        // The date is formatted with the yyyy-MM-dd pattern, and no date gives "-".
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate)
                .map(o -> DateUtils.formatString(o, "yyyy-MM-dd"))
                .orElseGet(() -> {
                    return "-";
                });
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateDateCalcVal);
        // 金额单位
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(), textType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);
        // 公司单独判断
        boolean companyDimExist = seekDim(DimensionType.COMPANY);
        if (companyDimExist) {
            // 公司
            String companyDesc = ResManager.loadKDString("公司", "SummaryFormsExportAction_08", "tmc-fpm-business", new Object[0]);
            headerDescCalcVals.add(createCalcVal(companyDesc, textType, 0, headerDescCalcVals.size(), false));
            List<Long> companyIds = headerInfo.getCompany();
            String companyStr = "-";
            if (EmptyUtil.isNoEmpty(companyIds)) {
                // Company names are resolved and joined the same way as subjects, with "-" when no
                // id is selected.
                DynamicObject[] companys = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{new QFilter("id", "in", companyIds)});
                companyStr = Arrays.stream(companys)
                        .filter(Objects::nonNull)
                        .map(o -> o.getString("name"))
                        .collect(Collectors.joining(","));
            }
            ReportCalcVal companyCalcVal = createCalcVal(companyStr, textType, row, col++, true);
            headerValCalcVals.add(companyCalcVal);
        }
        // 结算方式
        boolean settlementDimExist = seekDim(DimensionType.SETTLEMENT_TYPE);
        if (settlementDimExist) {
            // 结算方式
            String settlementDesc = ResManager.loadKDString("结算方式", "SummaryFormsExportAction_09", "tmc-fpm-business", new Object[0]);
            headerDescCalcVals.add(createCalcVal(settlementDesc, textType, 0, headerDescCalcVals.size(), false));
            List<Long> settlementIds = headerInfo.getSettlementMethod();
            String settlementStr = "-";
            if (EmptyUtil.isNoEmpty(settlementIds)) {
                // Settlement-method names are resolved from fpm_member the same way.
                DynamicObject[] settlements = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{new QFilter("id", "in", settlementIds)});
                settlementStr = Arrays.stream(settlements)
                        .filter(Objects::nonNull)
                        .map(o -> o.getString("name"))
                        .collect(Collectors.joining(","));
            }
            ReportCalcVal settlementCalcVal = createCalcVal(settlementStr, textType, row, col++, true);
            headerValCalcVals.add(settlementCalcVal);
        }

        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // Every calc model receives the same header cell objects, not separate ones, so a later
        // change to one of these cells shows in every model.
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            // A null or empty list is replaced so the header cells can still be attached.
            // setExtValList below stores it back because it may be a new list.
            if (EmptyUtil.isEmpty(extValList)) {
                extValList = new ArrayList<>(10);
            }

            // 存储所有单元格值
            extValList.forEach(o -> o.setRow(o.getRow() + 3));
            extValList.addAll(headerDescCalcVals);
            extValList.addAll(headerValCalcVals);
            reportCalcModel.setExtValList(extValList);

            // Data, row-dimension and column-dimension cells get the same three-row shift, so the
            // report body keeps its position relative to the shifted extra cells.
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // 偏移 3 行
            dataValList.forEach(o -> o.setRow(o.getRow() + 3));

            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            // 偏移 3 行
            rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));

            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            // 偏移 3 行
            colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
        }
    }

    /**
     * Builds a 1x1 cell that is never a summary, remark or data cell. isEnable is false for labels
     * and true for values. A null value displays as "-", any other value as its toString.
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
        calcVal.setDisplayVal("" + Optional.ofNullable(value).map(Object::toString).orElseGet(() -> "-"));
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        return calcVal;
    }

    /**
     * Pairs a cell type with an optional value; execute passes null for the value.
     */
    private ReportValueType getValType(ReportCellType cellType, Object val) {
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }

    /**
     * Returns true when any non-null dimension in the system's list has the given type. The list
     * itself must be non-null.
     */
    private boolean seekDim(DimensionType dimType) {
        Optional<Dimension> dimOp = system.getDimList().stream()
                .filter(Objects::nonNull)
                .filter(dim -> dim.getDimType() == dimType)
                .findAny();
        return dimOp.isPresent();
    }

}
