/*
 * Builds a base-data cache from report data rows by finding which dimension values are base-data
 * ids and loading them per entity type into the inherited baseDataMap. Each row's dimList and
 * dimValList are read as parallel lists, the value at index i belonging to the dimension at index
 * i. Counterparty names take their entity type from the row's counterparty-type value. Bank
 * category, bank account and business partner dimensions take it from the enum's extended value.
 */
package kd.tmc.fpm.business.provider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ReportDataBaseDataProvider extends FpmBaseDataProvider {

    public ReportDataBaseDataProvider(List<ReportData> reportDataList) {
        initDataMap(reportDataList);
    }

    private void initDataMap(List<ReportData> reportDataList) {
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();

        for (ReportData reportData : reportDataList) {

            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();

            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                Object dimVal = dimValList.get(i);

                DetailDimType detailDimType = templateDim.getDetailDimType();

                if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                    //供应商/客户的维值获取按照其主数据类型
                    Optional<TemplateDim> first = dimList.stream().filter(item ->
                            item.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE).findFirst();
                    if (first.isPresent()) {
                        int index = dimList.indexOf(first.get());
                        String bdEntity = (String) dimValList.get(index);
                        // Rows with an empty counterparty type are skipped, as there is then no
                        // entity to load the name id from.
                        if (StringUtils.isNotEmpty(bdEntity)) {
                            Set<Object> idSet = baseDataIdMap.get(bdEntity);
                            idSet = idSet == null ? new HashSet<>(16) : idSet;
                            if (dimVal != null) {
                                idSet.add(dimVal);
                            }
                            // A set is stored even when dimVal is null; such empty sets are
                            // skipped at load time by the size check.
                            baseDataIdMap.put(bdEntity, idSet);
                        }
                    }
                } else if (detailDimType == DetailDimType.BANK_CATE
                        || detailDimType == DetailDimType.BANK_ACCOUNT
                        || detailDimType == DetailDimType.BUSINESS_PARTNER) {
                    String bdEntity = (String) detailDimType.getExtVal();
                    Set<Object> idSet = baseDataIdMap.get(bdEntity);
                    idSet = idSet == null ? new HashSet<>(16) : idSet;
                    if (dimVal != null) {
                        idSet.add(dimVal);
                    }
                    baseDataIdMap.put(bdEntity, idSet);
                }

            }

        }

        //通过load的方式一次获取基础资料的数据
        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();
            if (idSet.size() > 0) {
                // Ids pass through toString into Long, and the loaded objects are indexed by
                // primary key under their entity type.
                List<Long> collect = idSet.stream().map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
                Map<Object, DynamicObject> dataMap = Arrays.stream(TmcDataServiceHelper.load(collect.toArray(),
                        EntityMetadataCache.getDataEntityType(entityType))).collect(Collectors.toMap(DataEntityBase::getPkValue, o1 -> o1));
                baseDataMap.put(entityType, dataMap);
            }
        }

    }
}
