/*
 * Loads fund-plan reports into an IReportDataManager that holds the spreadsheet cell values for
 * one page, and writes those values back for save and submit. Every workflow operation (audit,
 * unaudit, submit, unsubmit) follows the same pattern. It loads the report, calls
 * reportBizService, and on success destroys the passed manager. It then builds a fresh manager for
 * the first page under the same page id. Pasted text is turned into stored values by cell type,
 * with a database query by name for base-data cells. Row deletion shifts the rows of a detail
 * template upward inside the manager. All state between calls lives in the manager the caller
 * passes in; the service only holds its collaborators.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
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
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.IReportManageService;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;
import kd.tmc.fpm.business.spread.datamanager.ReportDataReceiverFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.collections.CollectionUtils;

public class ReportManageService implements IReportManageService {
    /**
     * Used only by deleteRows, to log the cells of each row it removes.
     */
    private static Log logger = LogFactory.getLog(ReportManageService.class);

    /**
     * The four collaborators below are created with new when the service is built, so each service
     * instance has its own repository and business-service objects and nothing can be swapped in
     * from outside.
     */
    private IDimensionRepository dimRepo = new DimensionRepository();

    private IReportBizService reportBizService = new ReportBizService();

    private IReportRepository reportRep = new ReportRepository();

    private IControlRepository controlRepository = new ControlRepository();

    /**
     * Returns the business service's error messages unchanged if the report cannot be loaded. The
     * system is always reloaded from the database by the report's system id. In smart-version mode
     * the report and its template are changed in place before a smart-version executor fills a new
     * ReportModel. Otherwise the factory builds the manager for the report's first page.
     */
    @Override
    public FpmOperateResult<IReportDataManager> loadReport(Long reportId, String pageId, boolean isSmartVersion) {
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(reportId);
        if(!reportFpmOperateResult.isSuccess()){
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        Report report = reportFpmOperateResult.getData();
        FundPlanSystem system = dimRepo.loadSystem(report.getSystemId());
        ReportDataManager manager;
        // 智能版本
        if(isSmartVersion) {
            // 将参照期间粒度置为null，以执行全期间建账
            report.setReferencePeriodType(null);
            // 指标维度结构调整为只有计划金额
            ReportTemplate template = report.getTemplate();
            // Filtering keeps only PLANAMT metrics. Because the filtered list is set back on the
            // template, the ReportDataManager built below sees that reduced template as well.
            List<TemplateMetric> metrics = template.getMetrics();
            metrics = metrics.stream().filter(item -> item.getMetricType() == TemplateMetricType.PLANAMT)
                    .collect(Collectors.toList());
            template.setMetrics(metrics);
            // Unlike the page-switch path in loadReportCalcModelByPageDim, this call gets no page
            // dimension list.
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory
                    .getReportSmartVersionExecutor(system, report, 0);
            ReportModel reportModel = new ReportModel();
            reportExecutor.executeAction(reportModel);
            manager = new ReportDataManager(report.getId(), pageId, reportModel,
                    report.getTemplate(), system);
        } else {
            // The cast relies on the factory returning a ReportDataManager; any other
            // IReportDataManager would throw ClassCastException here.
            manager = (ReportDataManager)ReportDataManagerFactory.createDataManagerForFirstReport(system, report,pageId);
        }
        return FpmOperateResult.success(manager);
    }

    /**
     * Returns the cached calc model for the given page dimension ids when the manager already has
     * one. Only on a cache miss is the report reloaded and the page's data built into the same
     * manager, using the same smart or normal branch as loadReport. The result is then read from
     * the manager's current calc model rather than by a second lookup on pageDimS.
     */
    @Override
    public FpmOperateResult<ReportCalcModel> loadReportCalcModelByPageDim(IReportDataManager manager, List<Long> pageDimS, boolean isSmartVersion) {
        ReportCalcModel reportCalcModel = manager.getReportCalcModelByPageDim(pageDimS);
        if(reportCalcModel == null){
            // The system and report id come from the manager, so unlike loadReport the system is
            // not reloaded from the database here.
            FundPlanSystem system = manager.getSystem();
            Long reportId = manager.getReportId();
            // 刷新报表数据
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(reportId);
            if(!reportFpmOperateResult.isSuccess()){
                return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
            }
            Report report = reportFpmOperateResult.getData();
            // 智能版本
            if(isSmartVersion) {
                // 将参照期间粒度置为null，以执行全期间建账
                report.setReferencePeriodType(null);
                // 指标维度结构调整为只有计划金额
                ReportTemplate template = report.getTemplate();
                List<TemplateMetric> metrics = template.getMetrics();
                metrics = metrics.stream().filter(item -> item.getMetricType() == TemplateMetricType.PLANAMT)
                        .collect(Collectors.toList());
                template.setMetrics(metrics);
                IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory
                        .getReportSmartVersionExecutor(system, report, pageDimS);
                ReportModel reportModel = new ReportModel();
                reportExecutor.executeAction(reportModel);
                // The executor's calc models are stored into the existing manager, so cached data
                // for other pages is kept.
                manager.saveReportCalcModel(reportModel.getReportCalcModelList());
            } else {
                ReportDataManagerFactory.saveDataManagerForReport(manager, system, report, pageDimS);
            }
            reportCalcModel = ((ReportDataManager)manager).getCurrCalcModel();
        }
        return FpmOperateResult.success(reportCalcModel);
    }

    /**
     * Writes the manager's current cell data into a freshly loaded report and persists it. The
     * order is required: the report must be loaded first, and a receiver bound to it must be
     * created before reverseDataToReportDataReceiver copies the values. saveReport then persists
     * that same Report object. On success the same dataManager is returned, unchanged.
     */
    @Override
    public FpmOperateResult<IReportDataManager> saveReport(IReportDataManager dataManager) {
        StopWatchWithSummary.createUnstarted();
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(dataManager.getReportId());
        if(!reportFpmOperateResult.isSuccess()){
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        Report report = reportFpmOperateResult.getData();
        // 从DB中加载体系对象
        FundPlanSystem system = dimRepo.loadSystem(report.getSystemId());
        // An empty report model built from the system and report supplies the calc-model structure
        // the manager maps its values onto.
        ReportModel reportModel = ReportDataManagerFactory.createReportModelForReportV2(system, report);
        dataManager.reverseDataToReportDataReceiver(reportModel.getReportCalcModelList(), ReportDataReceiverFactory.createReportDataReceiver(report));
        FpmOperateResult<Report> saveResult = reportBizService.saveReport(report);
        if(!saveResult.isSuccess()){
            return FpmOperateResult.error(saveResult.getMessageList());
        }
        return FpmOperateResult.success(dataManager);
    }

    /**
     * Applies the edits to the manager and returns whatever values the manager then lists as
     * needing refresh, without touching the database.
     */
    @Override
    public FpmOperateResult<List<ReportCalcVal>> updateReportData(IReportDataManager dataManager, List<CellDataUpdateInfo> updateInfoList) {
        dataManager.updateCellData(updateInfoList);
        return FpmOperateResult.success(dataManager.getNeedUpdateValList());
    }

    /**
     * Converts pasted text into stored cell values according to each target cell's type. Empty
     * input and FIXED templates return an empty list and leave the manager untouched. Four passes
     * queue updates in order: counterparty-type multi-base-data cells, typed base-data cells,
     * untyped base-data cells, then enum cells. Everything is applied in one updateCellData call
     * at the end. Cells of any other type are not updated by this method.
     */
    @Override
    public FpmOperateResult<List<ReportCalcVal>> copyDataHandle(IReportDataManager manager, List<CopyDataInfo> copyDataInfoList) {
        if(CollectionUtils.isEmpty(copyDataInfoList) || manager.getReportTemplate().getTemplateType() == TemplateType.FIXED){
            return FpmOperateResult.success(new ArrayList<>(1));
        }
        // Null pasted values become an empty string so that the later toString().trim() calls on
        // them cannot throw.
        copyDataInfoList.stream().forEach(item -> {
            if(item.getVal() == null) {
                item.setVal("");
            }
        });
        // Only row numbers are collected, so getCurrRowData returns every cell in each pasted row.
        // This lets the counterparty-type pass find the counterparty-name cell of the same row
        // even when that cell was not pasted into.
        Set<Integer> rowSet = copyDataInfoList.stream().map(item -> item.getRow()).collect(Collectors.toSet());
        List<ReportCalcVal> dataValList = manager.getCurrRowData(rowSet);
        // 缓存数据，加快查找速度
        Map<Integer, Map<Integer, List<ReportCalcVal>>> colAndRowDataMap = dataValList.stream().collect(Collectors.groupingBy(ReportCalcVal::getCol, Collectors.groupingBy(ReportCalcVal::getRow)));
        // Pasted entries are indexed by column and then row, like the cached data. Where several
        // entries hit one cell, the type, base-data-update and enum passes use only the first,
        // while the base-data name query takes all of them.
        Map<Integer, Map<Integer, List<CopyDataInfo>>> colAndRowCopyDataMap = copyDataInfoList.stream().collect(Collectors.groupingBy(CopyDataInfo::getCol, Collectors.groupingBy(CopyDataInfo::getRow)));
        List<ReportCalcVal> needHandleDataList = new ArrayList<>(copyDataInfoList.size());
        // Every pasted position must exist in the current page's data, because both lookups are
        // dereferenced without a check.
        copyDataInfoList.stream().forEach(item -> {
            Map<Integer, List<ReportCalcVal>> rowDataMap = colAndRowDataMap.get(item.getCol());
            List<ReportCalcVal> reportCalcList = rowDataMap.get(item.getRow());
            needHandleDataList.addAll(reportCalcList);
        });
        List<CellDataUpdateInfo> updateInfoList = new ArrayList<>(needHandleDataList.size());
        // 处理单据类型数据
        FundPlanSystem system = manager.getSystem();
        Dimension opNameDim = system.getDetailDimensionByDetailType(DetailDimType.COUNTERPARTY_NAME);
        Dimension opTypeDim = system.getDetailDimensionByDetailType(DetailDimType.CONNTERPARTY_TYPE);
        List<ReportCalcVal> colDimValList = manager.getCurrColDimValList();
        // opNameCol stays -1 when the current column dimensions hold no counterparty-name column.
        // That disables the same-row name handling below.
        Optional<ReportCalcVal> opNameOptional = colDimValList.stream().filter(item -> item.getDimensionId().equals(opNameDim.getId())).findFirst();
        int opNameCol = -1;
        if(opNameOptional.isPresent()){
            ReportCalcVal reportCalcVal = opNameOptional.get();
            opNameCol = reportCalcVal.getCol();
        }
        // Only multi-base-data cells of the counterparty-type dimension take part in this pass.
        List<ReportCalcVal> opTypeDataList = needHandleDataList.stream().filter(item -> item.getValueType().getReportCellType() == ReportCellType.MUTI_BASE_DATA && item.getDimensionId().equals(opTypeDim.getId()))
                .collect(Collectors.toList());
        for (ReportCalcVal reportCalcVal : opTypeDataList) {
            int row = reportCalcVal.getRow();
            int col = reportCalcVal.getCol();
            ReportValueType valueType = reportCalcVal.getValueType();
            // The cell's value is a map from display text to a stored value. The trimmed pasted
            // text is looked up in it; for example, pasting " A " finds the entry stored under
            // "A".
            Map<String, Object> extMap = (Map<String, Object>) valueType.getValue();
            // 获取数据结构中的数据
            Map<Integer, List<CopyDataInfo>> colDataMap = colAndRowCopyDataMap.get(col);
            List<CopyDataInfo> copyDataInfoS = colDataMap.get(row);
            // 判断复制的数据是否在拓展单据类中
            if(CollectionUtils.isNotEmpty(copyDataInfoS)) {
                CopyDataInfo copyDataInfo = copyDataInfoS.get(0);
                String copyDataVal = copyDataInfo.getVal().toString().trim();
                Object newVal = null;
                Object key = extMap.get(copyDataVal);
                if (!Objects.isNull(key)) {
                    newVal = key;
                    // On a match, the row's counterparty-name cells get the same mapped value
                    // written directly into the cached value type. No update info is queued for
                    // those name cells.
                    if(opNameCol >= 0){
                        // 找到本行的对方名称
                        Map<Integer, List<ReportCalcVal>> opNameMap = colAndRowDataMap.get(opNameCol);
                        List<ReportCalcVal> reportCalcValS = opNameMap.get(row);
                        // 更新缓存数据中的一行数据，对方名称跟着变
                        reportCalcValS.stream().forEach(item -> item.getValueType().setValue(key));
                    }
                } else {
                    // 单据类型也没找到，对方名称、单据名称都设置为空
                    if (opNameCol >= 0) {
                        // 找到本行的对方名称
                        Map<Integer, List<ReportCalcVal>> opNameMap = colAndRowDataMap.get(opNameCol);
                        List<ReportCalcVal> reportCalcValS = opNameMap.get(row);
                        // 更新缓存数据中的一行数据，对方名称跟着变
                        reportCalcValS.stream().forEach(item -> {
                            // When the pasted text is not in the map, each counterparty-name cell
                            // in that row is queued to be cleared.
                            CellDataUpdateInfo cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(),null);
                            updateInfoList.add(cellDataUpdateInfo1);
                        });
                    }
                }
                // The type cell itself is queued with the mapped value, or with null when the text
                // matched nothing.
                CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(row, col, newVal);
                updateInfoList.add(cellDataUpdateInfo);
            }
        }
        // 处理基础资料类型
        List<ReportCalcVal> f7DataList = needHandleDataList.stream().filter(item -> item.getValueType().getReportCellType() == ReportCellType.BASE_DATA && !StringUtils.isEmpty(item.getValueType().getValue()))
                .collect(Collectors.toList());
        // Base-data cells whose value type names an entity are grouped by column and then by that
        // entity name. This gives one database query per column and entity rather than one per
        // cell.
        Map<Integer, List<ReportCalcVal>> f7ColMap = f7DataList.stream().collect(Collectors.groupingBy(item -> item.getCol()));
        Iterator<Map.Entry<Integer, List<ReportCalcVal>>> iterator = f7ColMap.entrySet().iterator();
        // 顶层循环
        while (iterator.hasNext()){
            Map.Entry<Integer, List<ReportCalcVal>> next = iterator.next();
            List<ReportCalcVal> currDataList = next.getValue();
            Map<Object, List<ReportCalcVal>> f7TypeColMap = currDataList.stream().collect(Collectors.groupingBy(item -> item.getValueType().getValue()));
            Iterator<Map.Entry<Object, List<ReportCalcVal>>> f7TypeIt = f7TypeColMap.entrySet().iterator();
            // 按照相同基础资料查询下方数据
            while (f7TypeIt.hasNext()){
                Map.Entry<Object, List<ReportCalcVal>> f7TypeNext = f7TypeIt.next();
                // f7对应的具体资料,组织单位、币别、部门等
                String f7EntityType = f7TypeNext.getKey().toString();
                // currDataList is reassigned to the inner group; the outer column list is not read
                // again after this point.
                currDataList = f7TypeNext.getValue();
                ReportCalcVal firstData = currDataList.get(0);
                // The query's name set is the union of all trimmed pasted texts for the group's
                // cells, with duplicates removed.
                Set<String> nameSet = new HashSet<>(16);
                currDataList.stream().forEach(item -> {
                    Map<Integer, List<CopyDataInfo>> copyDataColMap = colAndRowCopyDataMap.get(item.getCol());
                    List<CopyDataInfo> copyDataInfoS1 = copyDataColMap.get(item.getRow());
                    nameSet.addAll(copyDataInfoS1.stream().map(o -> o.getVal().toString().trim()).collect(Collectors.toSet()));
                });
                // The filter is built from the group's first cell only. Because the public
                // getF7Filter reloads the report, it runs once per group. Passing null for name
                // adds no like condition.
                FpmOperateResult<List<QFilter>> f7Filter = getF7Filter(manager, firstData.getRow(), firstData.getCol(), null);
                List<QFilter> filter = f7Filter.getData();
                // 增加过滤条件
                QFilter nameQFilter = new QFilter("name","in", nameSet);
                // The private getF7Filter builds a new ArrayList on each call, so adding the name
                // condition affects only this query.
                filter.add(nameQFilter);
                // 查询数据库
                DynamicObjectCollection dbDataColl = QueryServiceHelper.query(f7EntityType, "id,name",
                        filter.toArray(new QFilter[0]));
                // 构建名称和id map
                Map<String, DynamicObject> nameAndIdMap = dbDataColl.stream().collect(
                        Collectors.toMap(item -> item.getString("name")
                        , Function.identity()
                        , (k1, k2) -> k1));
                // If several records share a name, the first one returned by the query wins,
                // through the (k1, k2) -> k1 merge. Each cell takes the id of the record matching
                // its first pasted text, trimmed; if nothing matched, the cell is queued as null.
                // Pasting "X" where no record named "X" passes the filter therefore clears the
                // cell.
                currDataList.stream().forEach(item -> {
                    Map<Integer, List<CopyDataInfo>> copyDataRowMap = colAndRowCopyDataMap.get(item.getCol());
                    List<CopyDataInfo> copyDataInfoS1 = copyDataRowMap.get(item.getRow());
                    String val = copyDataInfoS1.get(0).getVal().toString();
                    val = val.trim();
                    DynamicObject dbData = nameAndIdMap.get(val);
                    CellDataUpdateInfo cellDataUpdateInfo1 = null;
                    if(dbData != null){
                        cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), dbData.getLong("id"));
                    } else {
                        cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), null);
                    }
                    updateInfoList.add(cellDataUpdateInfo1);
                });
            }
        }

        // 处理未定义基础资料类型（不是拓展枚举类型）
        List<ReportCalcVal> f7NoTypeDataList = needHandleDataList.stream()
                .filter(item -> item.getValueType().getReportCellType() == ReportCellType.BASE_DATA && StringUtils.isEmpty(item.getValueType().getValue()))
                .collect(Collectors.toList());
        // Base-data cells without an entity name cannot be looked up, so they are queued as null
        // whatever text was pasted.
        for (ReportCalcVal reportCalcVal : f7NoTypeDataList) {
            // 直接置为null
            CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(reportCalcVal.getRow(), reportCalcVal.getCol(), null);
            updateInfoList.add(cellDataUpdateInfo);
        }

        // 处理枚举值
        List<ReportCalcVal> enumDataList = needHandleDataList.stream().filter(item -> item.getValueType().getReportCellType() == ReportCellType.ENUM)
                .collect(Collectors.toList());
        // Enum cells are grouped by column. The first cell's value map is then used as the allowed
        // set for every cell in that column.
        Map<Integer, List<ReportCalcVal>> enumDataColMap = enumDataList.stream().collect(Collectors.groupingBy(item-> item.getCol()));
        // 顶层循环
        Iterator<Map.Entry<Integer, List<ReportCalcVal>>> enumDataColMapIterator = enumDataColMap.entrySet().iterator();
        while (enumDataColMapIterator.hasNext()){
            Map.Entry<Integer, List<ReportCalcVal>> next = enumDataColMapIterator.next();
            List<ReportCalcVal> currColDataList = next.getValue();
            ReportCalcVal firstData = currColDataList.get(0);
            Map<String, String> enumValueMap = (Map<String, String>)firstData.getValueType().getValue();
            currColDataList.stream().forEach(item -> {
                Map<Integer, List<CopyDataInfo>> copyDataRowMap = colAndRowCopyDataMap.get(item.getCol());
                List<CopyDataInfo> copyDataInfoS1 = copyDataRowMap.get(item.getRow());
                String val = copyDataInfoS1.get(0).getVal().toString();
                CellDataUpdateInfo cellDataUpdateInfo1 = null;
                // Unlike the base-data path, the text is matched against the map keys without
                // trimming, and the key text itself is stored. With keys "1" and "2", pasting "2"
                // stores "2", while pasting " 2" stores null.
                if(enumValueMap.containsKey(val)){
                    cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), val);
                } else {
                    cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), null);
                }
                updateInfoList.add(cellDataUpdateInfo1);
            });
        }
        // Updates are applied in the order the passes queued them.
        manager.updateCellData(updateInfoList);
        return FpmOperateResult.success(manager.getNeedUpdateValList());
    }

    /**
     * Loads a light copy of the report with only its period members and report period type. It
     * then takes the first result, so the report id must exist. It builds the filter from the
     * manager's current column dimensions and the cell at row and col, adding a name-contains
     * condition when name is non-empty.
     */
    @Override
    public FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManager manager, int row, int col,  String name) {
        Long reportId = manager.getReportId();
        // 加载报表模板
        Set<Long> reportIdSet = new HashSet<>();
        reportIdSet.add(reportId);
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedPeriodMember(true);
        reportNeedPropDTO.setNeedReportPeriodType(true);
        // 报表模板--行--列取出来
        List<Report> reportS = reportRep.loadSimpleReport(reportIdSet, reportNeedPropDTO);
        Report report = reportS.get(0);
        // 当前页签列维度
        List<ReportCalcVal> currColDimValList = manager.getCurrColDimValList();
        ReportCalcVal currData = manager.getCurrData(row, col);
        return FpmOperateResult.success(getF7Filter(report,currColDimValList, report.getTemplate(), currData, name));
    }

    /**
     * Loads the report through the repository and audits it. On failure the business service's
     * result is returned as is, and the manager stays alive. On success the old manager is
     * destroyed and a new one is built for the report's first page, reusing its page id.
     */
    @Override
    public FpmOperateResult<IReportDataManager> audit(IReportDataManager manager) {
        // The system is read before destroy and reused for the new manager, not reloaded from the
        // database.
        FundPlanSystem system = manager.getSystem();
        Report report = reportRep.loadReport(manager.getReportId());
        FpmOperateResult fpmOperateResult = reportBizService.auditReport(report, ReportOpType.SERVICE);
        if (!fpmOperateResult.isSuccess()) {
            return fpmOperateResult;
        }
        manager.destroy();

        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(report.getId());
        if(!reportFpmOperateResult.isSuccess()){
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        report = reportFpmOperateResult.getData();
        ReportDataManager managerResult = (ReportDataManager) ReportDataManagerFactory.createDataManagerForFirstReport(system, report, manager.getPageId());
        return FpmOperateResult.success(managerResult);
    }

    /**
     * Same pattern as audit, but calling unAuditReport; no cell data is written to the report
     * first.
     */
    @Override
    public FpmOperateResult<IReportDataManager> unAudit(IReportDataManager manager) {
        FundPlanSystem system = manager.getSystem();
        Report report = reportRep.loadReport(manager.getReportId());
        FpmOperateResult fpmOperateResult = reportBizService.unAuditReport(report, ReportOpType.SERVICE);
        if (!fpmOperateResult.isSuccess()) {
            return fpmOperateResult;
        }
        manager.destroy();

        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(report.getId());
        if(!reportFpmOperateResult.isSuccess()){
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        report = reportFpmOperateResult.getData();
        ReportDataManager managerResult = (ReportDataManager)ReportDataManagerFactory.createDataManagerForFirstReport(system, report, manager.getPageId());
        return FpmOperateResult.success(managerResult);
    }

    /**
     * Unlike audit, unAudit and unSubmit, this first copies the manager's current cell data into
     * the loaded report, as saveReport does. Unsaved edits are therefore part of what is
     * submitted.
     */
    @Override
    public FpmOperateResult<IReportDataManager> submit(IReportDataManager manager) {
        FundPlanSystem system = manager.getSystem();
        // 反向填充数据
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(manager.getReportId());
        if(!reportFpmOperateResult.isSuccess()){
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        Report report = reportFpmOperateResult.getData();
        ReportModel reportModel = ReportDataManagerFactory.createReportModelForReportV2(system, report);
        manager.reverseDataToReportDataReceiver(reportModel.getReportCalcModelList(), ReportDataReceiverFactory.createReportDataReceiver(report));
        FpmOperateResult fpmOperateResult = reportBizService.submitReport(report, ReportOpType.SERVICE);
        if (!fpmOperateResult.isSuccess()) {
            return fpmOperateResult;
        }
        // The manager is destroyed only after a successful submit, so on failure the caller's
        // manager and its edits remain usable.
        manager.destroy();

        reportFpmOperateResult = reportBizService.loadReport(report.getId());
        if(!reportFpmOperateResult.isSuccess()){
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        report = reportFpmOperateResult.getData();
        ReportDataManager managerResult = (ReportDataManager)ReportDataManagerFactory.createDataManagerForFirstReport(system, report, manager.getPageId());
        return FpmOperateResult.success(managerResult);
    }

    /**
     * Same pattern as unAudit, calling unSubmitReport; the manager's cell data is not written
     * back.
     */
    @Override
    public FpmOperateResult<IReportDataManager> unSubmit(IReportDataManager manager) {
        FundPlanSystem system = manager.getSystem();
        Report report = reportRep.loadReport(manager.getReportId());
        FpmOperateResult fpmOperateResult = reportBizService.unSubmitReport(report, ReportOpType.SERVICE);
        if (!fpmOperateResult.isSuccess()) {
            return fpmOperateResult;
        }
        manager.destroy();

        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(report.getId());
        if(!reportFpmOperateResult.isSuccess()){
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        report = reportFpmOperateResult.getData();
        ReportDataManager managerResult = (ReportDataManager) ReportDataManagerFactory.createDataManagerForFirstReport(system, report, manager.getPageId());
        return FpmOperateResult.success(managerResult);
    }

    /**
     * Releases the manager's data and always reports success.
     */
    @Override
    public FpmOperateResult<Void> closeReportPlan(IReportDataManager manager) {
        manager.destroy();

        return FpmOperateResult.success();
    }

    /**
     * The event parameters are a list of row numbers; nulls and row 0 are dropped and the rest
     * sorted ascending. The method moves every row below a deleted one up by one. It parks each
     * deleted row, emptied, at the template's maximum line count. It then updates the manager and
     * returns regenerated spreadsheet cells for all affected rows.
     */
    @Override
    public FpmOperateResult<List<Cell>> deleteRows(IReportDataManager manager, AskExecuteEvent event) {
        FpmOperateResult<List<Cell>> result = FpmOperateResult.success();
        // 待删除的行
        List<Integer> rows = ((List<Integer>) event.getParams()).stream()
                .filter(Objects::nonNull)
                .filter(o -> o != 0)
                .sorted()
                .collect(Collectors.toList());
        List<Cell> updateCells = new ArrayList<>(10);
        // 为空直接返回
        if (rows == null || rows.size() == 0) {
            result.setData(updateCells);
            return result;
        }
        // 所有行
        Set<Integer> needRows = new HashSet<>(10);
        // needRows covers the first deleted row through the maximum line count, inclusive. For
        // example, deleting rows 3 and 5 with a maximum of 10 gives rows 3 to 10.
        for (int index = rows.get(0); index <= manager.getReportTemplate().getMaxLineCount(); index++) {
            needRows.add(index);
        }
        // 判断待删除行是否有超过最大行的，有的话终止删除
        List<Integer> collect = rows.stream().filter(index -> index > manager.getReportTemplate().getMaxLineCount())
                .map(integer -> integer + 1).collect(Collectors.toList());
        // Any requested row above the maximum aborts the whole deletion. The message shows each
        // such row plus one, so row 12 with a maximum of 10 is reported as 13.
        if (CollectionUtils.isNotEmpty(collect)) {
            // 第x、x行
            String moreThanMaxLines = collect.stream().map(integer -> integer.toString()).collect(Collectors.joining("、"));
            String errorMessage = ResManager.loadKDString("待删除的第%s行大于明细表模板设置的最大行数：%s，请确认后再操作", "ReportManageService_0", "tmc-fpm-business",
                    moreThanMaxLines, manager.getReportTemplate().getMaxLineCount());
            return FpmOperateResult.error(errorMessage);
        }

        // 取从第一行开始的之后的所有行，包括待删除的行
        List<List<ReportCalcVal>> temp = new LinkedList<>();
        // The TreeMap keeps the groups in ascending row order. The index arithmetic below needs
        // every row from the first deleted row up to the maximum to have data, so that a list
        // position equals row minus the first row.
        manager.getCurrRowData(needRows).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o -> o.getRow(), TreeMap::new, Collectors.toList()))
                .forEach((integer, reportCalcVals) -> {
                    temp.add(reportCalcVals);
                });
        // 待删除的排序（降序），删除行
        rows = rows.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        // 待修改数据，退格行
        Integer firstPos = needRows.stream().sorted().findFirst().get();
        // Deleting from the highest row down keeps the remaining targets' positions valid. A
        // deletion only shifts rows below it, and the re-sort after each step restores position
        // equals row minus firstPos.
        List<List<ReportCalcVal>> waitUpdateCalcValLst = new LinkedList<>(temp);
        // Trace with rows 5 and 3, firstPos 3, maximum 10. Deleting 5 (index 2) moves rows 6-10 to
        // 5-9, and row 5's cells go to row 10 and are cleared. Deleting 3 (index 0) moves
        // everything after it up one, including the cleared row to 9. Row 3 goes to 10, cleared.
        // The result is old rows 4 and 6-10 at rows 3-8, with empty rows at 9 and 10.
        for (Integer row : rows) {
            Integer index = row - firstPos;
            // 待删除的数据
            List<ReportCalcVal> delReportCalcVals = waitUpdateCalcValLst.get(index);
            logger.info(String.format("当前删除 %s 行，删除的数据为：%s", row, LoggerPrintHelper.printObjectLoggerByToString(delReportCalcVals)));
            // 从要删除的后一行开始循环，后面的行都前移一行
            for (int i = index + 1; i < waitUpdateCalcValLst.size(); i++) {
                List<ReportCalcVal> changeRowCalcDataVal = waitUpdateCalcValLst.get(i);
                for (ReportCalcVal reportCalcVal : changeRowCalcDataVal) {
                    reportCalcVal.setRow(reportCalcVal.getRow() - 1);
                }
            }
            // 把当前删除行的数据移到最大行上并清空
            for (ReportCalcVal reportCalcVal : delReportCalcVals) {
                // The deleted row's cells are parked on the last allowed row with value and
                // display cleared, so the row count of the template stays constant.
                reportCalcVal.setRow(manager.getReportTemplate().getMaxLineCount());
                reportCalcVal.setValue(null);
                reportCalcVal.setDisplayVal(null);
            }
            // 重新排序
            waitUpdateCalcValLst = waitUpdateCalcValLst.stream().sorted((a, b) -> {
                return a.get(0).getRow() - b.get(0).getRow();
            }).collect(Collectors.toList());
        }
        // Every cell from the first deleted row to the maximum is sent as an update with its new
        // row and value. The same cells are regenerated as spreadsheet Cells for the page.
        List<ReportCalcVal> needUpdateCells = waitUpdateCalcValLst.stream().filter(Objects::nonNull)
                .flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toList());
        List<CellDataUpdateInfo> updateInfoList = needUpdateCells.stream().filter(Objects::nonNull)
                .map(o -> new CellDataUpdateInfo(o.getRow(), o.getCol(), o.getValue())).collect(Collectors.toList());
        manager.updateCellData(updateInfoList);
        // 通过行列直接更新报表 cell 中的数据
        List<Cell> cells = SpreadDataGeneratorFactory.createReportDataGenerator().generate(needUpdateCells);
        result.setData(cells);
        return result;
    }

    /**
     * Requires an enabled plan match rule for the system on "fpm_inoutcollect"; without one an
     * error is returned before anything changes. After the business service fetches values into
     * the report, the report is reloaded. The same manager is then rebuilt for its current page
     * dimensions, so the caller keeps its object and page.
     */
    @Override
    public FpmOperateResult<IReportDataManager> smartGetVal(IReportDataManager manager, boolean isSyncPlanAmt){
        FundPlanSystem system = manager.getSystem();
        ReportTemplate reportTemplate = manager.getReportTemplate();
        BillMatchRule billMatchRule = controlRepository.loadPlanMatchRule("fpm_inoutcollect", system.getId());
        if(billMatchRule == null){
            return FpmOperateResult.error(ResManager.loadKDString("执行失败，体系下无可用状态的计划编制业务取数规则，请检查相关配置", "ReportManageService_1", "tmc-fpm-business"));
        }
        List<TemplateDim> templateDimList = reportTemplate.getAllTemplateDim();
        Report report = reportRep.loadReport(manager.getReportId());
        FpmOperateResult<Report> smartGetValResult = reportBizService.smartGetVal(billMatchRule, report, system, templateDimList, isSyncPlanAmt);
        if(!smartGetValResult.isSuccess()){
            return FpmOperateResult.error(smartGetValResult.getMessageList());
        }
        // 重新加载智能取值后的报表数据
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(manager.getReportId());
        if(!reportFpmOperateResult.isSuccess()){
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        report = reportFpmOperateResult.getData();
        // 利用旧的数据管理对象重新加载报表数据
        List<ReportCalcVal> currPageDimValList = manager.getCurrPageDimValList();
        // Page dimension cell values are cast to Long, so each must hold a member id as a Long.
        List<Long> pageDimS = currPageDimValList.stream().map(item -> (Long)item.getValue()).collect(Collectors.toList());
        ReportDataManagerFactory.saveDataManagerForReport(manager, system, report, pageDimS);
        return FpmOperateResult.success(manager);
    }

    /**
     * Conditions are added only when exactly one column dimension sits on the cell's column;
     * otherwise the list holds at most the name condition. For a non-detail dimension the ids are
     * limited, and system and dimension-type conditions are added. For a detail dimension only
     * base-data cells get an enable = "1" condition.
     */
    private List<QFilter> getF7Filter(Report report, List<ReportCalcVal> colDimValList, ReportTemplate template, ReportCalcVal reportCalcVal, String name) {
        List<QFilter> qFilterList = new ArrayList<>();
        // 获取当前列对应的数据
        List<ReportCalcVal> currColDimList = colDimValList.stream().filter(item -> reportCalcVal.getCol() == item.getCol()).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(colDimValList) && currColDimList.size() == 1){
            ReportCalcVal currCol = currColDimList.get(0);
            List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
            // 获取当前列对应的维度
            TemplateDim currColTemplateDim = allTemplateDim.stream().filter(item -> item.getDimensionId().equals(currCol.getDimensionId())).findFirst().get();
            // 根据维度过滤条件
            if(DimensionType.DETAILDIM != currColTemplateDim.getDimType()){
                // The dimension type's number and the report's system id restrict the lookup to
                // members of this system and type.
                DimensionType dimType = currColTemplateDim.getDimType();
                // 如果是期间维度，加载报表的最小期间行
                List<Long> memberScope = currColTemplateDim.getMemberScope();
                if(DimensionType.PERIOD == currColTemplateDim.getDimType()){
                    List<PeriodMember> periodMemberList = report.getPeriodMemberList();
                    List<Object> periDimValList;
                    // With no detail period type the report's own period members are allowed.
                    // Otherwise all child members of each period member are used instead of the
                    // members themselves.
                    PeriodType tDetailPeriodType = report.getReportPeriodType().getDetailPeriodType();
                    if(tDetailPeriodType == null){
                        periDimValList = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
                    } else {
                        periDimValList = periodMemberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
                    }
                    qFilterList.add(new QFilter("id", "in", periDimValList));
                } else {
                    // For other non-detail dimensions the template's member scope for that
                    // dimension is the allowed id list.
                    qFilterList.add(new QFilter("id", "in", memberScope));
                }
                qFilterList.add(new QFilter("bodysystem", "=",report.getSystemId()));
                qFilterList.add(new QFilter("dimtype","=", dimType.getNumber()));
            } else {
                ReportValueType valueType = reportCalcVal.getValueType();
                ReportCellType reportCellType = valueType.getReportCellType();
                if(reportCellType == ReportCellType.BASE_DATA) {
                    qFilterList.add(new QFilter("enable", "=", "1"));
                }
            }
        }
        // 加上用户输入的过滤条件
        if(EmptyUtil.isNotEmpty(name)){
            qFilterList.add(new QFilter("name", "like", "%" + name + "%"));
        }
        return qFilterList;
    }
}
