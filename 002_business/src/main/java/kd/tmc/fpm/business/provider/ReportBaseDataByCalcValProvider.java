/*
 * Caches the base data referenced by report cells. initDataMap keeps only cells whose value type
 * is the base data cell type and whose entity type and value are both non-empty. It groups their
 * ids by entity type, loads each entity once with full metadata and stores the objects in
 * baseDataMap keyed by primary key.
 */
package kd.tmc.fpm.business.provider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;

import org.apache.commons.lang3.StringUtils;

/**
 * 按单元格值取基础资料的提供者：收集一组单元格中基础资料类型的值，按实体一次加载，缓存以主键为键
 */
public class ReportBaseDataByCalcValProvider extends FpmBaseDataProvider {

    public ReportBaseDataByCalcValProvider(List<ReportCalcVal> calcValList) {
        initDataMap(calcValList);
    }

    private void initDataMap(List<ReportCalcVal> calcValList) {
        Map<String, Set<Long>> baseDataIdMap = new HashMap<>(8);
        for (ReportCalcVal reportCalcVal : calcValList) {
            ReportValueType valueType = reportCalcVal.getValueType();
            // Cells without a value type, or of any other cell type, are skipped.
            if (valueType == null || ReportCellType.BASE_DATA != valueType.getReportCellType()) {
                continue;
            }
            // 基础资料单元格的值类型值为实体标识，单元格值为资料id；标识或值为空时跳过
            Object entityType = valueType.getValue();
            Object value = reportCalcVal.getValue();
            if (entityType == null || value == null || StringUtils.isEmpty(entityType.toString())
                    || StringUtils.isEmpty(value.toString())) {
                continue;
            }
            baseDataIdMap.computeIfAbsent(entityType.toString(), key -> new HashSet<>(16))
                    .add(Long.valueOf(value.toString()));
        }

        //通过load的方式一次获取基础资料的数据
        for (Map.Entry<String, Set<Long>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            // One load per entity type fetches every collected id with all fields.
            DynamicObject[] baseDataArr = TmcDataServiceHelper.load(entry.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(entityType));
            Map<Object, DynamicObject> dataMap = Arrays.stream(baseDataArr)
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, o1 -> o1, (a, b) -> a));
            baseDataMap.put(entityType, dataMap);
        }
    }
}
