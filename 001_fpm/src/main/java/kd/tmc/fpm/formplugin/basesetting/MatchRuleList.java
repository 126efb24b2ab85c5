/*
 * List plugin for match rules that makes two toolbar actions depend on a chosen body system.
 * setFilter caches the body-system id from the list filter under MATCH_RULE_BODY_SYS_ID_KEY and
 * limits rows to authorized models. "new" and "controlconfig" are cancelled with a tip when that
 * cached id is empty. Otherwise "controlconfig" opens the fpm_executetime list in a new tab and
 * passes the id as a custom parameter under the same key.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

public class MatchRuleList extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(MatchRuleList.class);
    private static final String MATCH_RULE_LIST_TOOLBAR_NEW = "new";
    private static final String MATCH_RULE_LIST_TOOLBAR_CONTROLCONFIG = "controlconfig";
    /**
     * ExecuteTimeList reads this same key string as a custom parameter, so the two lists share the
     * selected body system.
     */
    private static final String MATCH_RULE_BODY_SYS_ID_KEY = "MATCH_RULE_BODY_SYS_ID_KEY";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        logger.info(String.format("过滤条件，%s", JSON.toJSONString(qFilters)));

        // A missing bodysys.id condition caches null, which later makes checkBodySysIfNeedCancel
        // cancel both toolbar actions.
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        //获取当前体系id
        getPageCache().put(MATCH_RULE_BODY_SYS_ID_KEY,qFilterByKey != null ? qFilterByKey.getValue().toString() : null);
        logger.info(String.format("getPageCache，%s", getPageCache().get(MATCH_RULE_BODY_SYS_ID_KEY)));
        DynamicObject[] authModelData = ModelHelper.getAuthModelData();
        List<Object> modelIdList = Stream.of(authModelData).map(i -> i.getPkValue()).collect(Collectors.toList());
        qFilters.add(new QFilter("bodysys.id","in",modelIdList));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();

        String operateKey = operate.getOperateKey();
        // Other operation keys pass through unchanged.
        switch (operateKey) {
            case MATCH_RULE_LIST_TOOLBAR_NEW:
                checkBodySysIfNeedCancel(args);
                break;
            case MATCH_RULE_LIST_TOOLBAR_CONTROLCONFIG:
                openControlConfigForm(args);
                break;
        }
    }


    /**
     * 控制执行时机设置 跳转
     */
    private void openControlConfigForm(BeforeDoOperationEventArgs args){
        checkBodySysIfNeedCancel(args);
        // Stops here when the check has cancelled the operation, so no form opens without a body
        // system.
        if (args.isCancel()){
            return;
        }

        ListShowParameter listShowParameter = new ListShowParameter();
        //设置要打开的列表单据标识
        listShowParameter.setBillFormId("fpm_executetime");
        //设置打开的表单页面样式
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        //传递当前过滤条件中的体系id
        String bodySys = getPageCache().get(MATCH_RULE_BODY_SYS_ID_KEY);
        // The cached id is passed as stored, possibly bracketed; ExecuteTimeList keeps only its
        // first id.
        listShowParameter.getCustomParams().put(MATCH_RULE_BODY_SYS_ID_KEY,bodySys);

        //显示该列表
        this.getView().showForm(listShowParameter);

        // Opening the list is the whole effect of controlconfig, so the operation itself is
        // cancelled afterwards.
        args.setCancel(true);
    }

    private void checkBodySysIfNeedCancel(BeforeDoOperationEventArgs beforeDoOperationEventArgs){
        String modelId = getPageCache().get(MATCH_RULE_BODY_SYS_ID_KEY);
        // Only null or empty counts as missing. The tip is shown and the caller's args are
        // cancelled, which openControlConfigForm reads through isCancel.
        if (StringUtils.isEmpty(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系过滤条件。",
                    "MatchRuleList_0", "tmc-fpm-formplugin", new Object[0]));
            beforeDoOperationEventArgs.setCancel(true);
        }
    }
}
