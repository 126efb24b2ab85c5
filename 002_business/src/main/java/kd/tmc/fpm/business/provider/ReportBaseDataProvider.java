/*
 * Collects the ids of base-data cells from a list of report calculation models and loads each
 * referenced entity type in one batch into the inherited baseDataMap. initDataMap runs from the
 * constructor, so the cache is filled as soon as the provider is built. The map is keyed by entity
 * type and then by primary key.
 */
package kd.tmc.fpm.business.provider;

import java.util.ArrayList;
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
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;

import org.apache.commons.lang3.StringUtils;

/**
 * 汇报类的基础资料提供者，用于数据模型或动态实体缓存基础资料数据
 */
public class ReportBaseDataProvider extends FpmBaseDataProvider{

    public ReportBaseDataProvider(List<ReportCalcModel> calcModelList) {
        initDataMap(calcModelList);
    }

    private void initDataMap(List<ReportCalcModel> calcModelList) {
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        List<ReportCalcVal> calValList = new ArrayList<>(10);
        for (ReportCalcModel calcModel : calcModelList) {

            calValList.addAll(calcModel.getPageDimValList());
            calValList.addAll(calcModel.getRowDimValList());
            calValList.addAll(calcModel.getColDimValList());
            calValList.addAll(calcModel.getDataValList());

            // calValList is shared across models and never cleared, so each pass also revisits
            // earlier models' values; since ids go into sets, the repeats add nothing new.
            for (ReportCalcVal reportCalcVal : calValList) {
                //获取值类型
                ReportValueType valueType = reportCalcVal.getValueType();
                ReportCellType reportCellType = valueType.getReportCellType();
                //判断单元格类型为基础资料类型
                if (ReportCellType.BASE_DATA == reportCellType) {
                    Object value = valueType.getValue();
                    //基础资料标识或单元格值为空时跳过
                    if (value == null || reportCalcVal.getValue() == null || StringUtils.isEmpty(value.toString())) {
                        continue;
                    }
                    //在数据Set中添加当前基础资料id对象
                    Set<Object> idSet = baseDataIdMap.get(value.toString());
                    idSet = idSet == null ? new HashSet<>(10) : idSet;
                    idSet.add(reportCalcVal.getValue());
                    //更新Map集合
                    baseDataIdMap.put(value.toString(), idSet);
                }
            }

        }

        //通过load的方式一次获取基础资料的数据
        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();
            if (idSet.size() > 0) {
                // Ids are converted through their string form to Long, so each must be a number or
                // numeric text; for example, both 1001 and "1001" become 1001L.
                List<Long> collect = idSet.stream().map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
                // Loaded objects are indexed by primary key; entity types whose sets stay empty
                // are skipped and get no entry in baseDataMap.
                Map<Object, DynamicObject> dataMap = Arrays.stream(TmcDataServiceHelper.load(collect.toArray(),
                        EntityMetadataCache.getDataEntityType(entityType))).collect(Collectors.toMap(DataEntityBase::getPkValue, o1 -> o1));
                baseDataMap.put(entityType, dataMap);
            }
        }
    }
}
