/*
 * Keeps the cell data of one report page in a repository keyed by report id and page id, and
 * applies spreadsheet edits to it. updateCellData is the main path: it loads the touched rows,
 * runs formula recalculation for data cells, and links a counterparty-type edit to the
 * counterparty-name column of the same row. Each queued change is then written into the cached
 * ReportCalcVal and recorded in lastUpdatedValList, display names are filled in for base-data
 * cells, and the recorded set goes back to the repository. currCalcModel follows the model most
 * recently saved or found by page dimensions.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportPlanRepository;
import kd.tmc.fpm.business.provider.ReportBaseDataByCalcValProvider;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.business.spread.formula.IFormulaManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;

import org.apache.commons.collections.CollectionUtils;

public class ReportDataManager implements IReportDataManager {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(ReportDataManager.class);

    private IReportPlanRepository repository;


    /**
     * Transient fields are skipped by Java serialization, so after a round trip this set is null
     * until initNeedUpdateData recreates it, and currCalcModel is null. Nothing in this class
     * empties the set, so it holds every cell written since it was created.
     */
    private transient Set<ReportCalcVal> lastUpdatedValList; // 已更新过的单元格计算值
    private transient ReportCalcModel currCalcModel;



    /**
     * Leaves repository null, so setRepository has to be called before any method that uses it.
     */
    public ReportDataManager() {
        this.lastUpdatedValList = new HashSet<>();
    }

    // 底层数据管理器必须跟随reportId变化而变化
    public ReportDataManager(Long reportId, String pageId, ReportModel reportModel, ReportTemplate template, FundPlanSystem system) {
        // The repository is scoped to this report and page, so a different report id needs a new
        // manager.
        this.repository = new ReportPlanRepository(reportId, pageId);

        List<ReportCalcModel> calcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel calcModel : calcModelList) {
            // Formula managers made here get a null repository, while saveReportCalcModel passes
            // the repository in.
            DAGFormulaManager formulaManager = new DAGFormulaManager(calcModel, null);

            this.repository.saveReportCalcModel(calcModel);
            this.repository.saveFormulaManger(formulaManager);
        }

        this.repository.saveReportTemplate(template);
        this.repository.saveSystem(system);
        // The last model in the list becomes current; an empty list makes get(-1) throw.
        this.currCalcModel = calcModelList.get(calcModelList.size() - 1);
    }

    @Override
    public void updateCellData(List<CellDataUpdateInfo> updateInfoList) {
        // Null or empty input returns without touching any state.
        if (updateInfoList==null||updateInfoList.size()==0){
            return;
        }

        StopWatchWithSummary.createUnstarted();

        // Each distinct row is loaded once: edits at (3,2), (3,5) and (7,2) load rows 3 and 7.
        Set<Integer> rowSet = updateInfoList.stream().map(item -> item.getRow()).collect(Collectors.toSet());
        Map<Integer, List<ReportCalcVal>> rowDataMap = new HashMap<>(rowSet.size());
        for (Integer row : rowSet) {
            List<ReportCalcVal> currRowData = this.repository.getCurrRowData(row);
            rowDataMap.put(row, currRowData);
        }

        IFormulaManager formulaManager = this.repository.getFormulaManager();
        ReportTemplate template = this.repository.getReportTemplate();

        List<CellDataUpdateInfo> finalUpdateInfoList = new ArrayList<>(updateInfoList.size());
        // 某个单元格的数据更新会影响规则单元格进行更新，以及往来类型变化时联动同一行的往来名称
        for (CellDataUpdateInfo cellDataUpdateInfo : updateInfoList) {
            int col = cellDataUpdateInfo.getCol();
            int row = cellDataUpdateInfo.getRow();
            Object newVal = cellDataUpdateInfo.getVal();
            List<ReportCalcVal> currRowDataList = rowDataMap.get(row);
            // Null when the row has no cell in this column.
            ReportCalcVal reportCalcVal = currRowDataList.stream().filter(item -> item.getCol() == col).findFirst().orElse(null);

            // Edits to cells that have no backing value are dropped and never queued.
            if(reportCalcVal == null){
                // 编辑的单元格在背后不存在
                continue;
            }

            // The edit is queued before its formula results, so the second pass writes the edited
            // cell first and any recalculated cells after it.
            CellDataUpdateInfo updateInfo = new CellDataUpdateInfo(row, col, newVal);
            finalUpdateInfoList.add(updateInfo);

            // The raw new value is set before updateData so the formula manager computes from it;
            // updateCalcValData later turns it into a BigDecimal.
            if (reportCalcVal.isDataCell()){
                reportCalcVal.setValue(newVal);
                List<ReportCalcVal> reportCalcValList = formulaManager.updateData(reportCalcVal, this.repository);// 公式处理
                if(CollectionUtils.isNotEmpty(reportCalcValList)){
                    for (ReportCalcVal calcVal : reportCalcValList) {
                        finalUpdateInfoList.add(new CellDataUpdateInfo(calcVal.getRow(), calcVal.getCol(), calcVal.getValue()));
                    }

                    // Rows reached only through formulas are loaded here; without this,
                    // rowDataMap.get in the second pass would return null for them.
                    Set<Integer> formulaRowSet = reportCalcValList.stream().map(item -> item.getRow()).collect(Collectors.toSet());
                    for (Integer cRow : formulaRowSet) {
                        if (!rowDataMap.containsKey(cRow)){
                            List<ReportCalcVal> currRowData = this.repository.getCurrRowData(cRow);
                            rowDataMap.put(cRow, currRowData);
                        }
                    }
                }
            }

            ReportValueType valueType = reportCalcVal.getValueType();
            // For a multi-base-data edit, the column header cell and its template dimension are
            // looked up. Each .get() throws NoSuchElementException if the column, dimension or
            // counterparty-name column is absent.
            if(ReportCellType.MUTI_BASE_DATA == valueType.getReportCellType()){
                // 往来类型编辑时，联动更新同一行往来名称列的取值范围
                List<ReportCalcVal> colDimValList = this.repository.getCurrColDimData();
                ReportCalcVal currColCalVal = colDimValList.stream().filter(item -> item.getCol() == col).findFirst().get();
                Long dimensionId = currColCalVal.getDimensionId();
                List<TemplateDim> colDimList = template.getColDimList();
                TemplateDim templateDim = colDimList.stream().filter(item -> item.getDimensionId().equals(dimensionId)).findFirst().get();

                DetailDimType detailDimType = templateDim.getDetailDimType();
                // A counterparty-type change stores the new type on the name cell's value type and
                // queues a null update, which clears that name cell in the second pass.
                if(DetailDimType.CONNTERPARTY_TYPE == detailDimType){
                    TemplateDim targetDim = colDimList.stream().filter(item -> DetailDimType.COUNTERPARTY_NAME == item.getDetailDimType()).findFirst().get();
                    ReportCalcVal targetReportCalVal = colDimValList.stream().filter(item -> item.getDimensionId().equals(targetDim.getDimensionId())).findFirst().get();
                    int targetCol = targetReportCalVal.getCol();
                    ReportCalcVal targetCellCalVal = currRowDataList.stream().filter(item -> item.getCol() == targetCol).findFirst().get();
                    ReportValueType targetCellValType = targetCellCalVal.getValueType();
                    targetCellValType.setValue(newVal);

                    finalUpdateInfoList.add(new CellDataUpdateInfo(row, targetCol, null));
                }
            }
        }

        // Writes all queued changes in order; a queued cell missing from its row makes
        // updateCalcValData throw KDBizException.
        for (CellDataUpdateInfo cellDataUpdateInfo : finalUpdateInfoList) {
            updateCalcValData(cellDataUpdateInfo, rowDataMap.get(cellDataUpdateInfo.getRow()));
        }

        // This list holds every cell recorded so far, not only those from this call.
        List<ReportCalcVal> finalUpdateDataList = getNeedUpdateValList();


        ReportBaseDataByCalcValProvider reportBaseDataProvider = new ReportBaseDataByCalcValProvider(finalUpdateDataList);
        for (ReportCalcVal reportCalcVal : finalUpdateDataList) {
            Object value = reportCalcVal.getValue();
            ReportValueType valueType = reportCalcVal.getValueType();
            ReportCellType reportCellType = valueType.getReportCellType();
            // The value type holds the entity key and the cell value a numeric id. The record's
            // "name" field becomes the display text. A non-numeric value makes Long.valueOf throw
            // NumberFormatException.
            if(ReportCellType.BASE_DATA == reportCellType){

                if(valueType.getValue() != null && value != null){
                    DynamicObject baseData = reportBaseDataProvider.getBaseData(valueType.getValue().toString(), Long.valueOf(value.toString()));
                    if(baseData != null){
                        reportCalcVal.setDisplayVal(baseData.getString("name"));
                    }
                }
            }else if(ReportCellType.MUTI_BASE_DATA == reportCellType){
                // The value type maps display text to stored value, and equals is checked against
                // the cell value, so a non-String cell value never matches. If several entries
                // match, the last one iterated wins. With {"Customer":"1","Supplier":"2"} and
                // value "2", the display becomes "Supplier".
                Map<String, String> bdValue = (Map<String, String>) valueType.getValue();
                Iterator<Map.Entry<String, String>> iterator = bdValue.entrySet().iterator();
                while(iterator.hasNext()){
                    Map.Entry<String, String> next = iterator.next();
                    if(next.getValue().equals(reportCalcVal.getValue())){
                        reportCalcVal.setDisplayVal(next.getKey());
                    }
                }
            }
        }
        // A fresh copy of the same set is taken, now carrying the display names set above.
        this.repository.updateReportCalcVal(getNeedUpdateValList());
    }

    @Override
    public ReportCalcModel getReportCalcModelByPageDim(List<Long> pageDimS) {
        // currCalcModel is replaced only when a model is found, so a miss keeps the previous
        // current model.
        ReportCalcModel reportCalcModel = this.repository.getReportCalcModelByPageDim(pageDimS);

        if(reportCalcModel != null){
            this.currCalcModel = reportCalcModel;
        }

        return reportCalcModel;
    }

    @Override
    public void saveReportCalcModel(List<ReportCalcModel> reportCalcModelS) {
        // A formula manager is created only when the repository returns none right after this
        // model is saved.
        for (ReportCalcModel reportCalcModel : reportCalcModelS) {
            this.repository.saveReportCalcModel(reportCalcModel);
            IFormulaManager formulaManager = this.repository.getFormulaManager();
            if(formulaManager == null){
                formulaManager = new DAGFormulaManager(reportCalcModel, this.repository);
                this.repository.saveFormulaManger(formulaManager);
            }
        }
        // An empty input list throws here after saving nothing.
        currCalcModel = reportCalcModelS.get(reportCalcModelS.size() - 1);
    }

    @Override
    public List<ReportCalcVal> getCurrRowData(Set<Integer> rowS) {
        // Results follow HashMap order of rows, not ascending row order; the Set already removes
        // duplicate rows.
        Map<Integer, List<ReportCalcVal>> rowDataMap = new HashMap<>(rowS.size());
        for (Integer row : rowS) {
            List<ReportCalcVal> currRowData = this.repository.getCurrRowData(row);
            rowDataMap.put(row, currRowData);
        }

        List<ReportCalcVal> result = new ArrayList<>(16);
        Collection<List<ReportCalcVal>> values = rowDataMap.values();
        for (List<ReportCalcVal> value : values) {
            result.addAll(value);
        }
        return result;
    }

    @Override
    public List<ReportCalcVal> getCurrColDimValList() {
        return this.repository.getCurrColDimData();
    }

    @Override
    public List<ReportCalcVal> getCurrPageDimValList() {
        return this.repository.getCurrPageDimData();
    }

    @Override
    public ReportCalcVal getCurrData(int row, int col) {
        return this.repository.getCurrRowColData(row, col);
    }

    @Override
    public ReportTemplate getReportTemplate() {
        return this.repository.getReportTemplate();
    }

    @Override
    public FundPlanSystem getSystem() {
        return this.repository.getSystem();
    }

    /**
     * The cast throws ClassCastException if setRepository installed another IReportPlanRepository
     * implementation.
     */
    @Override
    public Long getReportId() {
        return ((ReportPlanRepository) this.repository).getReportId();
    }

    @Override
    public String getPageId() {
        return ((ReportPlanRepository) this.repository).getPageId();
    }

    @Override
    public void updateCellData(CellDataUpdateInfo updateInfo) {
        List<CellDataUpdateInfo> updateInfoList = Collections.singletonList(updateInfo);
        updateCellData(updateInfoList);
    }

    /**
     * Recreates the set after deserialization left the transient field null.
     */
    private void initNeedUpdateData() {
        if(this.lastUpdatedValList == null){
            this.lastUpdatedValList = new HashSet<>(10);
        }
    }

    /**
     * A copy is returned, so callers cannot change the recorded set through it.
     */
    @Override
    public List<ReportCalcVal> getNeedUpdateValList() {
        initNeedUpdateData();
        return new ArrayList<>(this.lastUpdatedValList);
    }

    @Override
    public void reverseDataToReportDataReceiver(List<ReportCalcModel> dbCalcModelList, ISpreadDataReceiver receiver) {
        FundPlanSystem system = this.repository.getSystem();
        List<ReportCalcModel> allCalcModel = this.repository.getAllCalcModel();
        for (ReportCalcModel reportCalcModel : dbCalcModelList) {
            List<Object> pageDimIdList = reportCalcModel.getPageDimValList().stream().map(ReportCalcVal::getValue).collect(Collectors.toList());
            boolean cacheHasData = allCalcModel.stream().anyMatch(item -> {
                List<Object> cachePageDimIdList = item.getPageDimValList().stream().map(ReportCalcVal::getValue).collect(Collectors.toList());
                return cachePageDimIdList.containsAll(pageDimIdList) && cachePageDimIdList.size() == pageDimIdList.size();
            });

            if (!cacheHasData){
                allCalcModel.add(reportCalcModel);
            }
        }

        ReportModel reportModel = new ReportModel();

        reportModel.setReportCalcModelList(allCalcModel);
        receiver.receiveReportData(system, reportModel);
    }

    @Override
    public void destroy() {
        // Releases the repository cache; the manager should not be used after this.
        repository.releaseCache();
    }

    public ReportCalcModel getCurrCalcModel() {
        return currCalcModel;
    }

    public void setCurrCalcModel(ReportCalcModel currCalcModel) {
        this.currCalcModel = currCalcModel;
    }

    /**
     * Finds the target cell by row and column and writes value, display text and display type into
     * it. The cell is then recorded for the next repository update.
     */
    private void updateCalcValData(CellDataUpdateInfo updateInfo, List<ReportCalcVal> rowDataList){
        Optional<ReportCalcVal> first = rowDataList.stream().filter(item -> item.getRow() == updateInfo.getRow() && item.getCol() == updateInfo.getCol()).findFirst();
        if (!first.isPresent()){
            throw new KDBizException(String.format("编辑的单元格不存在，row:%s,col:%s", updateInfo.getRow(), updateInfo.getCol()));
        }

        ReportCalcVal reportCalcVal = first.get();

        Object data;
        // The display text is the value's toString; a null value leaves both value and display
        // null.
        String displayVal = updateInfo.getVal() == null ? null : updateInfo.getVal().toString();
        if(reportCalcVal.isDataCell()){
            // Data cells are parsed from the value's string form, so a non-numeric value throws
            // NumberFormatException.
            data = updateInfo.getVal() == null ? null : new BigDecimal(updateInfo.getVal().toString());
            reportCalcVal.setValue(data);
        }else{
            // A Date shows as its epoch milliseconds, while the Date object itself is stored as
            // the value.
            if (updateInfo.getVal() != null && updateInfo.getVal() instanceof Date){
                Date date = (Date) updateInfo.getVal();
                displayVal = String.valueOf(date.getTime());
                reportCalcVal.setValue(updateInfo.getVal());
            }
            reportCalcVal.setValue(updateInfo.getVal());
        }
        reportCalcVal.setDisplayVal(displayVal);
        reportCalcVal.setDisplayType(updateInfo.getDisplayType());
        initNeedUpdateData();
        this.lastUpdatedValList.add(reportCalcVal);
    }

    public IReportPlanRepository getRepository() {
        return repository;
    }

    public void setRepository(IReportPlanRepository repository) {
        this.repository = repository;
    }

}
