/*
 * Keeps the working state of a fund plan report page in a distributed sessionless cache, so the
 * page object itself only carries keys and indexes. Each saved ReportCalcModel takes the next
 * index. Its page, row and column dimension values and its data values, split by row, are written
 * as string lists under keys built from pageId, that index and a mark. The template and plan
 * system are stored once per page. getReportCalcModelByPageDim makes an index current, and the
 * index-less reads and writes then act on that model; releaseCache drops every key in
 * allRedisKeys.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;
import kd.tmc.fpm.business.spread.formula.FormulaManagerFactory;
import kd.tmc.fpm.business.spread.formula.IFormulaManager;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * <pre>
 *     保存一张页面对应的报表计算集合，其中分别保存多个ReportCalcModel，
 *  数据以页面标识和序号为键存放在分布式缓存中。
 * </pre>
 */
public class ReportPlanRepository implements IReportPlanRepository, Serializable {

    /**
     * Only stored and exposed through its accessors here; no cache key uses it.
     */
    private Long reportId;
    /**
     * 页面标识
     */
    private String pageId;
    /**
     * 当前报表计算模型在缓存中的序号
     */
    private Integer currIndex;
    /**
     * <PageDimComStr, index><br>
     * index即为报表计算模型在缓存中的序号
     */
    private Map<String, Integer> pageDimAndIndexMap;
    /**
     * 缓存对象（分布式无会话缓存）
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(ReportPlanRepository.class.getSimpleName());
    /**
     * 存放所有Redis的Key
     */
    private Set<String> allRedisKeys = new HashSet<>(10);

    private static final Log logger = LogFactory.getLog(ReportPlanRepository.class);

    /**
     * Leaves pageId, currIndex and pageDimAndIndexMap null, so the setters must fill them before
     * any key is built or any page dimension is looked up.
     */
    public ReportPlanRepository() {
    }

    public ReportPlanRepository(Long reportId, String pageId) {
        super();
        this.reportId = reportId;
        /*
         * 初始化为-1，当运行到saveReportCalcModel，将会自增到0，这样实际存储的位置是从0开始，与getReportCalcModelByPageDim、getAllCalcModel保持一致。
         */
        this.currIndex = -1;
        this.pageId = pageId;
        this.pageDimAndIndexMap = new HashMap<>();
    }

    @Override
    public ReportCalcModel getReportCalcModelByPageDim(List<Long> pageDimS) {
        // The lookup key is the sorted, underscore-joined id string, so the order of pageDimS does
        // not matter; an unknown combination returns null and leaves currIndex unchanged.
        String key = getDimCompStr(pageDimS);
        Integer index = this.pageDimAndIndexMap.get(key);
        if (index == null) {
            return null;
        }
        // From here on, getCurrRowData, getCurrColDimData, getFormulaManager, updateReportCalcVal
        // and saveFormulaManger all act on this model.
        this.currIndex = index;
        ReportCalcModel reportCalcModel = buildCurrReportCalcModel(index);
        return reportCalcModel;
    }

    @Override
    public List<ReportCalcModel> getAllCalcModel() {
        // Indexes are sorted ascending, so models come back in save order; a page dimension
        // combination saved twice maps only to its newer index, so the older copy is not returned.
        // currIndex is not changed here.
        List<Integer> indexs = this.pageDimAndIndexMap.entrySet().stream().filter(Objects::nonNull).map(o -> o.getValue()).sorted().collect(Collectors.toList());
        if (EmptyUtil.isEmpty(indexs)) {
            // Returns null rather than an empty list when nothing has been saved.
            return null;
        }
        List<ReportCalcModel> reportCalcModelList = new ArrayList<>(indexs.size());
        for (Integer index : indexs) {
            ReportCalcModel reportCalcModel = buildCurrReportCalcModel(index);
            reportCalcModelList.add(reportCalcModel);
        }
        return reportCalcModelList;
    }

    @Override
    public List<ReportCalcVal> getCurrRowData(int row) {
        // For pageId "p1", current index 0 and row 3 this reads "p1.0.datadim.3row.cache"; a row
        // with nothing cached gives an empty list.
        String redisKeyOfCurrRow = getRedisKey(String.format("datadim.%srow", row), this.currIndex,false);
        return getDimDataFormCache(redisKeyOfCurrRow);
    }

    @Override
    public ReportCalcVal getCurrRowColData(int row, int col) {
        List<ReportCalcVal> currRowDataLst = getCurrRowData(row);
        // Searches only the current row's values by column; the first match wins and null is
        // returned when no value has that column.
        ReportCalcVal reportCalcVal = currRowDataLst.stream().filter(Objects::nonNull)
                .filter(calcVal -> calcVal.getCol() == col)
                .findFirst().map(o -> o).orElseGet(() -> null);
        return reportCalcVal;
    }

    @Override
    public IFormulaManager getFormulaManager() {
        // 根据当前序号获取缓存中序列化的公式管理器
        String formulaManagerRedisKey = getRedisKey("formula.manager", this.currIndex,false);
        // The manager is kept as one serialized string and rebuilt by FormulaManagerFactory on
        // every call, so changes to the returned object are stored only once saveFormulaManger
        // writes it back.
        String formulaManagerJson = (String) cache.get(formulaManagerRedisKey);
        IFormulaManager iFormulaManager = FormulaManagerFactory.fromSerializeString(formulaManagerJson);
        return iFormulaManager;
    }

    @Override
    public ReportTemplate getReportTemplate() {
        // Template and system keys carry no index, so one copy serves every model of the page.
        String reportTempRedisKey = getRedisKey("report.template",null,true);
        String reportTempJson = (String) cache.get(reportTempRedisKey);
        return FpmSerializeUtil.deserialize(reportTempJson, ReportTemplate.class);
    }

    @Override
    public FundPlanSystem getSystem() {
        String systemRedisKey = getRedisKey("fundplansystem",null,true);
        String fundSystemJson = (String) cache.get(systemRedisKey);
        return FpmSerializeUtil.deserialize(fundSystemJson, FundPlanSystem.class);
    }

    @Override
    public void saveReportCalcModel(ReportCalcModel reportCalcModel) {
        /*
         *  保存一个ReportCalcModel，依次存放:
         *  1、pageDim
         *  2、rowDim
         *  3、colDim
         *  4、按行分组的数据，每行单独存放，并存放所有行数据的key
         */
        this.currIndex++;

        //存放pageDim
        String pageRedisKey = getRedisKey("pagedim", this.currIndex,false);
        // 将对应的json对象放入缓存中
        List<String> pageDimJsons = reportCalcModel.getPageDimValList().stream().filter(Objects::nonNull)
                .map(val -> FpmSerializeUtil.serialize(val)).collect(Collectors.toList());
        // Each key is cleared before its list is written, so it holds only this save's values; an
        // empty list is not written at all, which leaves the key absent.
        cache.remove(pageRedisKey);
        setRedisCacheOfList(pageRedisKey,"saveReportCalcModel-pageDim", pageDimJsons.toArray(new String[0]));
        // 存放rowDim
        String rowRedisKey = getRedisKey("rowdim", this.currIndex,false);
        List<String> rowDimJsons = reportCalcModel.getRowDimValList().stream().filter(Objects::nonNull)
                .map(val -> FpmSerializeUtil.serialize(val)).collect(Collectors.toList());
        cache.remove(rowRedisKey);
        setRedisCacheOfList(rowRedisKey,"saveReportCalcModel-rowDim", rowDimJsons.toArray(new String[0]));
        // 存放colDim
        String colRedisKey = getRedisKey("coldim", this.currIndex,false);
        List<String> colDimJsons = reportCalcModel.getColDimValList().stream().filter(Objects::nonNull)
                .map(val -> FpmSerializeUtil.serialize(val)).collect(Collectors.toList());
        cache.remove(colRedisKey);
        setRedisCacheOfList(colRedisKey,"saveReportCalcModel-colDim", colDimJsons.toArray(new String[0]));

        // 根据List<ReportCalcVal>中行，按行分组，每行单独存放
        List<ReportCalcVal> dataCalcValLst = reportCalcModel.getDataValList();
        // Nulls are dropped and values are grouped by row number, so values in rows 1 and 4 under
        // index 2 go to "….2.datadim.1row.cache" and "….2.datadim.4row.cache".
        Map<Integer, List<ReportCalcVal>> reportCalcValsByRow = dataCalcValLst.stream().filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o -> o.getRow()));
        Set<Map.Entry<Integer, List<ReportCalcVal>>> reportCalcValsByRowSet = reportCalcValsByRow.entrySet();
        List<String> cacheOfRowDataCacheKeys = new ArrayList<>(reportCalcValsByRowSet.size());
        for (Map.Entry<Integer, List<ReportCalcVal>> reportCalcValsEntry : reportCalcValsByRowSet) {
            Integer row = reportCalcValsEntry.getKey();
            List<ReportCalcVal> reportCalcValsOfRow = reportCalcValsEntry.getValue();
            String redisKeyOfCurrRow = getRedisKey(String.format("datadim.%srow", row), this.currIndex,false);
            cacheOfRowDataCacheKeys.add(redisKeyOfCurrRow);
            List<String> cacheDatas = reportCalcValsOfRow.stream().filter(Objects::nonNull)
                    .map(val -> FpmSerializeUtil.serialize(val)).collect(Collectors.toList());
            cache.remove(redisKeyOfCurrRow);
            setRedisCacheOfList(redisKeyOfCurrRow,"saveReportCalcModel",cacheDatas.toArray(new String[0]));
        }
        // 存放所有行数据的key，用于获取每行的数据
        String allRowKey = getRedisKey("allrowkey", this.currIndex,false);
        // buildCurrReportCalcModel walks this list of row keys to gather data values, so only rows
        // listed here are read back as part of the model.
        cache.remove(allRowKey);
        setRedisCacheOfList(allRowKey,"saveReportCalcModel", cacheOfRowDataCacheKeys.toArray(new String[0]));

        // 最后更新pageDimAndIndexMap属性
        List<Long> dimValList = reportCalcModel.getPageDimValList().stream().filter(Objects::nonNull)
                .map(o1 -> Long.valueOf(o1.getValue().toString()))
                .collect(Collectors.toList());
        // The map is updated only after all lists are written. Each page dimension value must hold
        // a number, since it is parsed with Long.valueOf. A repeated combination is pointed at the
        // new index, and the old index's keys stay cached until releaseCache.
        String dimCompStr = getDimCompStr(dimValList);
        this.pageDimAndIndexMap.put(dimCompStr, this.currIndex);
    }

    @Override
    public void updateReportCalcVal(List<ReportCalcVal> reportCalcValList) {
        // Null or empty input writes nothing.
        if (EmptyUtil.isEmpty(reportCalcValList)) {
            return;
        }
        // 按行分组 并对每行进行更新
        Map<Integer, List<ReportCalcVal>> calcValByRow = reportCalcValList.stream().filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o -> o.getRow()));
        Set<Map.Entry<Integer, List<ReportCalcVal>>> calcValByRowEntries = calcValByRow.entrySet();
        for (Map.Entry<Integer, List<ReportCalcVal>> entry : calcValByRowEntries) {
            int row = entry.getKey();
            List<ReportCalcVal> needUpdateCalcVal = entry.getValue();
            // 获取当前行的redisKey
            String redisKey = getRedisKey(String.format("datadim.%srow", row), this.currIndex,false);
            // 获取redisKey中对应的json数据
            Set<ReportCalcVal> clacValsForCache = new HashSet<>(getDimDataFormCache(redisKey));
            // add returns false when an equal value (by ReportCalcVal.equals) is already cached,
            // and that cached copy is removed. addAll below then puts the incoming instance in its
            // place, so equal values are replaced and new ones are added. The stored order follows
            // the set, not the input.
            for (ReportCalcVal calcVal : needUpdateCalcVal) {
                if (!clacValsForCache.add(calcVal)) {
                    clacValsForCache.remove(calcVal);
                }
            }
            clacValsForCache.addAll(needUpdateCalcVal);
            // 将对应的json对象放入缓存中
            List<String> datas = clacValsForCache.stream().filter(Objects::nonNull)
                    .map(val -> FpmSerializeUtil.serialize(val)).collect(Collectors.toList());
            // The whole row list is rewritten; a row with no earlier cache entry ends up holding
            // only the incoming values.
            removeCacheField(redisKey);
            setRedisCacheOfList(redisKey,"updateReportCalcVal",datas.toArray(new String[0]));
        }
    }

    /**
     * Deletes a single key.
     */
    private void removeCacheField(String redisKey){
        cache.remove(redisKey);
    }

    @Override
    public void saveFormulaManger(IFormulaManager manager) {
        // Uses currIndex, so the manager must be saved after saveReportCalcModel or
        // getReportCalcModelByPageDim has selected the model it belongs to.
        String formulaManagerRedisKey = getRedisKey("formula.manager", this.currIndex,false);
        cache.remove(formulaManagerRedisKey);
        setRedisCache(formulaManagerRedisKey,manager.serialize(),"updateFormulaManger");
    }

    @Override
    public void saveReportTemplate(ReportTemplate template) {
        String reportTempRedisKey = getRedisKey("report.template",null,true);
        cache.remove(reportTempRedisKey);
        setRedisCache(reportTempRedisKey,FpmSerializeUtil.serialize(template),"saveReportTemplate");
    }

    @Override
    public void saveSystem(FundPlanSystem system) {
        String sysRedisKey = getRedisKey("fundplansystem",null,true);
        cache.remove(sysRedisKey);
        setRedisCache(sysRedisKey,FpmSerializeUtil.serialize(system),"saveSystem");
    }

    @Override
    public String serialize() {
        // The string holds this object's fields, such as pageId, currIndex, the index map and the
        // tracked keys; the report data stays in the cache and is found again through those keys.
        return FpmSerializeUtil.serialize(this);
    }

    @Override
    public IReportPlanRepository deserialize(String jsonStr) {
        // Builds and returns a new instance; this object is not changed.
        return FpmSerializeUtil.deserialize(jsonStr, ReportPlanRepository.class);
    }

    @Override
    public void releaseCache() {
        // Every saved model is released, whichever of them is current after page switches.
        for (Integer index : new HashSet<>(this.pageDimAndIndexMap.values())) {
            // Each distinct saved index has its formula manager rebuilt from the cache and
            // destroyed. This must happen before the removal below, which deletes the keys the
            // manager strings are read from.
            IFormulaManager formulaManagerByIndex = this.getFormulaManagerByIndex(index);
            formulaManagerByIndex.destroy();
        }
        // Removes in one call every key this instance has built, including keys that were only
        // read.
        cache.remove(allRedisKeys.toArray(new String[0]));
    }

    @Override
    public List<ReportCalcVal> getCurrColDimData() {
        // Column dimension values of the current model; empty when none are cached.
        return getDimDataFormCache(getRedisKey("coldim", this.currIndex,false));
    }

    @Override
    public List<ReportCalcVal> getCurrPageDimData() {
        return getDimDataFormCache(getRedisKey("pagedim", this.currIndex,false));
    }

    /**
     * Reads the four parts stored at the given index without touching currIndex. Data values are
     * concatenated row by row in the order of the stored row-key list.
     */
    private ReportCalcModel buildCurrReportCalcModel(Integer index) {
        ReportCalcModel reportCalcModel = new ReportCalcModel();
        // 获取pageDim的值并set到reportCalcModel对象中
        String pageDimRedisKey = getRedisKey("pagedim", index,false);
        reportCalcModel.setPageDimValList(getDimDataFormCache(pageDimRedisKey));
        // 获取rowDim的值并set到reportCalcModel对象中
        String rowDimRedisKey = getRedisKey("rowdim", index,false);
        reportCalcModel.setRowDimValList(getDimDataFormCache(rowDimRedisKey));
        // 获取colDim的值并set到reportCalcModel对象中
        String colDimRedisKey = getRedisKey("coldim", index,false);
        reportCalcModel.setColDimValList(getDimDataFormCache(colDimRedisKey));
        // 获取dataDim的值并set到reportCalcModel对象中
        String allDataDimsRedisKey = getRedisKey("allrowkey", index,false);
        String[] allDataDimsRedisKeys = cache.getList(allDataDimsRedisKey);
        List<ReportCalcVal> dataDimLst = new ArrayList<>(10);
        for (String dataDimRedisKeyOfRow : allDataDimsRedisKeys) {
            dataDimLst.addAll(getDimDataFormCache(dataDimRedisKeyOfRow));
        }
        reportCalcModel.setDataValList(dataDimLst);
        return reportCalcModel;
    }

    /**
     * 从缓存中获取数据并封装成List<ReportCalcVal>
     *
     * @param redisKey redisKey
     * @return List<ReportCalcVal>
     */
    private List<ReportCalcVal> getDimDataFormCache(String redisKey) {
        // A missing or empty list gives a new empty list rather than null, so callers can stream
        // the result directly.
        String[] dimDataJSONs = cache.getList(redisKey);
        if (EmptyUtil.isEmpty(dimDataJSONs)) {
            return new ArrayList<>(0);
        }
        List<ReportCalcVal> reportCalcVals = Arrays.stream(dimDataJSONs).filter(Objects::nonNull)
                .map(s -> FpmSerializeUtil.deserialize(s, ReportCalcVal.class)).collect(Collectors.toList());
        return reportCalcVals;
    }

    private String getDimCompStr(List<Long> dimValList) {
        // Sorting makes the key independent of input order: [30, 5, 12] and [5, 12, 30] both give
        // "5_12_30".
        dimValList = dimValList.stream().sorted().collect(Collectors.toList());
        return dimValList.stream().map(o -> o.toString()).collect(Collectors.joining("_"));
    }

    private String getRedisKey(String signMark, Integer index,boolean isIndependCalcModel) {
        // With pageId "p1", mark "report.template" and isIndependCalcModel true the key is
        // "p1.report.template.cache", and index is ignored. With index 2 and "rowdim" it is
        // "p1.2.rowdim.cache", and index must then be non-null.
        String redisKey = String.format("%s.%s.cache", this.pageId, signMark);
        if(!isIndependCalcModel){
            redisKey = String.format("%s.%s.%s.cache", this.pageId, index.toString(), signMark);
        }
        // Every key built, whether for reading or writing, is recorded here so releaseCache can
        // delete it.
        this.allRedisKeys.add(redisKey);
        return redisKey;
    }

    /**
     * Logs the operation, page, key, current index and full json at info level, then writes the
     * value with the page cache timeout from CacheKeyUtil.
     */
    private void setRedisCache(String redisKey,String json,String opName) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> ");
        sb.append(String.format("\n \tOption: %s",opName));
        sb.append(String.format("\n \tDate: %s", DateUtils.getDate("yyyy-MM-dd HH:mm:ss")));
        sb.append(String.format("\n \tpageId: %s ",this.pageId));
        sb.append(String.format("\n \tRedisKey: %s ",redisKey));
        sb.append(String.format("\n \tTable Index: %s ",this.currIndex));
        sb.append(String.format("\n \tCache Json: %s ",json));
        sb.append("\n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n\n");
        logger.info(sb.toString());
        // 使用页面缓存的超时时间
        cache.put(redisKey, json,CacheKeyUtil.getPageCacheKeyTimeout());
    }

    /**
     * Logs like setRedisCache, with the array serialized as one json string for the log only; the
     * list itself is written as separate strings.
     */
    private void setRedisCacheOfList(String redisKey, String opName, String... datas) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> ");
        sb.append(String.format("\n \tOption: %s",opName));
        sb.append(String.format("\n \tDate: %s", DateUtils.getDate("yyyy-MM-dd HH:mm:ss")));
        sb.append(String.format("\n \tpageId: %s ",this.pageId));
        sb.append(String.format("\n \tRedisKey: %s ",redisKey));
        sb.append(String.format("\n \tTable Index: %s ",this.currIndex));
        sb.append(String.format("\n \tCache Json: %s ",FpmSerializeUtil.serialize(datas)));
        sb.append("\n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n\n");
        logger.info(sb.toString());
        // 使用页面缓存的超时时间，空数据不写入
        if(EmptyUtil.isNoEmpty(datas)){
            cache.addList(redisKey, datas,CacheKeyUtil.getPageCacheKeyTimeout());
        }
    }

    // ====================================== get/set ====================================
    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Integer getCurrIndex() {
        return currIndex;
    }

    public void setCurrIndex(Integer currIndex) {
        // Changing this redirects every index-less read and write to another model, and no check
        // is made that the index was ever saved.
        this.currIndex = currIndex;
    }

    public Map<String, Integer> getPageDimAndIndexMap() {
        return pageDimAndIndexMap;
    }

    public void setPageDimAndIndexMap(Map<String, Integer> pageDimAndIndexMap) {
        // This map decides which page dimension combinations resolve to a model and which formula
        // managers releaseCache destroys.
        this.pageDimAndIndexMap = pageDimAndIndexMap;
    }

    public Set<String> getAllRedisKeys() {
        return allRedisKeys;
    }

    public void setAllRedisKeys(Set<String> allRedisKeys) {
        // Keys missing from the set given here are not removed by releaseCache.
        this.allRedisKeys = allRedisKeys;
    }

    /**
     * Reads the manager for an explicit index instead of currIndex, so releaseCache can visit
     * every model without changing the current selection.
     */
    private IFormulaManager getFormulaManagerByIndex(int index) {
        // 根据序号获取缓存中序列化的公式管理器
        String formulaManagerRedisKey = getRedisKey("formula.manager", index,false);
        String formulaManagerJson = (String) cache.get(formulaManagerRedisKey);
        IFormulaManager iFormulaManager = FormulaManagerFactory.fromSerializeString(formulaManagerJson);
        return iFormulaManager;
    }
}
