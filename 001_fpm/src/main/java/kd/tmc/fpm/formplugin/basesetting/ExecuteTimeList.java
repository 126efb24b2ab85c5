/*
 * Drives the list of execute-time configuration records (fpm_executetime), one per body system.
 * setFilter caches the body-system id chosen in the list filter under MATCH_RULE_BODY_SYS_ID_KEY
 * and limits rows to models the user is authorized for. The "new" operation reads that cached id
 * and is cancelled when a record for that body system already exists. When MatchRuleList opens
 * this list, the same key arrives as a custom parameter and preselects the model in the filter.
 * The wrapped data provider also gives any row shown without a number a code-rule number and saves
 * it.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

public class ExecuteTimeList extends FpmBaseFilterPlugin {

    private static final Log LOGGER = LogFactory.getLog(ExecuteTimeList.class);
    /**
     * Shared key: it names the page-cache entry written by setFilter and also the custom parameter
     * that MatchRuleList sets when opening this list.
     */
    private static final String MATCH_RULE_BODY_SYS_ID_KEY = "MATCH_RULE_BODY_SYS_ID_KEY";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> qFilters = e.getQFilters();
        LOGGER.info(String.format("过滤条件，%s", JSON.toJSONString(qFilters)));

        // The cached string may be bracketed, as "[101, 102]". Both readers below reduce it to its
        // first id, "101". With no bodysys.id condition, null is cached.
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        //获取当前体系id
        getPageCache().put(MATCH_RULE_BODY_SYS_ID_KEY,qFilterByKey != null ? qFilterByKey.getValue().toString() : null);
        LOGGER.info(String.format("getPageCache，%s", getPageCache().get(MATCH_RULE_BODY_SYS_ID_KEY)));
        // This is appended after the cache write, so rows are limited to authorized models
        // whatever body system the filter names.
        DynamicObject[] authModelData = ModelHelper.getAuthModelData();
        List<Object> modelIdList = Stream.of(authModelData).map(i -> i.getPkValue()).collect(Collectors.toList());
        qFilters.add(new QFilter("bodysys.id","in",modelIdList));
    }
	/**
	 * 默认过滤当前体系id
	 */
    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        // This runs before super.initFilterItem so that currModelId, set here from the caller's
        // custom parameter, becomes the filter's default model. With no parameter, the base class
        // falls back to the first authorized model.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter != null) {
            String modelId = (String)formShowParameter.getCustomParam(MATCH_RULE_BODY_SYS_ID_KEY);
            if (StringUtils.isNotBlank(modelId)) {
                // A bracketed list keeps only its first id: "[101, 102]" splits into "101" and "
                // 102", and the first is trimmed to "101".
                if (modelId.indexOf("[") != -1) {
                    String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                     this.currModelId = modelIdArr[0].trim();
                } else {
                     this.currModelId = modelId;
                }
            }
        }
        super.initFilterItem(args);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        String modelId;
        QFilter qFilter;
        DynamicObject[] load;
        switch (operateKey) {
            case "new":
                // Only "new" is checked. A blank cached id lets the new record proceed without the
                // duplicate check.
                modelId = getPageCache().get(MATCH_RULE_BODY_SYS_ID_KEY);
                if (StringUtils.isBlank(modelId)) {
                    return;
                }
                if (modelId.indexOf("[") != -1) {
                    String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                    modelId = modelIdArr[0].trim();
                }
                // Long.parseLong needs the id to be numeric once the brackets are stripped.
                qFilter = new QFilter("bodysys", "=", Long.parseLong(modelId));
                load = BusinessDataServiceHelper.load("fpm_executetime", "id", new QFilter[]{qFilter}, "modifytime");
                // Any existing record for this body system cancels "new" and tells the user to
                // maintain that record from the list, so this action adds no second record for a
                // body system that already has one.
                if (load!= null && load.length > 0){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("当前体系已存在控制执行时机配置记录，请在列表中点击对应记录的编码进行维护即可", "ExecuteTimeList_0", "tmc-fpm-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

	/**
	 * 为缺少编码的记录生成并保存编码
	 */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // Wraps the default provider so every fetched page passes through the numbering step below
        // before it is displayed.
        args.setListDataProvider(new ListDataProvider(){

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                // An empty page is returned untouched.
                if (CollectionUtils.isEmpty(data)) {
                    return data;
                }
                List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
                Map<Object, String> map = new HashMap<>(16);
                for (DynamicObject dynamicObject  :data) {
                    String number = dynamicObject.getString("number");
                    if (StringUtils.isNotBlank(number)){
                        continue;
                    }
                    // A new object carrying only the row's bodysys is handed to the code rule, so
                    // the rule sees the row's body system. If the rule yields a blank number, the
                    // row is left as it is.
                    DynamicObject newDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_executetime");
                    newDynamicObject.set("bodysys",dynamicObject.get("bodysys"));
                    String generateNumber = CodeRuleHelper.generateNumber("fpm_executetime", newDynamicObject,
                            null, null);
                    if (StringUtils.isNotBlank(generateNumber)) {
                        // The row itself gets the number so this page already shows it. The map
                        // keeps pk to number for the save below.
                        dynamicObject.set("number",generateNumber);
                        dynamicObjectList.add(dynamicObject);
                        map.put(dynamicObject.getPkValue(),generateNumber);
                    }
                }
                if (CollectionUtils.isEmpty(dynamicObjectList)){
                    return data;
                }

                // The records are reloaded by id with only id and number, stamped from the map and
                // saved, so later fetches find the number stored.
                Set<Object> collect = dynamicObjectList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                String selectFields = String.join(",","id", "number");
                DynamicObject[] load = TmcDataServiceHelper.load("fpm_executetime",selectFields, new QFilter[]{new QFilter("id", "in", collect)});
                for(DynamicObject dynamicObject : load){
                    dynamicObject.set("number",map.get(dynamicObject.getPkValue()));
                }
                SaveServiceHelper.save(load);
                return data;
            }
        });
    }
}
