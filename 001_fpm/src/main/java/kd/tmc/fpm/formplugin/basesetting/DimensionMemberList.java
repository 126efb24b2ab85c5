/*
 * Restricts the dimension-member list to authorized body systems and blocks "new" until a
 * body-system filter is chosen. setFilter caches the chosen value, and beforeDoOperation reads it.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.ModelHelper;

/**
 * 维度成员列表插件
 */
public class DimensionMemberList extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if (operateKey.equals("new")) {
            String modelId = (String) getPageCache().get("KEY_MODEL_ID");
            // Depends on the key written by setFilter during the last list query.
            if (StringUtils.isEmpty(modelId)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系过滤条件。", "DimensionMemberList_0", "tmc-fpm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        Optional<QFilter> first = qFilters.stream().filter(i -> {
            return i.getProperty().startsWith("bodysysmanage");
        }).findFirst();
        if (first.isPresent()) {
            QFilter qFilter = first.get();
            // Any property starting with bodysysmanage counts, and only the first such filter's
            // value is cached.
            getPageCache().put("KEY_MODEL_ID", qFilter.getValue().toString());
        } else {
            // Clearing the key when no body-system filter is set makes the next "new" show the tip
            // and cancel.
            getPageCache().put("KEY_MODEL_ID", null);
        }
        //配置用户体系权限
        DynamicObject[] authModelData = ModelHelper.getAuthModelData();
        List<Object> modelIdList = Stream.of(authModelData).map(i -> i.getPkValue()).collect(Collectors.toList());
        // Restricts rows to the user's authorized body systems.
        qFilters.add(new QFilter("bodysysmanage.id", QCP.in, modelIdList));
    }
}
