/*
 * When fpm_approvaldispose bills are un-audited, sets every fpm_inoutcollect bill linked from
 * their entries back to approving, within the operation's transaction. Unlike the audit operation,
 * only approvalstatus is selected and changed, and billstatus is left untouched.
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

public class ApprovalDisposeUnAuditOp extends TmcOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Object> idSet = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        String entrySelectFields = String.join(",", "id",
                String.join(".", "entryentity", "entry_applyinfoid"));
        // Reloads the bills by id from storage, reading only the entry link field.
        DynamicObject[] objects = TmcDataServiceHelper.load("fpm_approvaldispose", entrySelectFields, new QFilter[]{new QFilter("id", "in", idSet)});
        // Collects the linked ids into a set, so a collection bill shared by several bills is
        // updated once.
        Set<Long> collectIdSet = Arrays.stream(objects)
                .map(entity -> entity.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .map(dy -> dy.getLong("entry_applyinfoid"))
                .collect(Collectors.toSet());
        // With no linked entries there is nothing to revert.
        if (CollectionUtils.isEmpty(collectIdSet)) {
            return;
        }
        String selectFields = String.join(",", "id", "approvalstatus");
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_inoutcollect", selectFields, new QFilter[]{new QFilter("id", "in", collectIdSet)});
        for (DynamicObject dynamicObject : load) {
            // Approving is the status that ApprovalDisposeSaveOp gives a newly linked collection
            // bill.
            dynamicObject.set("approvalstatus", InoutCollectApprovalStatusEnum.APPROVING.getCode());
        }
        TmcDataServiceHelper.save(load);
    }
}
