/*
 * When fpm_approvaldispose bills are audited, marks every fpm_inoutcollect bill listed in their
 * entries as approved and audited, inside the operation's transaction. It reloads the bills by id
 * to read only the entry link field and gathers the linked collection ids. It then loads those
 * collection bills with just their status fields, sets both statuses and saves them.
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
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

public class ApprovalDisposeAuditOp extends TmcOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Object> idSet = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        String entrySelectFields = String.join(",", "id",
                String.join(".", "entryentity", "entry_applyinfoid"));
        // Reloads from storage instead of using the event's entities, selecting only id and
        // entryentity.entry_applyinfoid.
        DynamicObject[] objects = TmcDataServiceHelper.load("fpm_approvaldispose", entrySelectFields, new QFilter[]{new QFilter("id", "in", idSet)});
        // Flattens every entry of every bill into one set, so a collection bill linked from
        // several bills is updated once.
        Set<Long> collectIdSet = Arrays.stream(objects)
                .map(entity -> entity.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .map(dy -> dy.getLong("entry_applyinfoid"))
                .collect(Collectors.toSet());
        // With no linked entries there is nothing to load or save.
        if (CollectionUtils.isEmpty(collectIdSet)) {
            return;
        }
        String selectFields = String.join(",", "id", "approvalstatus", "billstatus");
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_inoutcollect", selectFields, new QFilter[]{new QFilter("id", "in", collectIdSet)});
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("approvalstatus", InoutCollectApprovalStatusEnum.APPROVED.getCode());
            dynamicObject.set("billstatus", BillStatusEnum.AUDITED.getCode());
        }
        // The save runs in beginOperationTransaction, so it belongs to the same transaction as the
        // audit.
        TmcDataServiceHelper.save(load);
    }
}
