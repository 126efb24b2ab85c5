/*
 * Serves the editing session of a fund-plan change report: it loads the plan change record and
 * wraps the matching change report in a spreadsheet data manager, then applies cell edits, pasted
 * text, row deletions and saves through that manager. Every editing method works on the
 * IReportDataManager returned by load, which holds the system, template and current cell values,
 * and ends by pushing CellDataUpdateInfo lists into it. Pasted text is turned into stored values:
 * counterparty types through the cell's name map, base-data cells by querying the entity by name
 * under the filters built by getF7Filter, and enum cells by key. Row deletion shifts the rows
 * below each deleted row upward, while header rows and rows with a disabled subject cell stay in
 * place. Saving reloads the record, copies the edited header, drops change reports that are not
 * among the original reports and writes the manager's data back into the matching change report.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.IPlanChangeManageService;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;
import kd.tmc.fpm.business.spread.datamanager.ReportDataReceiverFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.collections.CollectionUtils;

public class PlanChangeManageServiceImpl implements IPlanChangeManageService {

    private static Log logger = LogFactory.getLog(PlanChangeManageServiceImpl.class);
    /**
     * Collaborators are created directly with each service instance: dimRepo supplies the fund
     * plan system, bizService loads and saves change records, reportBizService loads the base
     * report and reportRep loads the light report used for filters.
     */
    private IDimensionRepository dimRepo = new DimensionRepository();
    private IPlanChangeBizService bizService = new PlanChangeBizServiceImpl();
    private IReportBizService reportBizService = new ReportBizService();
    private IReportRepository reportRep = new ReportRepository();

    /**
     * Loads the report to learn its system, then loads the change record for changeId and picks
     * the change report whose reportId equals reportId. If the report load fails, its messages are
     * returned as an error and the change record is not loaded. If no change report matches,
     * Optional.get throws NoSuchElementException.
     */
    @Override
    public FpmOperateResult<IReportDataManager> load(Long changeId, Long reportId,
                                                     String pageId, PlanChangeHeader changeHeader) {
        FundPlanSystem system = null;
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(reportId);
        if (!reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        Report report = reportFpmOperateResult.getData();

        system = dimRepo.loadSystem(report.getSystemId());

        PlanChangeRecord changeRecord = bizService.load(changeId, reportId, system, changeHeader);
        // compareTo compares the Long ids by value rather than by boxed identity; null entries in
        // the list are skipped.
        PlanChangeReport changeReport = changeRecord.getChangeReportList().stream().filter(Objects::nonNull).filter(o -> o.getReportId().compareTo(reportId) == 0).findFirst().get();
        // The factory builds the manager for this change report on the given page; the result is
        // cast to the concrete ReportDataManager but returned under the interface type.
        ReportDataManager manager = (ReportDataManager) ReportDataManagerFactory.createDataManagerForFirstChangePlanReport(system, changeReport, pageId);

        return FpmOperateResult.success(manager);
    }

    /**
     * Same steps as the other load, but the manager is built only for the page dimension members
     * in pageDimS.
     */
    @Override
    public FpmOperateResult<IReportDataManager> load(Long changeId, Long reportId, List<Long> pageDimS, String pageId, PlanChangeHeader changeHeader) {
        FundPlanSystem system = null;
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(reportId);
        if (!reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        Report report = reportFpmOperateResult.getData();
        system = dimRepo.loadSystem(report.getSystemId());
        PlanChangeRecord changeRecord = bizService.load(changeId, reportId, system, changeHeader);
        PlanChangeReport changeReport = changeRecord.getChangeReportList().stream().filter(Objects::nonNull).filter(o -> o.getReportId().compareTo(reportId) == 0).findFirst().get();

        ReportDataManager manager = (ReportDataManager) ReportDataManagerFactory.createDataManagerForFirstChangePlanReportByPageDim(system, changeReport, pageDimS, pageId);

        return FpmOperateResult.success(manager);
    }

    /**
     * The edits are applied to the manager first, so the list read from the manager afterwards
     * reflects them.
     */
    @Override
    public FpmOperateResult<List<ReportCalcVal>> update(IReportDataManager manager, List<CellDataUpdateInfo> updateCells) {
        manager.updateCellData(updateCells);
        return FpmOperateResult.success(manager.getNeedUpdateValList());
    }

    /**
     * Turns pasted text into cell values. Only the cells under the pasted positions are handled,
     * sorted by cell type: counterparty type, base data with an entity type, base data without
     * one, and enum. Cells of any other type get no update here. All resulting updates are applied
     * in one updateCellData call at the end. A fixed template, or an empty or null paste list,
     * returns an empty success list without changing anything.
     */
    @Override
    public FpmOperateResult<List<ReportCalcVal>> copy(IReportDataManager manager, List<CopyDataInfo> copyDatas) {
        if (CollectionUtils.isEmpty(copyDatas) || manager.getReportTemplate().getTemplateType() == TemplateType.FIXED) {
            return FpmOperateResult.success(new ArrayList<>(1));
        }
        //组织名称对应的复制的值，若无复制值时会出现空指针
        copyDatas.stream().forEach(item -> {
            if (item.getVal() == null) {
                item.setVal("");
            }
        });
        //复制行
        Set<Integer> rowSet = copyDatas.stream().map(item -> item.getRow()).collect(Collectors.toSet());
        //筛选获取每列每行的值，得到的是一个行级别的集合
        List<ReportCalcVal> dataValList = manager.getCurrRowData(rowSet);
        //根据列、行分组获得数据
        Map<Integer, Map<Integer, List<ReportCalcVal>>> colAndRowDataMap = dataValList.stream().collect(Collectors.groupingBy(ReportCalcVal::getCol, Collectors.groupingBy(ReportCalcVal::getRow)));
        // Both the current cells and the pasted items are indexed by column and then row, so a
        // pasted item can find the cells at its position and a cell can find the text pasted on
        // it.
        Map<Integer, Map<Integer, List<CopyDataInfo>>> colAndRowCopyDataMap = copyDatas.stream().collect(Collectors.groupingBy(CopyDataInfo::getCol, Collectors.groupingBy(CopyDataInfo::getRow)));
        //拿到需要复制的行集合
        List<ReportCalcVal> needHandleDataList = new ArrayList<>(copyDatas.size());
        // For each pasted item, in order, the current cells at its column and row are added; a
        // position pasted twice contributes its cells twice.
        copyDatas.stream().forEach(item -> {
            Map<Integer, List<ReportCalcVal>> rowDataMap = colAndRowDataMap.get(item.getCol());
            List<ReportCalcVal> reportCalcList = rowDataMap.get(item.getRow());
            needHandleDataList.addAll(reportCalcList);
        });
        List<CellDataUpdateInfo> updateInfoList = new ArrayList<>(needHandleDataList.size());

        FundPlanSystem system = manager.getSystem();
        Dimension opNameDim = system.getDetailDimensionByDetailType(DetailDimType.COUNTERPARTY_NAME);
        Dimension opTypeDim = system.getDetailDimensionByDetailType(DetailDimType.CONNTERPARTY_TYPE);
        // The counterparty name column is found among the column dimension cells. opNameCol stays
        // -1 when the report has no such column, and the linked name cells are then left alone.
        List<ReportCalcVal> colDimValList = manager.getCurrColDimValList();
        Optional<ReportCalcVal> opNameOptional = colDimValList.stream().filter(item -> item.getDimensionId().equals(opNameDim.getId())).findFirst();
        int opNameCol = -1;
        if (opNameOptional.isPresent()) {
            ReportCalcVal reportCalcVal = opNameOptional.get();
            opNameCol = reportCalcVal.getCol();
        }


        // Counterparty type cells carry a map from display name to stored key in their value type.
        // The first pasted text at the cell is trimmed and looked up in that map, so a pasted "
        // Bank " is looked up as "Bank".
        List<ReportCalcVal> opTypeDataList = needHandleDataList.stream().filter(item -> item.getValueType().getReportCellType() == ReportCellType.MUTI_BASE_DATA && item.getDimensionId().equals(opTypeDim.getId())).collect(Collectors.toList());
        for (ReportCalcVal reportCalcVal : opTypeDataList) {
            int row = reportCalcVal.getRow();
            int col = reportCalcVal.getCol();
            ReportValueType valueType = reportCalcVal.getValueType();
            Map<String, Object> extMap = (Map<String, Object>) valueType.getValue();
            Map<Integer, List<CopyDataInfo>> colDataMap = colAndRowCopyDataMap.get(col);
            List<CopyDataInfo> copyDataInfoS = colDataMap.get(row);
            if (CollectionUtils.isNotEmpty(copyDataInfoS)) {
                CopyDataInfo copyDataInfo = copyDataInfoS.get(0);
                //复制的值是名称
                String copyDataVal = copyDataInfo.getVal().toString().trim();
                Object key = extMap.get(copyDataVal);
                Object newVal = key;
                // On a match, the name cells in the same row have the key set directly on their
                // value type, with no update info for them, and the type cell is updated to the
                // key.
                if (!Objects.isNull(key)) {
                    if (opNameCol >= 0) {
                        Map<Integer, List<ReportCalcVal>> opNameMap = colAndRowDataMap.get(opNameCol);
                        List<ReportCalcVal> reportCalcValS = opNameMap.get(row);
                        reportCalcValS.stream().forEach(item -> item.getValueType().setValue(key));
                    }
                } else {
                    // Without a match, the type cell and the linked name cells in that row are all
                    // cleared through update infos.
                    newVal = null;
                    //为空是把对应的联动名称也进行置空
                    if (opNameCol >= 0) {
                        Map<Integer, List<ReportCalcVal>> opNameMap = colAndRowDataMap.get(opNameCol);
                        List<ReportCalcVal> reportCalcValS = opNameMap.get(row);
                        reportCalcValS.stream().forEach(item -> {
                            CellDataUpdateInfo cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), null);
                            updateInfoList.add(cellDataUpdateInfo1);
                        });
                    }
                }
                CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(row, col, newVal);
                updateInfoList.add(cellDataUpdateInfo);
            }

        }


        //处理基础资料的
        List<ReportCalcVal> f7DataList = needHandleDataList.stream().filter(item -> item.getValueType().getReportCellType() == ReportCellType.BASE_DATA && !StringUtils.isEmpty(item.getValueType().getValue())).collect(Collectors.toList());
        // For base-data cells, the value type's value names the entity to query. Cells are grouped
        // by column and then by that entity, so each group needs one query for all of its pasted
        // names.
        Map<Integer, List<ReportCalcVal>> f7ColMap = f7DataList.stream().collect(Collectors.groupingBy(item -> item.getCol()));
        Iterator<Map.Entry<Integer, List<ReportCalcVal>>> iterator = f7ColMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, List<ReportCalcVal>> next = iterator.next();
            List<ReportCalcVal> currDataList = next.getValue();
            Map<Object, List<ReportCalcVal>> f7TypeColMap = currDataList.stream().collect(Collectors.groupingBy(item -> item.getValueType().getValue()));
            Iterator<Map.Entry<Object, List<ReportCalcVal>>> f7TypeIt = f7TypeColMap.entrySet().iterator();
            while (f7TypeIt.hasNext()) {
                Map.Entry<Object, List<ReportCalcVal>> f7TypeNext = f7TypeIt.next();
                String f7EntityType = f7TypeNext.getKey().toString();
                currDataList = f7TypeNext.getValue();
                // getF7Filter depends only on the report and the cell's column, and every cell in
                // the group shares a column, so one call made for the first cell serves the whole
                // group.
                ReportCalcVal firstData = currDataList.get(0);
                // nameSet gathers the trimmed text of every pasted item on the group's cells, not
                // only the first item at each position.
                Set<String> nameSet = new HashSet<>(16);
                currDataList.stream().forEach(item -> {
                    Map<Integer, List<CopyDataInfo>> copyDataColMap = colAndRowCopyDataMap.get(item.getCol());
                    List<CopyDataInfo> copyDataInfoS1 = copyDataColMap.get(item.getRow());
                    nameSet.addAll(copyDataInfoS1.stream().map(o -> o.getVal().toString().trim()).collect(Collectors.toSet()));
                });
                //获取F7的过滤条件
                FpmOperateResult<List<QFilter>> f7Filter = getF7Filter(manager, firstData.getRow(), firstData.getCol(), null);
                List<QFilter> filter = f7Filter.getData();
                QFilter nameQFilter = new QFilter("name", "in", nameSet);
                // getF7Filter returns a new list, so adding the name condition here affects no
                // other call.
                filter.add(nameQFilter);
                DynamicObjectCollection dbDataColl = QueryServiceHelper.query(f7EntityType, "id,name", filter.toArray(new QFilter[0]));
                // If several records share a name, the first record returned by the query is kept.
                Map<String, DynamicObject> nameAndIdMap = dbDataColl.stream().collect(
                        Collectors.toMap(
                                item -> item.getString("name"),
                                Function.identity(),
                                (k1, k2) -> k1));

                currDataList.stream().forEach(item -> {
                    Map<Integer, List<CopyDataInfo>> copyDataRowMap = colAndRowCopyDataMap.get(item.getCol());
                    List<CopyDataInfo> copyDataInfoS1 = copyDataRowMap.get(item.getRow());
                    // Only the first pasted item at a position decides the cell. A name that has
                    // no match in the query result clears the cell.
                    String val = copyDataInfoS1.get(0).getVal().toString();
                    val = val.trim();
                    DynamicObject dbData = nameAndIdMap.get(val);
                    CellDataUpdateInfo cellDataUpdateInfo1 = null;
                    if (dbData != null) {
                        //复制的值按名称匹配到基础资料
                        cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), dbData.getLong("id"));
                    } else {
                        cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), null);
                    }
                    updateInfoList.add(cellDataUpdateInfo1);
                });
            }
        }

        // Base-data cells whose value type names no entity cannot be looked up, so each of them is
        // cleared.
        List<ReportCalcVal> f7NoTypeDataList = needHandleDataList.stream().filter(item -> item.getValueType().getReportCellType() == ReportCellType.BASE_DATA && StringUtils.isEmpty(item.getValueType().getValue())).collect(Collectors.toList());
        for (ReportCalcVal reportCalcVal : f7NoTypeDataList) {
            CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(reportCalcVal.getRow(), reportCalcVal.getCol(), null);
            updateInfoList.add(cellDataUpdateInfo);
        }

        // Enum cells are grouped by column and checked against the value map of the first cell in
        // that column. The pasted text, untrimmed, is kept only when it is a key of that map;
        // otherwise the cell is cleared.
        List<ReportCalcVal> enumDataList = needHandleDataList.stream().filter(item -> item.getValueType().getReportCellType() == ReportCellType.ENUM).collect(Collectors.toList());
        Map<Integer, List<ReportCalcVal>> enumDataColMap = enumDataList.stream().collect(Collectors.groupingBy(item -> item.getCol()));
        Iterator<Map.Entry<Integer, List<ReportCalcVal>>> enumDataColMapIterator = enumDataColMap.entrySet().iterator();
        while (enumDataColMapIterator.hasNext()) {
            Map.Entry<Integer, List<ReportCalcVal>> next = enumDataColMapIterator.next();
            List<ReportCalcVal> currColDataList = next.getValue();
            ReportCalcVal firstData = currColDataList.get(0);
            Map<String, String> enumValueMap = (Map<String, String>) firstData.getValueType().getValue();
            currColDataList.stream().forEach(item -> {
                Map<Integer, List<CopyDataInfo>> copyDataRowMap = colAndRowCopyDataMap.get(item.getCol());
                List<CopyDataInfo> copyDataInfoS1 = copyDataRowMap.get(item.getRow());
                String val = copyDataInfoS1.get(0).getVal().toString();
                CellDataUpdateInfo cellDataUpdateInfo1 = null;
                if (enumValueMap.containsKey(val)) {
                    cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), val);
                } else {
                    cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), null);
                }
                updateInfoList.add(cellDataUpdateInfo1);
            });
        }
        // All collected updates go into the manager in one call, and the returned list is read
        // after it.
        manager.updateCellData(updateInfoList);
        return FpmOperateResult.success(manager.getNeedUpdateValList());
    }

    /**
     * Deletes rows by shifting the rows below them upward inside a window that ends at the
     * template's last allowed row, then redraws that window. Row indexes are zero-based, and
     * messages show them one-based. waitDelRows is changed in place, so the caller's list must be
     * modifiable and is altered for the caller. Header rows and rows whose subject cell is
     * disabled are never moved and are reported back as not deletable.
     */
    @Override
    public FpmOperateResult<List<Cell>> deleteRows(IReportDataManager manager, List<Integer> waitDelRows) {
        logger.info("删除行开始，行：" + waitDelRows.toString());
        // 不允许超过
        Integer maxLineCount = manager.getReportTemplate().getMaxLineCount() + 1 ;
        List<Integer> existLimitMaxRows = waitDelRows.stream().filter(Objects::nonNull).filter(inx -> inx > maxLineCount)
                .map(inx -> inx + 1).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(existLimitMaxRows)) {
            String moreThanMaxLines = existLimitMaxRows.stream().map(integer -> integer.toString()).collect(Collectors.joining(","));
            String errorMessage = ResManager.loadKDString("待删除的第%s行大于明细表模板设置的最大行数：%s，请确认后再操作", "PlanChangeManageServiceImpl_0", "tmc-fpm-business", moreThanMaxLines, manager.getReportTemplate().getMaxLineCount());
            return FpmOperateResult.error(errorMessage);
        }
        List<ReportCalcVal> currColDimValList = manager.getCurrColDimValList();
        Set<Integer> colDimRows = currColDimValList.stream().map(o -> o.getRow()).collect(Collectors.toSet());
        // 列维度所在的表头行不允许被删除
        Set<Integer> removeRows = waitDelRows.stream().filter(o -> colDimRows.contains(o)).collect(Collectors.toSet());
        waitDelRows.removeAll(removeRows);


        // The window runs from the smallest listed row down to maxLineCount, inclusive. For example,
        // rows [5, 8] with maxLineCount 51 give rows 5..51. Every row in it may have to move up.
        // Rows above the smallest listed row are never touched.
        Set<Integer> needRows = new HashSet<>(maxLineCount);

        // If no selected row is left, the window stays empty.
        if (EmptyUtil.isNoEmpty(waitDelRows)) {
            for (int index = Collections.min(waitDelRows); index <= maxLineCount; index++) {
                needRows.add(index);
            }
        }

        FundPlanSystem system = manager.getSystem();
        // The subject dimension identifies each row's subject cell; a row whose subject cell is
        // not enabled is treated as fixed data.
        Optional<Dimension> acctDimensionOp = system.getDimList().stream().filter(Objects::nonNull).filter(o -> o.getDimType() == DimensionType.SUBJECTS).findAny();
        if (!acctDimensionOp.isPresent()) {
            throw new KDBizException("没有科目维度，存在数据问题.");
        }
        Long dimId = acctDimensionOp.get().getId();
        // needDelRows holds every fixed row in the window, selected or not. These rows are kept in
        // place, not deleted.
        Set<Integer> needDelRows = manager.getCurrRowData(needRows).stream().filter(Objects::nonNull).filter(o -> EmptyUtil.isNoEmpty(o.getDimensionId()) && o.getDimensionId().compareTo(dimId) == 0)
                .filter(o -> !o.isEnable()).map(ReportCalcVal::getRow).collect(Collectors.toSet());

        // Only the selected fixed rows are added to removeRows, so the message lists exactly the
        // rows the user asked for and could not delete.
        removeRows.addAll(waitDelRows.stream().filter(Objects::nonNull).filter(o -> needDelRows.contains(o)).collect(Collectors.toSet()));

        // Fixed rows leave the window, so the shift moves other rows past them and never onto
        // them.
        needRows.removeAll(needDelRows);
        waitDelRows.removeAll(needDelRows);
        FpmOperateResult<List<Cell>> result = FpmOperateResult.success();
        // The status becomes a warning when the window holds any fixed row, whether or not it was
        // selected.
        if (EmptyUtil.isNoEmpty(needDelRows)) {
            result = FpmOperateResult.warn();
        }
        List<Cell> updateCells = new ArrayList<>(10);
        // When every selected row was a header or fixed row, nothing is updated and the message
        // names those rows; an empty cell list is still returned as data.
        if (EmptyUtil.isEmpty(waitDelRows)) {
            result.setData(updateCells);
            String warnMessage = String.format("选中的 %s 行不允许被删除（表头或已生效的编制数据）。", removeRows.stream().map(o -> String.valueOf(o + 1)).collect(Collectors.joining(",")));
            result.setSuccessMessage(warnMessage);
            return result;
        }
        // 按行分组
        List<List<ReportCalcVal>> calcVals = new ArrayList<>(needRows.size());
        // Each inner list holds the cells of one row, in row order. Protected rows are not in it.
        manager.getCurrRowData(needRows).stream().filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getRow(), TreeMap::new, Collectors.toList())).forEach((inx, reportCalcVals) -> {
            calcVals.add(reportCalcVals);
        });
        // 从后往前删除，下方的行依次上移
        waitDelRows = waitDelRows.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        // Rows are deleted from the highest first, so each later, smaller delRow still sits where
        // it started, because a deletion moves only the rows below it.
        List<List<ReportCalcVal>> waitUpdateCalcValLst = new ArrayList<>(calcVals);
        for (Integer delRow : waitDelRows) {
            // The position in the window is that of the row list whose first cell is on delRow.
            int index = 0;
            while (waitUpdateCalcValLst.get(index).get(0).getRow() != delRow) {
                index++;
            }
            List<ReportCalcVal> delReportCalcVals = waitUpdateCalcValLst.get(index);
            // lastRow is read before the shift loop, because that loop rewrites the last list's
            // row.
            int lastRow = waitUpdateCalcValLst.get(waitUpdateCalcValLst.size() - 1).get(0).getRow();
            // 待删除的，所在的行之下的行依次上移到窗口中上一行的位置，受保护的行不在窗口中，保持不动
            for (int i = waitUpdateCalcValLst.size() - 1; i > index; i--) {
                // For example, with window rows 5, 6 and 8 and row 7 fixed, deleting 5 moves row 8
                // to 6 and row 6 to 5, and the old row 5 becomes row 8; row 7 is skipped.
                int prevRow = waitUpdateCalcValLst.get(i - 1).get(0).getRow();
                for (ReportCalcVal reportCalcVal : waitUpdateCalcValLst.get(i)) {
                    reportCalcVal.setRow(prevRow);
                }
            }
            // 待删除的行数信息
            for (ReportCalcVal reportCalcVal : delReportCalcVals) {
                // The deleted row is moved to the last row of the window with its values cleared,
                // so the window keeps its size and ends in a blank row. For example, with
                // maxLineCount 51 and no protected rows, deleting row 8 moves rows 9..51 up to
                // 8..50, and the old row 8 becomes row 51.
                reportCalcVal.setRow(lastRow);
                reportCalcVal.setValue(null);
                reportCalcVal.setDisplayVal(null);
            }
            // The window is re-sorted by the row of each list's first cell, so positions again
            // follow row order for the next deletion. Every row list must be non-empty.
            waitUpdateCalcValLst = waitUpdateCalcValLst.stream().sorted((a, b) -> a.get(0).getRow() - b.get(0).getRow()).collect(Collectors.toList());
        }
        // Every cell in the window is sent back, moved or not, with its current row, column and
        // value, and the same cells are turned into spreadsheet cells for the page.
        List<ReportCalcVal> needUpdateCells = waitUpdateCalcValLst.stream().filter(Objects::nonNull).flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toList());
        List<CellDataUpdateInfo> updateInfoList = needUpdateCells.stream().filter(Objects::nonNull).map(o -> new CellDataUpdateInfo(o.getRow(), o.getCol(), o.getValue())).collect(Collectors.toList());
        manager.updateCellData(updateInfoList);
        List<Cell> cells = SpreadDataGeneratorFactory.createReportDataGenerator().generate(needUpdateCells);
        result.setData(cells);
        // waitDelRows has been sorted by now, so the deleted rows are listed from highest to
        // lowest.
        if (EmptyUtil.isEmpty(needDelRows)) {
            String successMessage = String.format("删除行 %s 成功。", waitDelRows.stream().map(o -> String.valueOf(o + 1)).collect(Collectors.joining(",")));
            result.setSuccessMessage(successMessage);
        } else {
            String warnMessage = String.format("选中数据中，其中 %s 行删除成功，%s 行不允许删除（表头或已生效的编制数据）。", waitDelRows.stream().map(o -> String.valueOf(o + 1)).collect(Collectors.joining(",")), removeRows.stream().map(o -> String.valueOf(o + 1)).collect(Collectors.joining(",")));
            result.setWarnMessage(warnMessage);
        }
        return result;
    }

    /**
     * Reloads the stored record by the id of pc instead of saving pc itself, so the only values
     * taken from pc are the header fields copied in updateHeadInfo. Change reports whose report is
     * no longer in pc's original report list are dropped before the save.
     */
    @Override
    public FpmOperateResult<IReportDataManager> save(IReportDataManager manager, PlanChangeRecord pc) {
        StopWatchWithSummary.createUnstarted();
        PlanChangeRecord planChangeRecord = bizService.load(pc.getId());

        // 保存表头
        updateHeadInfo(planChangeRecord, pc);

        // 删除变更报表中，无关联记录
        deleteNotExistsReportData(planChangeRecord);

        Optional<PlanChangeReport> first = planChangeRecord.getChangeReportList().stream().filter((report) -> {
            return Objects.equals(manager.getReportId(), report.getReportId());
        }).findFirst();
        if (!first.isPresent()) {
            // The manager's report is no longer among the original reports, so its data is not
            // written back; the header and the kept change reports are still saved.
            bizService.save(planChangeRecord);
            return FpmOperateResult.success(manager);
        }

        // The manager writes its current cell data into a receiver bound to the matching change
        // report, so that report's data is included when the record is saved next.
        manager.reverseDataToReportDataReceiver(Collections.emptyList(), ReportDataReceiverFactory.createPlanChangeDataReceiver(first.get()));

        bizService.save(planChangeRecord);

        return FpmOperateResult.success(manager);

    }

    @Override
    public FpmOperateResult<List<ReportCalcVal>> updateCellData(IReportDataManager manager, List<CellDataUpdateInfo> updateInfoList) {
        return null;
    }


    /**
     * Builds the lookup filter for the cell at row and col. The report is reloaded with its period
     * members and period type, which the period case needs. The report must exist, because the
     * first result is taken.
     */
    @Override
    public FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManager manager, int row, int col, String name) {
        Long reportId = manager.getReportId();
        Set<Long> reportIdSet = new HashSet<>();
        reportIdSet.add(reportId);

        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedPeriodMember(true);
        reportNeedPropDTO.setNeedReportPeriodType(true);
        List<Report> reportS = reportRep.loadSimpleReport(reportIdSet, reportNeedPropDTO);
        Report report = reportS.get(0);
        List<ReportCalcVal> currColDimValList = manager.getCurrColDimValList();
        ReportCalcVal currData = manager.getCurrData(row, col);
        return FpmOperateResult.success(getF7Filter(report, currColDimValList, report.getTemplate(), currData, name));
    }

    @Override
    public FpmOperateResult<IReportDataManager> audit(IReportDataManager manager) {
        return null;
    }

    // 获取过滤条件
    private List<QFilter> getF7Filter(Report report, List<ReportCalcVal> colDimValList, ReportTemplate template, ReportCalcVal reportCalcVal, String name) {
        // The result is always a new, modifiable list, and copy adds to it.
        List<QFilter> qFilterList = new ArrayList<>();
        List<ReportCalcVal> currColDimList = colDimValList.stream().filter(item -> reportCalcVal.getCol() == item.getCol()).collect(Collectors.toList());
        // Dimension conditions are added only when exactly one column dimension cell lies in the
        // cell's column; a template dimension with that dimension id must then exist. Columns of a
        // detail dimension get no dimension conditions.
        if (CollectionUtils.isNotEmpty(colDimValList) && currColDimList.size() == 1) {
            ReportCalcVal currCol = currColDimList.get(0);
            List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
            TemplateDim currColTemplateDim = allTemplateDim.stream().filter(item -> item.getDimensionId().equals(currCol.getDimensionId())).findFirst().get();

            if (DimensionType.DETAILDIM != currColTemplateDim.getDimType()) {
                DimensionType dimType = currColTemplateDim.getDimType();
                List<Long> memberScope = currColTemplateDim.getMemberScope();
                if (DimensionType.PERIOD == currColTemplateDim.getDimType()) {
                    List<PeriodMember> periodMemberList = report.getPeriodMemberList();
                    PeriodType tDetailPeriodType = report.getReportPeriodType().getDetailPeriodType();
                    List<Object> periDimValList;
                    // Without a detail period type, the report's own period members are allowed.
                    // With one, all child members of those periods are allowed instead, and the
                    // periods themselves are not.
                    if (tDetailPeriodType == null) {
                        periDimValList = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
                    } else {
                        periDimValList = periodMemberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
                    }
                    qFilterList.add(new QFilter("id", "in", periDimValList));
                } else {
                    qFilterList.add(new QFilter("id", "in", memberScope));
                }
                // Every non-detail dimension also limits members to the report's system and to the
                // dimension type's number.
                qFilterList.add(new QFilter("bodysystem", "=", report.getSystemId()));
                qFilterList.add(new QFilter("dimtype", "=", dimType.getNumber()));
            }


        }
        // A non-empty name adds a contains match. copy passes null here and adds its own list of
        // exact names instead.
        if (EmptyUtil.isNotEmpty(name)) {
            qFilterList.add(new QFilter("name", "like", "%" + name + "%"));
        }

        return qFilterList;
    }

    /**
     * Copies the six editable header fields from the submitted record; all other fields keep their
     * stored values.
     */
    private void updateHeadInfo(PlanChangeRecord planChangeRecord, PlanChangeRecord pc) {
        planChangeRecord.setCreatorId(pc.getCreatorId());
        planChangeRecord.setApplyDate(pc.getApplyDate());
        planChangeRecord.setAdjustReason(pc.getAdjustReason());
        planChangeRecord.setAdjustType(pc.getAdjustType());
        planChangeRecord.setOriginalReportIdList(pc.getOriginalReportIdList());
        planChangeRecord.setAmountUnit(pc.getAmountUnit());
    }

    /**
     * Removes, from the list returned by getChangeReportList, each change report whose reportId is
     * not among the original report ids. An empty original list removes every change report.
     */
    private void deleteNotExistsReportData(PlanChangeRecord planChangeRecord) {
        Set<Long> reportIdSet = new HashSet<>(planChangeRecord.getOriginalReportIdList());
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
        List<PlanChangeReport> notExistReports = changeReportList.stream().filter(report -> !reportIdSet.contains(report.getReportId()))
                .collect(Collectors.toList());
        changeReportList.removeAll(notExistReports);
    }

}
