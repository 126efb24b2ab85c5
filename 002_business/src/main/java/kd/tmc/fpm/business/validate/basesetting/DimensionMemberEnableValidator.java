/*
 * Checks enabling of dimension member mapping schemes, so that only one enabled scheme exists for
 * a given system, dimension and pair of business and assist base data. validate loads the stored
 * copies of the batch from fpm_dimensionmember and checks only those not yet enabled. Each one is
 * checked first against entities earlier in the same batch that passed, and then against enabled
 * records through two queries, one for the pair as stored and one for the pair swapped. Every
 * rejection goes through addEnabledConflictMessage, which names the scheme it clashes with by its
 * number.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 维度成员映射方案-启用校验器
 *
 */
public class DimensionMemberEnableValidator extends AbstractTmcBizOppValidator {

    /**
     * The reference ids chosen here are the values used to build the filters and the batch key.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("name");
        selector.add("bodysysmanage.id");
        selector.add("bizbasedata.id");
        selector.add("assistbizbasedata.id");
        selector.add("dimension.id");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // An empty batch skips the load and leaves the map empty, and the loop below then does
        // nothing.
        Map<Object,DynamicObject> dbDataMap = new HashMap<>();
        if (extendedDataEntities.length > 0) {
            List<Object> idList = Stream.of(extendedDataEntities).map(e -> e.getValue("id")).collect(Collectors.toList());
            DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_dimensionmember"));
            dbDataMap = Stream.of(dbDataArr).collect(Collectors.toMap(e -> e.get("id"), Function.identity()));
        }
        // 本批已通过校验的方案（体系+维度+业务/辅助基础资料，不分先后 -> 编码），同批启用的方案之间也不能重复
        Map<String, String> enabledInBatch = new HashMap<>();
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            // All checks read the stored copy, not the submitted values, so the enable state and
            // references come from the database.
            DynamicObject dbData = dbDataMap.get(dataEntity.getValue("id"));
            // Records already enabled pass unchecked and are not added to the batch map.
            if (!dbData.getBoolean("enable")) {
                Object model = dbData.get("bodysysmanage.id");
                Object bizData = dbData.get("bizbasedata.id");
                Object assBizData = dbData.get("assistbizbasedata.id");
                Object dim = dbData.get("dimension.id");
                // The pair is sorted as strings, so swapped pairs give the same key. For example,
                // model 10, dim 7, biz 3, assist 5 gives "10_7_3_5", and so do biz 5 with assist
                // 3. A null assist is written as "null".
                String batchKey = model + "_" + dim + "_" + Stream.of(String.valueOf(bizData), String.valueOf(assBizData))
                        .sorted().collect(Collectors.joining("_"));
                // Another entity earlier in this batch already passed with the same key. This one
                // is rejected with that entity's number, and the database queries are skipped.
                if (enabledInBatch.containsKey(batchKey)) {
                    addEnabledConflictMessage(dataEntity, dbData, enabledInBatch.get(batchKey));
                    continue;
                }
                List<QFilter> qFilterList = new ArrayList<>(5);

                qFilterList.add(new QFilter("bodysysmanage.id", "=", model));
                QFilter bizDataQFilter = new QFilter("bizbasedata.id", "=", bizData);
                QFilter bizDataQFilter2 = null;
                if (assBizData != null) {
                    bizDataQFilter.and(new QFilter("assistbizbasedata.id", "=", assBizData));
                    bizDataQFilter2 = new QFilter("bizbasedata.id", "=", assBizData);
                    bizDataQFilter2.and(new QFilter("assistbizbasedata.id", "=", bizData));
                } else {
                    // With no assist data, the filter compares assistbizbasedata.id with a
                    // one-space string.
                    bizDataQFilter.and(new QFilter("assistbizbasedata.id", "=", " "));
                }
                qFilterList.add(bizDataQFilter);
                qFilterList.add(new QFilter("dimension.id", "=", dim));
                // Only enabled records count. The record being enabled is still disabled, so it
                // cannot match itself even without an id filter.
                qFilterList.add(new QFilter("enable", "=", "1"));

                DynamicObjectCollection id = QueryServiceHelper.query("fpm_dimensionmember", "id,number", qFilterList.toArray(new QFilter[0]));


                if (id.size() > 0) {
                    addEnabledConflictMessage(dataEntity, dbData, ((DynamicObject) id.get(0)).get("number"));
                } else {
                    // 业务基础资料与辅助基础资料互换后的组合同样需要校验
                    if (bizDataQFilter2 != null) {
                        // The swapped filter replaces the direct one. When there is no assist data
                        // the list stays the same and the same query runs again.
                        qFilterList.remove(bizDataQFilter);
                        qFilterList.add(bizDataQFilter2);
                    }
                    id = QueryServiceHelper.query("fpm_dimensionmember", "id,number", qFilterList.toArray(new QFilter[0]));
                    if (id.size() > 0){
                        addEnabledConflictMessage(dataEntity, dbData, ((DynamicObject) id.get(0)).get("number"));
                    }
                }
                // id holds the result of the last query run. The key is recorded only when every
                // query found nothing, so a rejected entity never blocks later ones in the batch.
                if (id.size() == 0) {
                    enabledInBatch.put(batchKey, dbData.getString("number"));
                }
            }
        }
    }

    /**
     * Rejects the enable, naming the enabled scheme with the same pair by its number. "空" is
     * shown when there is no assist data.
     */
    private void addEnabledConflictMessage(ExtendedDataEntity dataEntity, DynamicObject dbData, Object enabledNumber) {
        Object assBaseDataName = dbData.get("assistbizbasedata.name") == null?ResManager.loadKDString("空","OrgReportTypeSaveValidator_1", "tmc-fpm-business", new Object[0]):dbData.get("assistbizbasedata.name");
        // Placeholders are filled in order: business data name, assist name or the fallback,
        // dimension name, then the clashing number.
        addErrorMessage(dataEntity, ResManager.loadKDString("启用失败，【%s】业务基础资料+【%s】辅助基础资料对应【%s】维度的成员映射方案已存在启用记录，对应方案编号%s，请确认后再操作", "DimensionMemberEnableValidator_0",
                "tmc-fpm-business", dbData.get("bizbasedata.name"),assBaseDataName,dbData.get("dimension.name"),enabledNumber));
    }
}
