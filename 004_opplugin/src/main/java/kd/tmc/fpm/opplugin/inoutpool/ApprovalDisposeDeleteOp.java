/*
 * When fpm_approvaldispose bills are deleted, releases the fpm_inoutcollect bills that their
 * entries link to, inside the operation's transaction. Each linked collection bill is set to
 * not-approved, and the approval bill number and id stored on it are cleared. The links are found
 * by reloading the deleted bills' entries by id.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

public class ApprovalDisposeDeleteOp extends TmcOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Object> idSet = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        String entrySelectFields = String.join(",", "id",
                String.join(".", "entryentity", "entry_applyinfoid"));
        // Reads the links from storage by the deleted bills' ids, loading only the entry field
        // needed.
        DynamicObject[] objects = TmcDataServiceHelper.load("fpm_approvaldispose", entrySelectFields, new QFilter[]{new QFilter("id", "in", idSet)});
        Set<Long> collectIdSet = Arrays.stream(objects)
                .map(entity -> entity.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .map(dy -> dy.getLong("entry_applyinfoid"))
                .collect(Collectors.toSet());
        // With no linked entries there is nothing to release.
        if (CollectionUtils.isEmpty(collectIdSet)) {
            return;
        }
        String selectFields = String.join(",", "id", "approvalstatus", "approvalbillno", "approvalbillid");
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_inoutcollect", selectFields, new QFilter[]{new QFilter("id", "in", collectIdSet)});
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("approvalstatus", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
            // A blank number and a zero id undo the back-reference that ApprovalDisposeSaveOp
            // writes onto the collection bill.
            dynamicObject.set("approvalbillno", "");
            dynamicObject.set("approvalbillid", 0L);
        }
        // Saved in beginOperationTransaction, so it shares the delete's transaction.
        TmcDataServiceHelper.save(load);
    }
}
