/*
 * Builds a ControlStrategy domain model from a strategy DynamicObject. Header fields are copied
 * directly. The report-type references and the subject tree rows are reloaded in bulk so their
 * full fields are available, and the tree rows are then converted and linked into parent chains.
 * setControlStrategyDetails must replace each row's subject reference with the loaded object
 * before ConverterUtils converts the rows, because the detail conversion reads the subject's
 * parent, level and flow. The apply-org entry rows are converted as they stand.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

import org.apache.commons.collections.CollectionUtils;

public class ControlStrategyConverter implements Converter<ControlStrategy> {

    @Override
    public ControlStrategy convert(DynamicObject dynamicObject) {
        ControlStrategy controlStrategy = new ControlStrategy();
        controlStrategy.setId((Long) dynamicObject.getPkValue());
        // The bodysys reference must be set, since its primary key is read without a null check.
        controlStrategy.setSystemId((Long)dynamicObject.getDynamicObject("bodysys").getPkValue());
        controlStrategy.setName(dynamicObject.getString("name"));
        controlStrategy.setNumber(dynamicObject.getString("number"));
        controlStrategy.setUnAvailableWarn(dynamicObject.getInt("unavailablewarn"));
        controlStrategy.setEnable(dynamicObject.getBoolean("enable"));
        setReportType(controlStrategy, dynamicObject.getDynamicObjectCollection("reporttype"));
        controlStrategy.setPeriodControlStrategyType(ITypeEnum.getByNumber(dynamicObject.getString("periodstrategy"), PeriodControlStrategyType.class));

        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("treeentryentity");
        setControlStrategyDetails(controlStrategy, dynamicObjectCollection);

        controlStrategy.setApplyReportOrgs(ConverterUtils.convert(ApplyReportOrg.class, dynamicObject.getDynamicObjectCollection("entryentity")));

        return controlStrategy;
    }

    private void setControlStrategyDetails(ControlStrategy controlStrategy, DynamicObjectCollection dynamicObjectCollection){

        // With no tree rows the method returns before setting any detail list, unlike
        // setReportType, which stores an empty list.
        if(CollectionUtils.isEmpty(dynamicObjectCollection)){
            return;
        }

        List<Object> subjectIds = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getDynamicObject("entry_subjectnumber")).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // All subjects are loaded in one call. The entity type of the first row's subject
        // reference is used for every id, so all rows are expected to reference the same entity
        // type.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(subjectIds.toArray(), EntityMetadataCache.getDataEntityType(dynamicObjectCollection.get(0).getDynamicObject("entry_subjectnumber").getDataEntityType().getName()));
        // Collectors.toMap throws IllegalStateException if two loaded objects share a primary key.
        Map<Object, DynamicObject> objectDynamicObjectMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

        dynamicObjectCollection.forEach(dynamicObject -> {
            // Each row's subject reference is replaced by the fully loaded object; an id missing
            // from the load result becomes null here.
            dynamicObject.set("entry_subjectnumber", objectDynamicObjectMap.get(dynamicObject.getDynamicObject("entry_subjectnumber").getPkValue()));
        });

        // map ControlStrategyDetail
        List<ControlStrategyDetail> controlStrategyDetailList = ConverterUtils.convert(ControlStrategyDetail.class, dynamicObjectCollection);

        // Keyed by subject id because a detail's parentId is the parent subject's id. Two rows for
        // the same subject would make toMap throw IllegalStateException.
        Map<Long, ControlStrategyDetail> strategyDetailMap = controlStrategyDetailList.stream().collect(Collectors.toMap(ControlStrategyDetail::getSubjectId, Function.identity()));

        setParentDetailIdS(controlStrategyDetailList, strategyDetailMap);

        controlStrategy.setControlStrategyDetails(controlStrategyDetailList);
    }

    /**
     * 设置父明细id集合
     * @param controlStrategyDetailList
     * @param strategyDetailMap
     */
    private void setParentDetailIdS( List<ControlStrategyDetail> controlStrategyDetailList, Map<Long, ControlStrategyDetail> strategyDetailMap){
        for (ControlStrategyDetail controlStrategyDetail : controlStrategyDetailList) {
            List<Long> parentIdS = new ArrayList<>(16);
            setParentDetailIdS(controlStrategyDetail, strategyDetailMap, parentIdS);
            // 从父到根的顺序
            controlStrategyDetail.setAllParentIdS(parentIdS);
        }
    }


    /**
     * Walks up the chain recursively, appending each parent id until a null or zero parent marks
     * the root. Example: subject 30 has parent 20, 20 has parent 10, and 10 has parent 0, so
     * detail 30 gets the list [20, 10]. Each non-zero parent id is expected to be a key of the
     * map, because map.get returns null for any other id and the next call reads getParentId from
     * that result.
     */
    private void setParentDetailIdS(ControlStrategyDetail strategyDetail, Map<Long, ControlStrategyDetail> strategyDetailMap, List<Long> parentIdS){
        Long parentId = strategyDetail.getParentId();
        if(parentId == null || parentId.compareTo(0L) == 0){
            return;
        }
        parentIdS.add(parentId);
        setParentDetailIdS(strategyDetailMap.get(parentId), strategyDetailMap, parentIdS);
    }


    private void setReportType(ControlStrategy controlStrategy, DynamicObjectCollection dynamicObjectCollection){
        if(Objects.isNull(dynamicObjectCollection) || dynamicObjectCollection.isEmpty()){
            controlStrategy.setReportType(Collections.emptyList());
            return;
        }
        // Loads the referenced fpm_orgreporttype objects in one call, using the primary keys of
        // the fbasedataid column, then converts the loaded array.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("fpm_orgreporttype"));
        controlStrategy.setReportType(ConverterUtils.convert(ReportType.class, Arrays.asList(dynamicObjects)));
    }
}
