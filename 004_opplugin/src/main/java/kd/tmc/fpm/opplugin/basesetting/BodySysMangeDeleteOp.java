/*
 * Deletes the selected records together with every object that references them, inside the
 * operation transaction. The platform gets the service and validator from the two factory methods.
 * Then beginOperationTransaction collects the record ids and asks
 * ReferenceServiceHelper.bodySysReference for the referencing objects of each id. It deletes those
 * objects group by group using each group's own entity type, and only then deletes the selected
 * records, so no record is removed while references to it remain.
 */
package kd.tmc.fpm.opplugin.basesetting;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.basesetting.BodySysMangeDeleteService;
import kd.tmc.fpm.business.validate.basesetting.BodySysMangeDeleteValidator;
import kd.tmc.fpm.common.helper.ReferenceServiceHelper;
import kd.tmc.fpm.common.result.ReferenceResult;

/**
 * @Description 删除
 */
public class BodySysMangeDeleteOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new BodySysMangeDeleteService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new BodySysMangeDeleteValidator();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Lets the base plugin do its own transaction work before any delete runs.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> idList = Stream.of(dataEntities).map(i -> i.getLong("id")).collect(Collectors.toList());
        List<ReferenceResult> referenceResults = ReferenceServiceHelper.bodySysReference(idList, true);
        // Indexes the reference results by source id; if two results share a source id, the merge
        // function keeps the first, so toMap does not throw on the duplicate.
        Map<Object, ReferenceResult> referenceResultMap = referenceResults.stream().collect(Collectors.toMap(ReferenceResult::getSourceId, Function.identity(), (k1, k2) -> k1));
        for (DynamicObject dy : dataEntities) {
            Long modelId = dy.getLong("id");
            ReferenceResult referenceResult = referenceResultMap.get(modelId);
            Map<String, List<Object>> referenceObjIdMap = referenceResult.getReferenceObjIdMap();
            Map<String, List<DynamicObject>> referenceObjMap = referenceResult.getReferenceObjMap();
            // Each map entry is one referencing entity type, keyed by entity key; the matching
            // objects come from referenceObjMap under the same key.
            Iterator<Map.Entry<String, List<Object>>> iterator = referenceObjIdMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, List<Object>> next = iterator.next();
                String entityKey = next.getKey();
                List<DynamicObject> entityObj = referenceObjMap.get(entityKey);
                // The ids are collected before the size check, so an empty group yields an empty
                // array and is then skipped.
                Object[] entityIdArr = entityObj.stream().map(DataEntityBase::getPkValue).toArray();
                // An empty group is skipped because the entity type for the delete is read from
                // its first object.
                if (entityObj.size() > 0){
                    DeleteServiceHelper.delete(entityObj.get(0).getDataEntityType(), entityIdArr);
                }
            }
        }
        // Removes the selected records last, after their references are gone; the entity type is
        // read from the first record and used for every id in idList.
        DeleteServiceHelper.delete(dataEntities[0].getDataEntityType(), idList.toArray());
    }
}
