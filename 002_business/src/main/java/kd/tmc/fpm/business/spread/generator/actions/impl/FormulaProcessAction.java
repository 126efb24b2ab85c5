/*
 * Attaches cell formulas and display values to the calculated report grid. For each calculation
 * model, execute first resolves display names for base-data cells. It then builds summation
 * formulas for summary cells, weighted by per-currency exchange rates. On fixed templates in
 * editable states, it also builds formulas that derive an account cell from its child accounts or
 * from an account formula setting. Summary formulas come from the two getSumFormula overloads,
 * which chain reference * rate terms joined by plus, with rates sized by rebuildExchangeRate and
 * candidates filtered through isRowColSum; account formulas find sibling cells by swapping only
 * the subject dimension value in findAcctReportCalcVal. All results are written into the
 * ReportCalcVal objects in place, and nothing is returned.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.provider.ReportBaseDataProvider;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.spread.utils.ExcelUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.util.CellReference;

/**
 * One instance serves one report data source and plan system; execute keeps its per-call state in
 * locals, so it can run more than once on the same instance.
 */
public class FormulaProcessAction implements IReportDataProcessAction {
    private static final Log logger = LogFactory.getLog(FormulaProcessAction.class);
    private StopWatchWithSummary stopWatch = StopWatchWithSummary.createUnstarted();
    protected ReportDataSource report;
    protected FundPlanSystem system;
    /**
     * Main currency dimension of the system, looked up once; execute compares header dimension ids
     * against its id to pick out currency columns and rows.
     */
    private Dimension currencyDimension;

    public FormulaProcessAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        currencyDimension = system.getMainDimensionByDimType(DimensionType.CURRENCY);
    }

    @Override
    public void execute(ReportModel reportModel) {
        // The base-data provider is built once over all calculation models and reused for every
        // base-data cell; each model is then processed on its own.
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        ReportBaseDataProvider reportBaseDataProvider = new ReportBaseDataProvider(reportCalcModelList);
        // 是否含有币别列合计
        boolean currencySumCheck = report.getTemplate().getAllTemplateDim().stream().anyMatch(item -> item.getLocation() == DimLocation.COL && item.getDimType() == DimensionType.CURRENCY && item.isIncludeSum());
        for (int i = 0; i < reportCalcModelList.size(); i++) {
            ReportCalcModel reportCalcModel = reportCalcModelList.get(i);
            List<ReportCalcVal> orgDataValList = reportCalcModel.getDataValList();
            // 取出列纬度数据
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            // Currency values of non-summary column headers, in header order; their rates come
            // first in the rate list.
            List<Object> currencyColDimValList = colDimValList.stream().filter(item -> item.getDimensionId() != null && currencyDimension.getId().compareTo(item.getDimensionId()) == 0 && !item.isSummary())
                    .map(v -> v.getValue())
                    .collect(Collectors.toList());

            // 取出行纬度中的币别数据
            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            // Only single-cell (1x1), non-summary row headers count, so a currency header merged
            // over several rows contributes no rate; these rates follow the column ones.
            List<Object> currencyRowDimValList = rowDimValList.stream().filter(item -> item.getDimensionId() != null && currencyDimension.getId().compareTo(item.getDimensionId()) == 0 && item.getRowSpan() == item.getColSpan() && item.getRowSpan()==1 && !item.isSummary())
                    .map(v -> v.getValue())
                    .collect(Collectors.toList());

            // The rate list stays empty for sources other than Report, and rebuildExchangeRate
            // later pads every position with 1. A currency missing from the rate map also gets 1.
            // Example: column currencies X and Y with only X rated 0.5 give [0.5, 1].
            List<BigDecimal> tExchangeRateList = new ArrayList<>(0);
            if (report instanceof Report) {
                Map<Object, BigDecimal> exchangeRateMap = ((Report) report).getExchangeRateMap();
                for (Object tDimensionId: currencyColDimValList) {
                    tExchangeRateList.add(exchangeRateMap.get(tDimensionId) !=null? exchangeRateMap.get(tDimensionId) : BigDecimal.ONE);
                }
                for (Object tDimensionId: currencyRowDimValList) {
                    tExchangeRateList.add(exchangeRateMap.get(tDimensionId) !=null? exchangeRateMap.get(tDimensionId) : BigDecimal.ONE);
                }
            }
            // 判断是否存在科目，如果存在的话，设置科目与行索引的映射关系
            Map<Integer, ReportCalcVal> accountRowMap = new HashMap<>();
            // Maps each row index to its subject (account) header cell, so the account step below
            // can find a data cell's account; two subject headers on the same row make
            // Collectors.toMap throw IllegalStateException.
            if(report.getTemplate().getTemplateType() == TemplateType.FIXED){
                Dimension accountDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
                List<ReportCalcVal> accountRowList = rowDimValList.stream().filter(o -> o.getDimensionId() != null && o.getDimensionId().equals(accountDim.getId())).collect(Collectors.toList());
                accountRowMap = accountRowList.stream().collect(Collectors.toMap(ReportCalcVal::getRow, Function.identity()));
            }
            // Copied into an effectively final local so the lambdas below can capture it.
            Map<Integer, ReportCalcVal> finalAccountRowMap = accountRowMap;
            List<ReportCalcVal>  dataValList =orgDataValList;
            //计算合计列
            //收集指标列
            Map<Object, List<ReportCalcVal>> metricColMap = colDimValList.stream().filter(ReportCalcVal::isMetric).collect(Collectors.groupingBy(ReportCalcVal::getValue));
            //收集列的合计列及其列标，倒序排列
            List<Integer> colSummaryColS = colDimValList.stream().filter(ReportCalcVal::isSummary).map(ReportCalcVal::getCol).sorted(Comparator.comparing(Integer::intValue).reversed()).collect(Collectors.toList());
            // Each data cell passes through three steps in order: display value, then a summary
            // formula if it is a summary cell, then an account formula if it is a plain data cell.
            for (ReportCalcVal reportCalcVal : dataValList) {
                ReportValueType valueType = reportCalcVal.getValueType();
                ReportCellType reportCellType = valueType.getReportCellType();

                // The display value is the record's name, looked up by the type key held in
                // valueType and the stored id; when no record is found, the display value is left
                // unchanged.
                if (ReportCellType.BASE_DATA == reportCellType && valueType.getValue() != null
                        && reportCalcVal.getValue() != null) {
                    DynamicObject baseData = reportBaseDataProvider.getBaseData(valueType.getValue().toString(), reportCalcVal.getValue());
                    if (baseData != null) {
                        reportCalcVal.setDisplayVal(baseData.getString("name"));
                    }
                } else if(ReportCellType.MUTI_BASE_DATA == reportCellType) {
                    Map<String, Object> value = (Map<String, Object>) valueType.getValue();
                    Iterator<Map.Entry<String, Object>> iterator = value.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> next = iterator.next();
                        if (next.getValue().equals(reportCalcVal.getValue())) {
                            reportCalcVal.setDisplayVal(next.getKey());
                        }
                    }
                }
                //找到当前单元格对应的列纬度合计单元格是否存在
                Optional<ReportCalcVal> colSummaryOptional = colDimValList.stream().filter(item -> reportCalcVal.getCol() >= item.getCol() && reportCalcVal.getCol() <= item.getEndCol() && item.isSummary()).findFirst();
                //找到当前单元格对应的行纬度合计单元格是否存在
                Optional<ReportCalcVal> rowSummaryOptional = rowDimValList.stream().filter(item -> reportCalcVal.getRow() >= item.getRow() && reportCalcVal.getRow() <= item.getEndRow() && item.isSummary()).findFirst();

                if(reportCalcVal.isSummary()){
                    // A cell under both a row and a column summary is a grand-total corner; it
                    // takes the column branch, where other summary cells may be added.
                    boolean colAndRowSum = rowSummaryOptional.isPresent() && colSummaryOptional.isPresent();
                    //行合计
                    if(rowSummaryOptional.isPresent() && !colAndRowSum){
                        //当前单元格行维度
                        ReportCalcVal currRowDimCalVal = rowDimValList.stream().filter(item -> item.getColSpan() == 1 && item.getRow() == reportCalcVal.getRow()).findFirst().get();
                        //当前单元格所在的行的行合计单元格
                        ReportCalcVal rowSum = rowDimValList.stream().filter(item -> item.getRow() == reportCalcVal.getRow() && item.isSummary()).findFirst().get();
                        //当前行合计单元格
                        Optional<Integer> first = rowDimValList.stream().filter(item -> (item.getRow() + item.getRowSpan() - 1) == rowSum.getRow() && item.getCol() == rowSum.getCol() - 1 && item.getRowSpan() > 1).map(item -> item.getRowSpan()).findFirst();
                        //合计行列开始索引
                        Integer tColSpan = first.isPresent()?first.get():0;
                        // With no such group header the span is 0 and no formula is set.
                        if(tColSpan != 0){
                            // Rates apply only when this row's header is the currency dimension;
                            // otherwise every term is weighted by 1. Passing isColSum false makes
                            // getSumFormula read the bounds as rows and the last index as the
                            // column.
                            if(currencyDimension.getId().compareTo(currRowDimCalVal.getDimensionId()) == 0) {
                                reportCalcVal.setFormula(getSumFormula(reportCalcVal, Boolean.FALSE,
                                        reportCalcVal.getRow() - tColSpan + 1, reportCalcVal.getRow() - 1, reportCalcVal.getCol(), dataValList, tExchangeRateList, rowDimValList, colDimValList));

                            } else {
                                reportCalcVal.setFormula(getSumFormula(reportCalcVal, Boolean.FALSE,
                                        reportCalcVal.getRow() - tColSpan + 1, reportCalcVal.getRow() - 1, reportCalcVal.getCol(), dataValList, null, rowDimValList, colDimValList));
                            }

                        }
                    }else{
                        // Column-summary branch, also taken for corners; .get() expects a column
                        // summary header covering this cell.
                        ReportCalcVal colSummaryCalcVal = colSummaryOptional.get();
                        int col = reportCalcVal.getCol();
                        int row = reportCalcVal.getRow();
                        // Nearest summary column left of this summary header, or 0; the total runs
                        // over the columns strictly between it and the cell. Example: summaries at
                        // 4 and 9, cell in column 9, so lastSummaryCol is 4 and columns 5..8 are
                        // summed.
                        Optional<Integer> first = colSummaryColS.stream().filter(item -> item < colSummaryCalcVal.getCol()).findFirst();
                        //上一个合计列的列标
                        int lastSummaryCol = first.isPresent()?first.get().intValue():0;
                        List<Integer> currMetricColSTemp = null;
                        //收集指标列值
                        Optional<ReportCalcVal> metricOptional = colDimValList.stream().filter(item -> item.getCol() == col && item.isMetric()).findFirst();
                        // When the cell's column has a metric header, only columns carrying that
                        // same metric are added, so one total never mixes metrics.
                        if(metricOptional.isPresent()){
                            String metricTypeStr = (String)metricOptional.get().getValue();
                            currMetricColSTemp = metricColMap.get(metricTypeStr).stream().map(ReportCalcVal::getCol).collect(Collectors.toList());
                        }
                        List<Integer> currMetricColS = currMetricColSTemp;
                        // Candidates are data cells on the same row; summary cells are excluded
                        // except when this cell is a grand-total corner.
                        List<ReportCalcVal> needSummaryDataList = dataValList.stream().filter(item -> item.getRow() == row
                                && item.isDataCell()
                                && (!item.isSummary() || colAndRowSum)
                                && item.getCol() > lastSummaryCol
                                && item.getCol() < col
                                && (currMetricColS == null || currMetricColS.contains(item.getCol()))).collect(Collectors.toList());
                        // Rates pair with candidates by position: the i-th rate weights the i-th
                        // listed cell, and missing rates become 1.
                        reportCalcVal.setFormula(getSumFormula(reportCalcVal, needSummaryDataList, tExchangeRateList, rowDimValList, colDimValList));
                    }
                }

                // 二级科目参照公式
                if(report.getTemplate().getTemplateType() == TemplateType.FIXED
                        && (((report instanceof Report) && ((Report) report).getProcessStatus() == ReportProcessStatus.SAVE)
                            || ((report instanceof PlanChangeReport) && (((PlanChangeReport) report).getRecordBillStatus() == BillStatus.STAGE
                                    || ((PlanChangeReport) report).getRecordBillStatus() == BillStatus.COMMITTED)))
                        && reportCalcVal.isDataCell()
                        && !reportCalcVal.isRemarkCell()
                        && !reportCalcVal.isSummary()
                        && !reportCalcVal.isReferenceCell()) {

                    // The column's metric type, when present, narrows the lookup of child account
                    // cells; TemplateMetricType.valueOf throws if the header value is not an enum
                    // constant name.
                    TemplateMetricType templateMetricType = null;
                    Optional<ReportCalcVal> metricOptional = colDimValList.stream().filter(item -> item.getCol() == reportCalcVal.getCol() && item.isMetric()).findFirst();
                    if(metricOptional.isPresent()){
                        String metricTypeStr = (String)metricOptional.get().getValue();
                        templateMetricType = TemplateMetricType.valueOf(metricTypeStr);
                    }

                    // Walks upward from this row to the nearest row that has a subject header,
                    // because each header is keyed only by its own row. Example: account header on
                    // row 5 and cell on row 7 tries 7, then 6, then 5.
                    ReportCalcVal rowCalcVal = finalAccountRowMap.get(reportCalcVal.getRow());
                    int count = 1;
                    while (rowCalcVal == null && reportCalcVal.getRow()-count>=0) {
                        rowCalcVal = finalAccountRowMap.get(reportCalcVal.getRow()-count);
                        count++;
                    }
                    // Rows with no account header at or above them get no account formula.
                    if (rowCalcVal == null){
                        continue;
                    }
                    // The containsKey checks below match only when this value is a Long equal to a
                    // setting's account member id.
                    Object accountId = rowCalcVal.getValue();
                    // 1.简单算术的科目子科目公式
                    List<TemplateAccountSetting> summaryAcctSettings = report.getTemplate().getAccountSettings().stream()
                            .filter(Objects::nonNull).filter(item -> ReportInputType.SUMMARY == item.getInputType())
                            .collect(Collectors.toList());
                    Map<Long, TemplateAccountSetting> accountSettingMap = summaryAcctSettings.stream().collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity()));
                    if (accountSettingMap.containsKey(accountId)) {
                        List<ReportCalcVal> coords = seekCoordOfAcctChild(reportCalcVal.getRow(), reportCalcVal.getCol(),
                                accountSettingMap.get(accountId), reportCalcModel, reportModel, templateMetricType);
                        // A null or empty child list leaves the formula unchanged; getFormula
                        // needs at least one operand.
                        if (!EmptyUtil.isEmpty(coords)) {
                            reportCalcVal.setFormula(getFormula(reportCalcVal, coords));
                        }
                    }

                    // 2.含有计算项的科目子科目公式
                    Map<Long, TemplateAccountSetting> acctFormulaItemSettingMaps  = report.getTemplate().getAccountSettings()
                                    .stream().filter(Objects::nonNull).filter(item -> ReportInputType.FORMULA == item.getInputType())
                                    .collect(Collectors.toMap(o -> o.getAccountMemId(), o -> o));
                    Set<Long> acctIdOfFormulaItems = acctFormulaItemSettingMaps.keySet();
                    if (acctIdOfFormulaItems.contains(accountId)) {
                        String formula = generateAcctFormula((Long)accountId, acctFormulaItemSettingMaps);
                        if (EmptyUtil.isNotEmpty(formula)) {
                            String excelFunc = convertToExcelFunc(formula, reportCalcVal, reportCalcModel, reportModel, templateMetricType);
                            if (StringUtils.isNotEmpty(excelFunc))
                                reportCalcVal.setFormula(getFormula(excelFunc, reportCalcVal,dataValList));
                        }
                    }
                }
            }

        }

    }

    /**
     * Lists, in child order, the cell for each child account that shares every coordinate with the
     * given cell except the subject. It returns null when the cell is missing, is a summary or a
     * remark, or when the setting has no children. Note that the cell lookup takes the column
     * first.
     */
    private List<ReportCalcVal> seekCoordOfAcctChild(int row, int col, TemplateAccountSetting acctSetting,
                                                     ReportCalcModel reportCalcModel,
                                                     ReportModel reportModel, TemplateMetricType metricType) {
        ReportCalcVal reportCalcVal = reportCalcModel.getReportCalcVal(col, row);
        if (reportCalcVal == null || acctSetting == null || reportCalcVal.isSummary() || reportCalcVal.isRemarkCell()) {
            return null;
        }
        List<TemplateAccountSetting> childrens = acctSetting.getChildren();
        if (childrens == null || childrens.size() == 0) {
            return null;
        }
        List<ReportCalcVal> coords = new ArrayList<>(childrens.size());
        for (TemplateAccountSetting childAcctSetting : childrens) {
            Long childAcctMemId = childAcctSetting.getAccountMemId();
            ReportCalcVal childAcctReportData = this.findAcctReportCalcVal(reportCalcVal, childAcctMemId, reportCalcModel, reportModel, metricType);
            coords.add(childAcctReportData);
        }
        return coords;
    }

    /**
     * Takes the template dimensions and values at the cell and replaces the value of the first
     * subject dimension with subjectId, changing the returned value list through set. It then asks
     * reportModel for the cell at those coordinates and metric; with no subject dimension, the
     * cell's own coordinates are used unchanged.
     */
    private ReportCalcVal findAcctReportCalcVal(ReportCalcVal reportCalcVal, Long subjectId,
                                                ReportCalcModel reportCalcModel, ReportModel reportModel, TemplateMetricType metricType) {
        // 当前单元格的维度和维度值
        Pair<List<TemplateDim>, List<Object>> templateDimAndDimVal = ReportModel.getTemplateDimAndDimVal(reportCalcVal.getCol(), reportCalcVal.getRow(), report.getTemplate(), system, reportCalcModel);
        List<TemplateDim> dimList = templateDimAndDimVal.getLeft();
        List<Object> dimValList = templateDimAndDimVal.getRight();
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            if (dimType == DimensionType.SUBJECTS) {
                dimValList.set(i,subjectId);
                break;
            }
        }
        return reportModel.getReportCalcValByDimInfo(dimList, dimValList, reportCalcModel, metricType);
    }

    /**
     * Returns the stored formula text of the account's setting, or null when acctId is null or
     * there are no settings; execute only passes ids that are keys of the map.
     */
    private String generateAcctFormula(Long acctId, Map<Long, TemplateAccountSetting> accountSettingMap) {
        String formula = null;
        if (acctId == null || accountSettingMap.size() == 0) {
            return formula;
        }
        TemplateAccountSetting templateAccountSetting = accountSettingMap.get(acctId);
        formula = templateAccountSetting.getFormula();
        return formula;
    }

    /**
     * Replaces each bracketed account id in the formula text, such as [123], with the
     * ExcelUtils.xy2Pos position of that account's cell at the current cell's other coordinates.
     * Parentheses are removed only for splitting; the returned text keeps them and every operator.
     * It returns null for a null formula, a null cell, or a summary or remark cell.
     */
    private String convertToExcelFunc(String formula, ReportCalcVal reportCalcVal, ReportCalcModel reportCalcModel
            , ReportModel reportModel, TemplateMetricType metricType) {
        if (formula == null || reportCalcVal == null || reportCalcVal.isSummary() || reportCalcVal.isRemarkCell()) {
            return null;
        }

        // The character class [+|-] splits on plus, minus and the pipe character. Example:
        // "([1]+[2])-[3]" loses its parentheses and yields the tokens [1], [2] and [3].
        String[] formulaItemArr = formula.replaceAll("\\(", "").replaceAll("\\)", "").split("[\\+|\\-]");
        for (String formulaItem : formulaItemArr) {
            // Only whole tokens made of digits in brackets are replaced; numeric constants and
            // other text pass through, and String.replace rewrites every occurrence of the token.
            if (formulaItem.matches("^(\\[)[0-9]+(\\])$")) {
                Long subjectId = Long.valueOf(formulaItem.replace("[", "").replace("]",""));
                ReportCalcVal findReportData = this.findAcctReportCalcVal(reportCalcVal, subjectId, reportCalcModel, reportModel, metricType);
                String coord = ExcelUtils.xy2Pos(findReportData.getCol(), findReportData.getRow());
                formula = formula.replace(formulaItem, coord);
            }
        }
        return formula;
    }

    //1.行列可以同时合计，这种会有多个公式。
    //2.行合计：计算所有同级列中列值不为空的可合计的坐标算出汇总值
    //3.列合计：计算所有同级行中行值不为空的可合计的坐标算出汇总值
    private String getSumExcelFormula(boolean isColSum, int colFrom, int colTo, int row, List<BigDecimal> exchangeRateList) {
        //处理汇率列表长度
        int exchangeRateSize = (colTo - colFrom) + 1;
        exchangeRateList = rebuildExchangeRate(exchangeRateList, exchangeRateSize);
        String SumFormulaText;
        if (isColSum) {
            SumFormulaText = "=SUMPRODUCT(%s:%s,{%s})";
            SumFormulaText = String.format(SumFormulaText, new CellReference(row, colFrom).formatAsString(), new CellReference(row, colTo).formatAsString(), String.join(",", exchangeRateList.stream().map(v -> v.toString()).collect(Collectors.toList())));
        } else {
            SumFormulaText = "=SUMPRODUCT(%s:%s,TRANSPOSE({%s}))";
            SumFormulaText = String.format(SumFormulaText, new CellReference(colFrom, row).formatAsString(), new CellReference(colTo, row).formatAsString(), String.join(",", exchangeRateList.stream().map(v -> v.toString()).collect(Collectors.toList())));
        }
        return SumFormulaText;
    }

    //1.行列可以同时合计，这种会有多个公式。
    //2.行合计：计算所有同级列中列值不为空的可合计的坐标算出汇总值
    //3.列合计：计算所有同级行中行值不为空的可合计的坐标算出汇总值
    private Formula getSumFormula(ReportCalcVal leftCalcVal, boolean isColSum, int colFrom, int colTo, int row, List<ReportCalcVal> dataValList, List<BigDecimal> exchangeRateList, List<ReportCalcVal> rowDimValList, List<ReportCalcVal> colDimValList) {

        // 创建公式
        Formula formula = new Formula();
        // 设置左侧值
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);
        //是否行合计或列合计单元格
        Pair<Boolean, Boolean> rowColSum = isRowColSum(leftCalcVal, rowDimValList, colDimValList);
        //处理汇率列表长度
        int exchangeRateSize = (colTo - colFrom) + 1;
        // Rates are padded with 1 or trimmed to one per range position, and rate i-colFrom weights
        // position i, counting skipped positions. Example: rows 6..9 with the rates [0.5] give
        // [0.5, 1, 1, 1].
        exchangeRateList = rebuildExchangeRate(exchangeRateList, exchangeRateSize);
        // 构建运算符及运算值
        Deque<IFormulaOperator> operator = new LinkedList<>();
        for (int i = colFrom; i < colTo + 1; i++) {
            int currCol = i;
            Optional<ReportCalcVal> first;
            if (isColSum) {
                first = dataValList.stream().filter(item -> item.getRow() == row && item.getCol() == currCol).findFirst();
            } else {
                first = dataValList.stream().filter(item -> item.getCol() == row && item.getRow() == currCol).findFirst();
            }
            boolean present = first.isPresent();
            //如果单元格是合计单元格，则跳过
            if (present) {
                ReportCalcVal rCV = first.get();
                Pair<Boolean, Boolean> rowColSumCu = isRowColSum(rCV, rowDimValList, colDimValList);
                // Skip summary cells unless the target is a grand-total corner; a corner target
                // skips only other corner cells, so it can add subtotals but never another corner.
                if ((!rowColSum.getRight() || !rowColSum.getLeft()) && rCV.isSummary() || rowColSum.getRight() && rowColSum.getLeft() && rowColSumCu.getRight() && rowColSumCu.getLeft()) {
                    continue;
                }
            }
            String excelPost = "";
            if (isColSum) {
                excelPost = new CellReference(row, i).formatAsString();
            } else {
                excelPost = new CellReference(i, row).formatAsString();
            }
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);

            first.ifPresent(item -> {
                if (item.getValue() != null) {
                    rightVal.setValue(item.getValue().toString());
                }
            });
            operator.add(rightVal);
            //乘
            FormulaOperatorSymbol multiSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.MULTI);
            operator.add(multiSymbol);

            //汇率

            FormulaOperationVal rateVal = new FormulaOperationVal();
            rateVal.setName(exchangeRateList.get(i - colFrom).toPlainString());
            rateVal.setValue(exchangeRateList.get(i - colFrom).toPlainString());
            rateVal.setValType(FormulaOperationValType.CONSTANT);
            operator.add(rateVal);

            //加
            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }
        // Drops the trailing plus; when every position is skipped, the formula has no operators.
        if (CollectionUtils.isNotEmpty(operator)) {
            operator.removeLast();
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * Builds the same ref*rate chain as the range overload, but over an explicit candidate list,
     * where rate i weights list entry i whether or not that entry is skipped.
     */
    private Formula getSumFormula(ReportCalcVal leftCalcVal, List<ReportCalcVal> dataValList, List<BigDecimal> exchangeRateList, List<ReportCalcVal> rowDimValList, List<ReportCalcVal> colDimValList) {

        Formula formula = new Formula();
        // 设置左侧值
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);
        Pair<Boolean, Boolean> rowColSum = isRowColSum(leftCalcVal, rowDimValList, colDimValList);
        //处理汇率列表长度
        int exchangeRateSize = dataValList.size();
        exchangeRateList = rebuildExchangeRate(exchangeRateList, exchangeRateSize);
        // 构建运算符及运算值
        Deque<IFormulaOperator> operator = new LinkedList<>();
        for (int i = 0; i < dataValList.size(); i++) {
            ReportCalcVal reportCalcVal = dataValList.get(i);
            int currCol = reportCalcVal.getCol();
            int currRow = reportCalcVal.getRow();
            Pair<Boolean, Boolean> rowColSumCu = isRowColSum(reportCalcVal, rowDimValList, colDimValList);

            //合计单元格不参与计算，行列同时合计时除外
            if ((rowColSum.getRight() && rowColSum.getLeft() || !reportCalcVal.isSummary()) && (!rowColSum.getRight() || !rowColSum.getLeft() || !rowColSumCu.getRight() || !rowColSumCu.getLeft())) {
                String excelPost = new CellReference(currRow, currCol).formatAsString();
                FormulaOperationVal rightVal = new FormulaOperationVal();
                rightVal.setName(excelPost);
                if (reportCalcVal.getValue() != null) {
                    rightVal.setValue(reportCalcVal.getValue().toString());
                }
                operator.add(rightVal);
                //乘
                FormulaOperatorSymbol multiSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.MULTI);
                operator.add(multiSymbol);

                //汇率
                FormulaOperationVal rateVal = new FormulaOperationVal();

                rateVal.setName(exchangeRateList.get(i).toPlainString());
                rateVal.setValue(exchangeRateList.get(i).toPlainString());
                rateVal.setValType(FormulaOperationValType.CONSTANT);
                operator.add(rateVal);

                //加
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
                operator.add(addSymbol);
            }
        }
        if (CollectionUtils.isNotEmpty(operator)) {
            operator.removeLast();
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * Builds target = a + b + ... from the given cells with no rates; the unconditional removeLast
     * needs at least one cell, since LinkedList.removeLast throws on an empty deque.
     */
    private Formula getFormula(ReportCalcVal leftCalcVal, List<ReportCalcVal> dataValList) {
        Formula formula = new Formula();
        // 设置左侧值
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);
        // 构建运算符及运算值
        Deque<IFormulaOperator> operator = new LinkedList<>();
        for (ReportCalcVal reportCalcVal : dataValList) {
            String excelPost = new CellReference(reportCalcVal.getRow(), reportCalcVal.getCol()).formatAsString();
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            if (reportCalcVal.getValue() != null) {
                rightVal.setValue(reportCalcVal.getValue().toString());
            }
            operator.add(rightVal);
            //加
            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }
        operator.removeLast();
        formula.setOperator(operator);
        return formula;
    }

    /**
     * Produces SUM text that lists each cell's reference separated by commas; for example, cells
     * at (0,0) and (1,1) give SUM(A1,B2).
     */
    private String getExcelFormula(List<ReportCalcVal> dataValList) {
        List<String> excelPostList = new ArrayList<>(dataValList.size());
        for (ReportCalcVal reportCalcVal : dataValList) {
            String excelPost = new CellReference(reportCalcVal.getRow(), reportCalcVal.getCol()).formatAsString();
            excelPostList.add(excelPost);
        }
        return String.format("SUM(%s)", String.join(",", excelPostList));
    }

    /**
     * Parses flat formula text into the operator deque. It removes every "SUM(" and ")", splits on
     * plus and minus, and keeps the operators in order. Numeric terms become constants; other
     * terms are read as positions (row from pos2X, column from pos2Y) and take the value of the
     * matching data cell if one exists.
     */
    private Formula getFormula(String excelFormula, ReportCalcVal leftCalcVal, List<ReportCalcVal> dataValList) {
        Formula formula = new Formula();
        // 设置左侧值
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);
        // 构建运算符及运算值
        Deque<IFormulaOperator> operator = new LinkedList<>();
        excelFormula = excelFormula.replaceAll("SUM\\(", "");
        excelFormula = excelFormula.replaceAll("\\)", "");
        String regEx = "\\+|\\-";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(excelFormula);
        String[] excelPostArr = p.split(excelFormula);
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        if (excelPostArr.length > 0) {
            //收集运算符
            for (int count = 0; count < excelPostArr.length; count++) {
                if (m.find()) {
                    symbolArr.add(m.group());
                }
            }
        }
        for (int i = 0; i < excelPostArr.length; i++) {
            String excelPost = excelPostArr[i];
            boolean numeric = NumberUtils.isNumber(excelPost);

            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            if (!numeric) {
                int row = ExcelUtils.pos2X(excelPost);
                int col = ExcelUtils.pos2Y(excelPost);
                dataValList.stream().filter(item -> item.getRow() == row && item.getCol() == col).findFirst().ifPresent(item -> {
                    if (item.getValue() != null) {
                        rightVal.setValue(item.getValue().toString());
                    }
                });
            } else {
                rightVal.setValue(excelPost);
                rightVal.setValType(FormulaOperationValType.CONSTANT);
            }
            operator.add(rightVal);
            // Operands and operators alternate, with term i followed by operator i. Example:
            // "A1+B2-3" becomes A1, plus, B2, minus, 3 as a constant.
            if (i < symbolArr.size()) {
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                operator.add(addSymbol);
            }
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * Returns exactly size rates: null becomes a new list, a short list is padded with 1 by
     * appending to it in place, and a long one is cut to a subList view of its first size entries.
     * Because padding appends to the list it was given, the caller's list keeps the added entries.
     */
    private List<BigDecimal> rebuildExchangeRate(List<BigDecimal> exchangeRateList, int size) {
        if (exchangeRateList == null) {
            exchangeRateList = new ArrayList<>(size);
        }
        if (exchangeRateList.size() < size) {
            for (int i = exchangeRateList.size(); i < size; i++) {
                exchangeRateList.add(new BigDecimal(1));
            }
        } else if (exchangeRateList.size() > size) {
            exchangeRateList = exchangeRateList.subList(0, size);
        }
        return exchangeRateList;
    }

    /**
     * Left is true when any row header on exactly this row is a summary, right when any column
     * header on exactly this column is; unlike the span checks in execute, only a header's own row
     * or column counts here.
     */
    private Pair<Boolean, Boolean> isRowColSum(ReportCalcVal reportCalcVal, List<ReportCalcVal> rowDimList, List<ReportCalcVal> colDimList) {

        boolean colSummary = colDimList.stream().anyMatch(item -> item.getCol() == reportCalcVal.getCol() && item.isSummary());
        boolean rowSummary = rowDimList.stream().anyMatch(item -> item.getRow() == reportCalcVal.getRow() && item.isSummary());
        return Pair.of(rowSummary, colSummary);
    }

}
