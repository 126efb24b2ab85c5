/*
 * Edits the execution-timing configuration of one bodysys record through two entry grids: a
 * preemption grid ("entryentity") and an actual grid ("entryentity_actual"). Each row names a
 * business bill and holds timing fields, each a display-name field paired with a comma-joined
 * operation-code field. Clicking a timing field validates the row and opens the
 * "fpm_billoperation" modal with the bill's operations from entity metadata. On close,
 * closedCallBack writes the returned name and key back into the row. Choosing actual bills on a
 * preemption row adds or updates matching actual rows, keeps their "entry_preemptedbill" links in
 * sync and seeds default codes, while F7 listeners limit bills to those with an enabled
 * "fpm_matchrule" in the chosen bodysys.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.MatchRuleBusinessBillEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.property.ExecuteTimeProp;

/**
 * Keeps no instance fields; all working state lives in the form model, plus the parent view's page
 * cache, which is read only while a new record is created.
 */
public class ExecuteTimeEdit extends AbstractBasePlugIn {

    /**
     * 字段分隔符
     */
    private static final String FIELD_SEPARATOR = ",";

    /**
     * Primary-key field name used in every F7 "in" filter over business-bill ids and in the select
     * list of the rule query.
     */
    private static final String ID = "id";

    /**
     * 操作正确需要获取的属性
     */
    private static final Set<String> OPERATOR_PROP = Collections.unmodifiableSet(new HashSet<String>(8) {{
        // These three keys are the only values copied from each metadata operation map in
        // getAllOperationForBusinessBill. The set is a HashSet, so the order in which "key" is
        // checked against the exclusion set, relative to copying name and type, is not fixed.
        add("key");
        add("name");
        add("type");
    }});

    // 付款单
    /**
     * 确认付款
     */
    private static final String PAYMENT_ORDER_OPERATOR_CONFIRM_PAY = "pay";
    /**
     * 退款保存
     */
    private static final String PAYMENT_ORDER_OPERATOR_BACK_PAY = "refundsave";
    /**
     * 退款确认 暂无 避免null
     */
    private static final String PAYMENT_ORDER_OPERATOR_CANCEL_BACK_PAY = "";
    /**
     * 取消支付
     */
    private static final String PAYMENT_ORDER_OPERATOR_CANCEL_PAY = "cancelpay";

    // 生单凭证 与付款单暂用同意操作
    /**
     * 确认支付
     */
    private static final String GENERATION_ORDER_OPERATOR_CONFIRM_PAY = "pay";
    /**
     * 退款
     */
    private static final String GENERATION_ORDER_OPERATOR_BACK_PAY = "";
    /**
     * 取消退款
     */
    private static final String GENERATION_ORDER_OPERATOR_CANCEL_BACK_PAY = "";
    /**
     * 取消支付
     */
    private static final String GENERATION_ORDER_OPERATOR_CANCEL_PAY = "cancelpay";

    // 收款单
    /**
     * 确认收款
     */
    private static final String COLLECTION_ORDER_OPERATOR_COLLECTION_CONFIRM = "receivingrec";
    /**
     * 取消退款
     */
    private static final String COLLECTION_ORDER_OPERATOR_CANCEL_BACK_PAY = "cancelrefund";
    /**
     * 变更确认
     */
    private static final String COLLECTION_ORDER_OPERATOR_CHANGE_CONFIRM = "recinfochg";
    /**
     * 取消收款
     */
    private static final String COLLECTION_ORDER_OPERATOR_CANCEL_COLLECTION = "cancelrec";
    /**
     * 退票确认
     */
    private static final String COLLECTION_ORDER_OPERATOR_CONFIRM_BACK_TICKET = "refund";
    /**
     * 退汇
     */
    private static final String COLLECTION_ORDER_OPERATOR_BACK_PAY = "returnmoney";
    /**
     * 机构分割
     */
    private static final String COLLECTION_ORDER_OPERATOR_ORGS_DIVIDE = "orgsdivide";
    /**
     * 挂到合同
     */
    private static final String COLLECTION_ORDER_OPERATOR_SUPPLE_CONTRACT = "supplecontract";


    /**
     * 单据与实占默认操作的映射关系
     */
    private static final Map<MatchRuleBusinessBillEnum, Map<String, Set<String>>> BILL_ACTUAL_DEFAULT_OPERATOR
            = Collections.unmodifiableMap(new HashMap<MatchRuleBusinessBillEnum, Map<String, Set<String>>>(8) {{
        // Inner keys are code fields of the actual grid. setDefaultOperatorIfNeed turns each one
        // into its name field through the inverted OPERATOR_NAME_KEY_MAP and keeps only the codes
        // that the bill's metadata really offers.
        put(MatchRuleBusinessBillEnum.PAYMENT_ORDER, new HashMap<String, Set<String>>(4) {{
           put("entry_acldeductioncode", new HashSet<String>(8) {{
               add(PAYMENT_ORDER_OPERATOR_CONFIRM_PAY);
               add(PAYMENT_ORDER_OPERATOR_CANCEL_BACK_PAY);
           }});
            put("entry_unacldeductioncode", new HashSet<String>(2) {{
                add(PAYMENT_ORDER_OPERATOR_CANCEL_PAY);
            }});
            // An empty code set produces no names, so the release timing of a new actual row is
            // left unset.
            put("entry_releaseacltimecode", new HashSet<String>(2) {{
                // 目前无
            }});
        }});
        // Has the same three code fields as the payment entry; only the confirm-pay and cancel-pay
        // codes are seeded.
        put(MatchRuleBusinessBillEnum.GENERATION_ORDER, new HashMap<String, Set<String>>(4) {{
            put("entry_acldeductioncode", new HashSet<String>(8) {{
                add(GENERATION_ORDER_OPERATOR_CONFIRM_PAY);
            }});
            put("entry_unacldeductioncode", new HashSet<String>(2) {{
                add(GENERATION_ORDER_OPERATOR_CANCEL_PAY);
            }});
            put("entry_releaseacltimecode", new HashSet<String>(2) {{
                // 目前无
            }});
        }});
        // For collection bills, the deduction field is seeded with the confirm-receipt code and
        // the cancel-deduction field with the cancel-receipt code.
        put(MatchRuleBusinessBillEnum.COLLECTION_ORDER, new HashMap<String, Set<String>>(4) {{
            put("entry_acldeductioncode", new HashSet<String>(8) {{
                add(COLLECTION_ORDER_OPERATOR_COLLECTION_CONFIRM);
            }});
            put("entry_unacldeductioncode", new HashSet<String>(8) {{
                add(COLLECTION_ORDER_OPERATOR_CANCEL_COLLECTION);
            }});
            put("entry_releaseacltimecode", new HashSet<String>(2) {{
                // 目前无
            }});
        }});
    }});

    /**
     * Registers click handling on the six timing fields of both grids and item clicks on the two
     * grid toolbars, then attaches the F7 filters. Every later interaction (picker, delete
     * confirmation, bill filtering) depends on these registrations.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"entry_preemptedtime"
                , "entry_unpreempted"
                , "entry_release"
                , "entry_acldeduction"
                , "entry_unacldeduction"
                , "entry_releaseacltime"
        });

        // Toolbar ids of the two grids; beforeItemClick reacts only to their "btn_del" and
        // "btn_delacl" items.
        this.addItemClickListeners("advcontoolbarap","advcontoolbarap1");

        initF7Model();
    }

    /**
     * Gates the timing fields before the picker opens. Every click needs a business bill on the
     * current row. Removing or releasing preemption also needs the preemption timing code, and
     * cancelling actual deduction needs the deduction code. A failed check cancels the click with
     * a tip; otherwise showOperatorForm opens the picker with the clicked key as callback id.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // 先获取业务字段是否存在
        boolean flag = checkBusinessField(key);

        // Keys not listed here, such as "entry_preemptedtime", "entry_acldeduction" and
        // "entry_releaseacltime", rely only on the business-bill check.
        switch (key) {
            case "entry_unpreempted":
            case "entry_release": {
                // Stops at the first failed check, so only one tip is shown when the bill is
                // missing.
                if (! flag) {
                    break;
                }
                // 先验单据体1中当前行预选记录操作是否设置过
                flag = checkPreemptedTime();
                break;
            }

            case "entry_unacldeduction": {
                if (! flag) {
                    break;
                }
                // Cancelling deduction makes sense only once the deduction timing itself has been
                // chosen on this actual row.
                flag = checkAclDeductionTime();
                break;
            }
            // 以下无需校验
            default:
        }

        // 校验未通过不提交
        if (! flag) {
            // Cancelling also keeps the framework's default click action from running.
            evt.setCancel(true);
            return;
        }

        // 弹出多选操作列表
        showOperatorForm(key);

    }

    /**
     * For "btn_del", showConfirmForDelete cancels the delete and asks first, but only when rows
     * are selected and the current row has a bill; otherwise the default delete runs unasked. For
     * "btn_delacl", the delete is cancelled only while the current actual row still lists
     * preemption bills.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_del": {
                showConfirmForDelete(evt);
                break;
            }
            case "btn_delacl": {
                checkIfCanDelete(evt);
                break;
            }
            default:
        }

    }

    /**
     * Only the "btn_del" confirmation is handled. Its result decides whether the current
     * preemption row is unlinked from the actual grid and then deleted.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "btn_del": {
                confirmOrCancle(result);
                break;
            }
            default:
        }
    }

    /**
     * The action id is the field key given to CloseCallBack in showOperatorForm. It decides which
     * grid's current row receives the picked name and code: preemption fields go to "entryentity"
     * and actual fields to "entryentity_actual".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        String entryEntity = "";
        switch (actionId) {
            case "entry_preemptedtime":
            case "entry_unpreempted":
            case "entry_release": {
                entryEntity = "entryentity";
                break;
            }
            case "entry_acldeduction":
            case "entry_unacldeduction":
            case "entry_releaseacltime": {
                entryEntity = "entryentity_actual";
                break;
            }
            default:
        }
        // Unknown action ids leave entryEntity empty, and the callback ends without touching the
        // model.
        if (EmptyUtil.isEmpty(entryEntity)) {
            return;
        }

        // Passed on untouched; setValueAndCode treats it as a map with "name" and "key".
        Object returnData = closedCallBackEvent.getReturnData();
        setValueAndCode(actionId, entryEntity, returnData);
    }

    /**
     * Dispatches on the changed property's name. A new bodysys wipes both grids, because every
     * bill choice is filtered by it. A new preemption bill clears that row's codes and actual
     * bills. New actual bills re-sync the actual grid. A bill picked on an actual row gets default
     * codes. Timing-field changes clear stale codes and, for the release field, rebuild the amount
     * combo.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "bodysys": {
                // 清空所有行数据
                resetData();
                break;
            }
            // 清空对应的操作
            case "entry_businessbill":{
                // name is "entry_businessbill", which cleanOperator maps to the preemption grid.
                cleanOperator(name);
                break;
            }
            // 根据已经设置的预占时机、实占时机配置预占记录、实占记录
            case "entry_actualbusinessbill":{
                // Both the removed and the added actual bills matter here, so the whole change
                // args object is passed on.
                addOrUpdateAclEntryEntityIfNeed(e);
                break;
            }
            case "entry_aclbusinessbill": {
                // 新建时将默认操作类型设置进去
                setDefaultOperatorIfNeed(e);
                break;
            }
            case "entry_preemptedtime":
            case "entry_unpreempted":
            case "entry_release":
            case "entry_acldeduction":
            case "entry_unacldeduction":
            case "entry_releaseacltime": {
                // 如果置空过的，将code清空
                cleanCodeIfEmpty(e);
                // 根据 实际释放时机 配置 释放实占时业务单据 释放的值
                fetchAmountFieldForRelease(e, name);
                break;
            }
            case "autorelease": {
                // The new checkbox value decides whether timelimit must be filled in.
                setTimeLimitRequiredIfNeed(e);
                break;
            }
            default:
        }
    }

    /**
     * After a successful save the view runs "refresh", so the form shows the stored state. A
     * failed save keeps the edited values on screen.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save": {
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                if (operationResult.isSuccess()) {
                    getView().invokeOperation("refresh");
                }
                break;
            }
            default:
        }
    }

    /**
     * 清空单据条目行 对应操作编码
     * @param name 单据条目业务单据字段标识
     */
    private void cleanOperator(String name) {
        // Turns the bill field into its grid; a field missing from BUSINESS_BILL_ENTRY_ENTITY_MAP
        // makes the method do nothing.
        String entityName = ExecuteTimeProp.BUSINESS_BILL_ENTRY_ENTITY_MAP.get(name);

        if (EmptyUtil.isEmpty(entityName)) {
            return;
        }

        // Code fields of that grid; with none configured there is nothing to clear.
        Set<String> propCodeSet = ExecuteTimeProp.ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP.get(entityName);
        if (EmptyUtil.isEmpty(propCodeSet)) {
            return;
        }

        IDataModel model = this.getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex(entityName);

        // OPERATOR_NAME_KEY_MAP goes from name field to code field; inverting it yields the name
        // field for each code field. Collectors.toMap throws on a repeated key, so each code field
        // must belong to exactly one name field.
        Map<String, String> valueFieldMapToName = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.entrySet()
                .stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        // Blanks the display-name half of each pair on the current row, so the previous bill's
        // timings no longer show.
        for (String codeProp: propCodeSet) {
            // 去掉对应操作集编码项目
            model.setValue(valueFieldMapToName.get(codeProp), "", entryCurrentRowIndex);
        }

        // 同时置空实占
        model.setValue("entry_actualbusinessbill", null, entryCurrentRowIndex);
    }

    /**
     * 如果置空过的，将code清空
     * @param e 属性变更参数
     */
    private void cleanCodeIfEmpty(PropertyChangedArgs e) {
        // Only the first change record is inspected. When the new name value is null or empty, the
        // paired code field on the current row of the owning grid is blanked, so a name is never
        // left empty while its code still holds keys.
        ChangeData[] changeSet = e.getChangeSet();
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            // Timing name fields hold text, so the new value is cast to String.
            String newValue = (String) changeData.getNewValue();
            if (EmptyUtil.isEmpty(newValue)) {
                String name = e.getProperty().getName();
                String codeProp = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.get(name);

                // OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP gives the grid, so the code is cleared on the
                // same grid's current row as the name.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(
                        ExecuteTimeProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(name));
                this.getModel().setValue(codeProp, "", entryCurrentRowIndex);
            }
        }
    }

    /**
     * When the form is opened from a parent view whose page cache holds
     * "MATCH_RULE_BODY_SYS_ID_KEY", an existing fpm_executetime record for that bodysys replaces
     * the blank new entity, so the form edits it instead of starting a second record. With zero
     * matches, or more than one, the blank entity stays.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            String modelId = (String) parentView.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
            if (Objects.isNull(modelId)) {
                return;
            }
            // The cached id may be a bracketed list such as "[12, 34]"; stripping the brackets,
            // splitting on "," and trimming keeps "12".
            if (modelId.indexOf("[") != -1) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }

            // Long.parseLong throws NumberFormatException when the cached text is not a plain
            // number.
            QFilter qFilter = new QFilter("bodysys", "=", Long.parseLong(modelId));
            // Only ids are fetched to count matches; the single match is then loaded in full by
            // primary key.
            DynamicObject[] load = BusinessDataServiceHelper.load("fpm_executetime", "id", new QFilter[]{qFilter});
            if (load.length == 1) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(load[0].getPkValue(), "fpm_executetime");
                // A stored timelimit below 30 is raised on the loaded entity, e.g. 10 is shown as
                // 30, while 45 stays 45.
                if (dynamicObject.getInt("timelimit") < 30) {
                    dynamicObject.set("timelimit", 30);
                }
                e.setDataEntity(dynamicObject);
            }

        }
    }

    /**
     * Repeats the page-cache parsing of createNewData and writes the first id into bodysys. This
     * also happens when createNewData already bound a loaded record.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            String modelId = (String) parentView.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
            if (Objects.isNull(modelId)) {
                return;
            }
            if (modelId.indexOf("[") != -1) {
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            getModel().setValue("bodysys", modelId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Clears both grids when bodysys is empty, or when no fpm_executetime is saved for it.
        // Otherwise it refills the release-amount combo for each actual row that stores an amount
        // field, because the combo only has items once initReleaseAmountFieldSelect fills them.
        super.afterBindData(e);
        DynamicObject value = (DynamicObject) getModel().getValue("bodysys");
        if (Objects.isNull(value)) {
            // 清空所有行数据
            resetData();
            return;
        }
        QFilter qFilter = new QFilter("bodysys", "=", value.getPkValue());
        // Only whether any record exists is used; the "modifytime" ordering does not affect the
        // outcome.
        DynamicObject[] load = BusinessDataServiceHelper.load(
                "fpm_executetime", "id", new QFilter[]{qFilter}, "modifytime");
        if (EmptyUtil.isEmpty(load)) {
            // 清空所有行数据
            resetData();
            return;
        }

        // 将实际记录的金额字段设置完成
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity_actual");

        // Rows with a blank "entry_factbackamountfield" need no combo items and are skipped.
        for (DynamicObject dynamicObject : entryEntity) {
            String factBackAmountField = dynamicObject.getString("entry_factbackamountfield");
            if (StringUtils.isNotBlank(factBackAmountField)) {
                DynamicObject businessBill = dynamicObject.getDynamicObject("entry_aclbusinessbill");
                // 带单据体前缀时取单据体标识
                int index = factBackAmountField.indexOf(".");
                // The bill's primary key doubles as the entity number for the metadata lookup,
                // hence the String cast.
                String billPkValue = (String) businessBill.getPkValue();

                String entryName = billPkValue;

                if (index != -1) {
                    entryName = factBackAmountField.substring(0, index);
                }

                // Each matching row rebuilds the items of the single "entry_factbackamountfield"
                // control.
                initReleaseAmountFieldSelect(billPkValue, entryName);
            }
        }
    }

    /**
     * 根据 实际释放时机 配置 释放实占时业务单据 释放的值
     * @param e 属性变更参数
     * @param name 属性标识
     */
    private void fetchAmountFieldForRelease(PropertyChangedArgs e, String name) {
        // Only the actual grid's release timing controls the amount combo; all other timing fields
        // return here.
        if (! StringUtils.equals("entry_releaseacltime", name)) {
            return;
        }

        String entityName = ExecuteTimeProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(name);
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entityName);

        // The current actual row supplies the business bill whose amounts are offered.
        DynamicObject currentDynamicObject = getCurrentDynamicObject(entityName);

        ChangeData[] changeSet = e.getChangeSet();
        // 只获取第一个即可
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            String newValue = (String) changeData.getNewValue();

            // A cleared release timing also empties the stored amount field and the combo's item
            // list, and no rule is looked up.
            if (EmptyUtil.isEmpty(newValue)) {
                // 置空过的 同时下拉框要清空
                IDataModel model = this.getModel();
                model.setValue("entry_factbackamountfield", "", entryCurrentRowIndex);
                ComboEdit comboEdit = this.getControl("entry_factbackamountfield");

                comboEdit.setComboItems(Collections.emptyList());
                return;
            }
        }
        // ENTRY_ENTITY_BUSINESS_BILL_MAP gives "entry_aclbusinessbill" for the actual grid; its
        // primary key is the bill's entity number.
        DynamicObject businessBillDy = currentDynamicObject.getDynamicObject(ExecuteTimeProp.ENTRY_ENTITY_BUSINESS_BILL_MAP
                .get(entityName));

        String businessBillNumber = (String) businessBillDy.getPkValue();

        DynamicObject bodySysDy = (DynamicObject) this.getModel().getValue("bodysys");
        Object bodySys = bodySysDy.getPkValue();

        // Matches the rule of this bodysys and bill that has enable "1"; only id and linkentity
        // are loaded.
        QFilter qFilter = new QFilter("bodysys", "=", bodySys)
                .and("businessbill", "=", businessBillNumber)
                .and("enable", "=", "1");

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("fpm_matchrule"
                , String.join(",", "id", "linkentity")
                , new QFilter[] {qFilter});

        // 没有生效的规则
        if (Objects.isNull(dynamicObject)) {
            // Without an enabled rule there is no entity to take amount fields from. A tip names
            // the bodysys and the bill's display name, and the combo keeps its previous items.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBillNumber);
            String billName = dataEntityType.getDisplayName().getLocaleValue();

            String detailMessage = ResManager.loadKDString("体系:【%s】业务单据：【%s】，不存在有效的执行取数规则", "ExecuteTimeEdit_1", "tmc-fpm-formplugin",
                    new Object[]{bodySysDy.getString("name"), billName});
            getView().showTipNotification(detailMessage);
            return;
        }

        // Picks which entity of the bill the amount fields come from: the rule's linkentity, or
        // the grid named by its first field mapping.
        String entryName = getOrDetermineEntry(dynamicObject);

        // 初始化下拉数据
        initReleaseAmountFieldSelect(businessBillNumber, entryName);
    }

    /**
     * 释放实占时业务单据 释放的值 设置
     * @param businessBillNumber 业务单据编码
     * @param entryName          单据体标识
     */
    private void initReleaseAmountFieldSelect(String businessBillNumber, String entryName) {
        // 获取单据体的所有字段
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBillNumber);

        // getAllEntities is keyed by entity name. The code looks up the header under the bill
        // number and a grid under its own key.
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();

        // A blank entryName falls back to the bill number, i.e. the header entity.
        EntityType entityType = allEntities.get(StringUtils.isNotBlank(entryName) ? entryName : businessBillNumber);
        // An unknown entity key returns early and leaves the combo's items unchanged.
        if (Objects.isNull(entityType)) {
            return;
        }

        // 是否是分录的
        boolean isEntry = StringUtils.isNotBlank(entryName)  && ! StringUtils.equals(entryName, businessBillNumber);

        // Property map of the chosen entity only; Collectors.toMap would throw if two properties
        // shared a name.
        DataEntityPropertyCollection properties = entityType.getProperties();
        Map<String, IDataEntityProperty> entityPropertyMap = properties.stream()
                .collect(Collectors.toMap(IMetadata::getName, Function.identity()));

        // 获取该单据的字段
        Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(
                dataEntityType.getName(), false, true, new String[0]
        );

        // The same combo control serves every row of the actual grid.
        ComboEdit comboEdit = this.getControl("entry_factbackamountfield");

        List<ComboItem> comboItemList = new ArrayList<>(16);

        StringBuilder sb = new StringBuilder();

        // fieldColumn lists the bill's fields with captions. A field is offered only when it is a
        // direct property of the chosen entity and an AmountProp, so fields of other entities and
        // non-amount fields are dropped.
        for (Map.Entry<String, LocaleString> entry : fieldColumn.entrySet()) {
            String field = entry.getKey();

            // 多级不支持
            IDataEntityProperty iDataEntityProperty = entityPropertyMap.get(field);

            if (Objects.isNull(iDataEntityProperty)) {
                continue;
            }

            // The property's type decides, not its caption.
            boolean isAmountFiled = iDataEntityProperty instanceof AmountProp;

            if (! isAmountFiled) {
                continue;
            }

            LocaleString displayName = entry.getValue();
            ComboItem comboItem = new ComboItem();

            // The shared builder is reset before each item. For a grid the value becomes
            // "grid.field", e.g. entryName "e" and field "amt" give "e.amt"; for the header it is
            // the bare field name.
            sb.delete(0, sb.length());
            // 单据体带匹配
            comboItem.setValue(isEntry ? sb.append(entryName).append(".").append(field).toString() : field);
            // getFullDisplayName clears sb again, but the value string was already copied out by
            // toString, so the value set above is not affected.
            comboItem.setCaption(isEntry ? getFullDisplayName(displayName, entityType.getDisplayName(), sb)
                    : displayName);
            comboItemList.add(comboItem);
        }

        // The whole item list is replaced, even with an empty list, so choices from a previously
        // selected bill disappear.
        comboEdit.setComboItems(comboItemList);

    }

    /**
     * 获取完整的展示名称
     * @param simpleDisplayName 简单的展示名称
     * @param entryDisplayName  单据体的展示名称
     * @param sb                重复利用的sb
     * @return                  拼接单据体的展示名称
     */
    private LocaleString getFullDisplayName(LocaleString simpleDisplayName, LocaleString entryDisplayName
            , StringBuilder sb) {
        // Builds a caption that prefixes the field's caption with the grid's caption in every
        // language the grid caption has.
        sb.delete(0, sb.length());
        // Languages found only in the field caption keep the plain field caption in the result.
        LocaleString displayName = LocaleString.fromMap(simpleDisplayName);

        // For each language of the grid caption the result is "<grid>.<field>"; if the field has
        // no caption in that language the field part is empty, e.g. "Detail.".
        for(Map.Entry<String,String> localStringEntry : entryDisplayName.entrySet()){
            String languageType = localStringEntry.getKey();
            String displayNameSimple = displayName.get(languageType);
            displayNameSimple = Objects.isNull(displayNameSimple) ? "" : displayNameSimple;
            displayName.put(languageType, sb.append(localStringEntry.getValue()).append(".").append(displayNameSimple).toString());
            // Cleared after each language so the captions do not run together.
            sb.delete(0, sb.length());
        }

        return displayName;
    }

    /**
     * 获取或者确认单据体标识，主要为了应对匹配规则配置时没有选择单据体标识的情况
     * @param dynamicObject 匹配规则业务规则记录
     * @return String 单据体标识
     */
    private String getOrDetermineEntry(DynamicObject dynamicObject) {
        // The already-loaded rule's linkentity wins when it is not blank.
        String entryName = dynamicObject.getString("linkentity");
        if (StringUtils.isNotBlank(entryName)) {
            return entryName;
        }

        // Otherwise the rule is loaded again with the full fpm_matchrule metadata, so its
        // "entryentity" grid can be read.
        dynamicObject = BusinessDataServiceHelper.load(new Object[] {dynamicObject.getPkValue()}
                , EntityMetadataCache.getDataEntityType("fpm_matchrule"))[0];

        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        // With no mapping rows the blank linkentity is returned, and initReleaseAmountFieldSelect
        // then falls back to the header.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return entryName;
        }

        // Only the first mapping row's "entry_businessbillfield" is read. "grid.field" yields
        // "grid"; a dotless field yields the blank linkentity, i.e. the header.
        String businessBillField = dynamicObjectCollection.get(0).getString("entry_businessbillfield");
        // 暂取第一个即可
        int index = businessBillField.indexOf(".");
        if (index != -1) {
            return businessBillField.substring(0, index);
        }

        return entryName;
    }

    /**
     * 新建时将默认操作类型设置进去
     * @param e 属性变更参数
     */
    private void setDefaultOperatorIfNeed(PropertyChangedArgs e) {
        // Seeds default codes when a bill is picked on an actual row; clearing the bill does
        // nothing. Defaults are written only if the current row's bill equals the new value by
        // primary key, so the current row index really belongs to the row that changed.
        ChangeData[] changeSet = e.getChangeSet();
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            if (Objects.isNull(newValue)) {
                return;
            }

            // The row index is taken before the row object, and both are read from the same grid.
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity_actual");
            DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity_actual");

            DynamicObject dynamicObject = currentDynamicObject.getDynamicObject("entry_aclbusinessbill");
            if (Objects.isNull(dynamicObject)) {
                return;
            }

            // 当前行实占业务单据与新值一致时，设置成默认的操作编码
            if (dynamicObject.getPkValue().equals(newValue.getPkValue())) {
                // Delegates to the overload that writes names and codes into the given row.
                setDefaultOperatorIfNeed(newValue, entryCurrentRowIndex);
            }
        }

    }

    /**
     * Deleting an actual row is blocked while its "entry_preemptedbill" still lists preemption
     * bills. Those links are maintained from the preemption rows' actual-bill choices, so the user
     * must first remove this bill there; the error names the bill.
     */
    private void checkIfCanDelete(BeforeItemClickEvent args) {
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity_actual");
        DynamicObjectCollection dynamicObjectCollection = currentDynamicObject.getDynamicObjectCollection("entry_preemptedbill");

        // An empty link list lets the toolbar's default delete go ahead.
        if (! EmptyUtil.isEmpty(dynamicObjectCollection)) {
            DynamicObject dynamicObject = currentDynamicObject.getDynamicObject("entry_aclbusinessbill");

            String detailMessage = ResManager.loadKDString("暂无法删除业务单据【%s】实占时机设置记录，请先在预占时机配置中移除实占信息的关联。", "ExecuteTimeEdit_7", "tmc-fpm-formplugin",
                    new Object[]{dynamicObject.getString("name")});
            getView()
                    .showErrorNotification(detailMessage);
            args.setCancel(true);
        }
    }

    /**
     * On Yes, the current preemption row's actual bills are first treated as removed.
     * updateAclEntryEntityIfNeedForOldValue rebuilds each affected actual row's links from the
     * other preemption rows. Only then does "deleteentry" run. This order matters because the
     * recalculation identifies the current row, which must still exist.
     */
    private void confirmOrCancle(MessageBoxResult result) {
        // With the YesNo dialog, only No ends here; Yes continues to the unlink and delete.
        if (MessageBoxResult.No.equals(result)) {
            return;
        }
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        // The cast expects the multi-base-data collection that "entry_actualbusinessbill" holds.
        MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection)
                currentDynamicObject.getDynamicObjectCollection("entry_actualbusinessbill");

        // 清除选定的业务
        updateAclEntryEntityIfNeedForOldValue(dynamicObjectCollection);

        // 调度删除行
        this.getView().invokeOperation("deleteentry");
    }

    private void showConfirmForDelete(BeforeItemClickEvent args) {
        EntryGrid entryGrid = this.getControl("entryentity");
        // Without a selection the event is left alone and the default delete runs, which has no
        // rows to act on.
        int[] selectRows = entryGrid.getSelectRows();
        if (Objects.isNull(selectRows) || selectRows.length == 0) {
            return;
        }
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        DynamicObject dynamicObject = currentDynamicObject.getDynamicObject("entry_businessbill");
        // A row without a bill is deleted by the default action without a confirmation dialog.
        if (Objects.isNull(dynamicObject)) {
            return;
        }
        String billName = Objects.isNull(dynamicObject) ? "" : dynamicObject.getString("name");

        String detailMessage = ResManager.loadKDString("请确认是否需要删除业务单据【%s】对应的预占时机设置记录信息。", "ExecuteTimeEdit_2", "tmc-fpm-formplugin",
                new Object[]{billName});
        // The answer comes back through confirmCallBack with id "btn_del". The default delete is
        // cancelled below and run again as "deleteentry" in confirmOrCancle.
        this.getView()
                .showConfirm(
                        "",
                        detailMessage,
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener("btn_del", this));

        // 阻止默认事件
        args.setCancel(true);
    }

    /**
     * 实占（实际扣减）操作时机是否设置完成
     * @return 结果
     */
    private boolean checkAclDeductionTime() {
        // Reads "entry_acldeductioncode" of the current actual row. An empty code means the
        // deduction timing is unset; a tip then names the bill, or shows a blank name when there
        // is no bill, and the check fails.
        IDataModel model = this.getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity_actual");
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity_actual", entryCurrentRowIndex);
        String aclDeductionCode = entryRowEntity.getString("entry_acldeductioncode");

        if (EmptyUtil.isEmpty(aclDeductionCode)) {
            DynamicObject dynamicObject = entryRowEntity.getDynamicObject("entry_aclbusinessbill");
            String businessBillName = Objects.isNull(dynamicObject) ? "" : dynamicObject.getString("name");

            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请先设置业务单据【%s】的实占（实际扣减）操作时机", "ExecuteTimeEdit_3",
                                    "tmc-fpm-formplugin", new Object[]{businessBillName}));
            return false;
        }
        return true;
    }

    /**
     * 确认预占记录操作时机是否设置完成
     * @return 校验结果，true通过
     */
    private boolean checkPreemptedTime() {
        // Reads "entry_preemptedtimecode" of the current preemption row. beforeClick calls this
        // only after checkBusinessField found a bill, so the bill read for the tip is present.
        IDataModel model = this.getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", entryCurrentRowIndex);
        String preemptedTimeCode = entryRowEntity.getString("entry_preemptedtimecode");

        if (EmptyUtil.isEmpty(preemptedTimeCode)) {
            DynamicObject dynamicObject = entryRowEntity.getDynamicObject("entry_businessbill");
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请先设置业务单据【%s】的预占记录操作时机", "ExecuteTimeEdit_4",
                                    "tmc-fpm-formplugin", new Object[]{dynamicObject.getString("name")}));
            return false;
        }
        return true;
    }

    /**
     * 重置所有行信息
     */
    private void resetData() {
        // Both grids are cleared together, because actual rows hold links to preemption bills.
        this.getModel().deleteEntryData("entryentity_actual");
        this.getModel().deleteEntryData("entryentity");
    }

    /**
     * 实占记录需要随着实占单据的变化而变化
     * @param propertyChangedArgs 变更属性参数
     */
    private void addOrUpdateAclEntryEntityIfNeed(PropertyChangedArgs propertyChangedArgs) {
        // Old and new values start as empty collections, so without a change record both helpers
        // return at once. Example: a row with bill P1 changes its actual bills from {X,Y} to
        // {Y,Z}. X and Y get their links rebuilt from the other rows, then Y's row gets P1 added
        // back and a new Z row is created with link [P1] and default codes.
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();

        MulBasedataDynamicObjectCollection newValue = new MulBasedataDynamicObjectCollection();
        MulBasedataDynamicObjectCollection oldValue = new MulBasedataDynamicObjectCollection();
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            // The multi-select actual-bill field reports its values as multi-base-data
            // collections.
            newValue = (MulBasedataDynamicObjectCollection) changeData.getNewValue();
            oldValue = (MulBasedataDynamicObjectCollection) changeData.getOldValue();
        }

        // 处理旧值
        updateAclEntryEntityIfNeedForOldValue(oldValue);

        // 处理新值
        addOrUpdateAclEntryEntityIfNeedForNewValue(newValue);
    }

    /**
     * 实占有新值时，对于旧值的处理
     * @param oldValue 旧值
     */
    private void updateAclEntryEntityIfNeedForOldValue(MulBasedataDynamicObjectCollection oldValue) {
        // Rewrites "entry_preemptedbill" of each actual row whose bill is among the old values to
        // exactly the set computed from the other preemption rows. Actual rows for other bills are
        // left alone.
        if (EmptyUtil.isEmpty(oldValue)) {
            return;
        }

        // 实占-预占关系
        Map<Object, Set<Object>> entryBusinessBillSetByOldValue = getEntryBusinessBillSetByOldValue(oldValue);

        IDataModel model = this.getModel();

        DynamicObjectCollection entryEntityActual = model.getEntryEntity("entryentity_actual");

        // 遍历修改预占单据
        for (int i = 0; i < entryEntityActual.size(); i++) {
            // Every actual row is compared with every removed bill id.
            DynamicObject dynamicObject = entryEntityActual.get(i);
            for (Map.Entry<Object, Set<Object>> entry : entryBusinessBillSetByOldValue.entrySet()) {
                Object aclBusinessBillId = entry.getKey();

                // 预占集合
                Set<Object> preemptedBusinessBillSet = entry.getValue();
                DynamicObject aclBusinessBill = dynamicObject.getDynamicObject("entry_aclbusinessbill");
                if (Objects.isNull(aclBusinessBill)) {
                    // A row without a bill matches no entry, so the inner loop ends for that row.
                    break;
                }

                // A bill without a primary key cannot match any id and is skipped.
                Object pkValue = aclBusinessBill.getPkValue();
                if (Objects.isNull(pkValue)) {
                    continue;
                }

                if (aclBusinessBillId.equals(pkValue)) {
                    // Replaces the whole link list; an empty set clears it, e.g. X chosen by no
                    // other row gives no links.
                    this.getModel().setValue("entry_preemptedbill", preemptedBusinessBillSet.toArray(), i);
                }
            }
        }
    }

    /**
     * 获取实占-预占关系集合
     * @param oldValue 旧值
     * @return 实占-预占关系
     */
    private Map<Object, Set<Object>> getEntryBusinessBillSetByOldValue(MulBasedataDynamicObjectCollection oldValue) {
        // Ids of the actual bills being removed from the current preemption row.
        Set<Object> currentOldActualBillSet = oldValue.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                .map(DynamicObject::getPkValue)
                .collect(Collectors.toSet());
        IDataModel model = this.getModel();
        // The current row is later recognised by reference, so the row being edited adds nothing
        // to the result.
        DynamicObject currentDynamicObject = this.getCurrentDynamicObject("entryentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");

        // 关系字典 k v 一一映射, 最终过滤的数据结果字典
        Map<Object, Set<Object>> resultMap = new HashMap<>(currentOldActualBillSet.size());

        // 遍历预占记录操作集
        for (DynamicObject dynamicObject : entryEntity) {
            // Scans every preemption row; rows without a bill, or without actual bills, add
            // nothing.
            DynamicObject entryBusinessBill = dynamicObject.getDynamicObject("entry_businessbill");
            if (Objects.isNull(entryBusinessBill)) {
                continue;
            }
            Object entryBusinessBillPkValue = entryBusinessBill.getPkValue();
            if (Objects.isNull(entryBusinessBillPkValue)) {
                continue;
            }

            // The actual bills chosen on this row decide whether its bill keeps a link to each old
            // id.
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(
                    "entry_actualbusinessbill");
            if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
                continue;
            }

            // 本单据实占业务信息
            Set<Object> actualBusinessBillIdSet = dynamicObjectCollection.stream()
                    .map(dObject -> dObject.getDynamicObject("fbasedataid"))
                    .map(DynamicObject::getPkValue)
                    .collect(Collectors.toSet());
            // Guards against rows whose collection held only entries without ids.
            if (EmptyUtil.isEmpty(actualBusinessBillIdSet)) {
                continue;
            }

            // 遍历旧值
            for (Object currentOldActualBillId : currentOldActualBillSet) {
                // 预占业务单据Set
                Set<Object> preemptedBusinessBillSet = resultMap.get(currentOldActualBillId);

                if (Objects.isNull(preemptedBusinessBillSet)) {
                    // Every old id gets a set as soon as any row passes the checks above, even if
                    // no bill is added to it.
                    preemptedBusinessBillSet = new HashSet<>(8);
                    // 标识有从这里开始设置
                    resultMap.put(currentOldActualBillId, preemptedBusinessBillSet);
                }

                // 当前行不处理，其他的需要处理
                if (dynamicObject  == currentDynamicObject) {
                    continue;
                }

                // 不存在，直接跳过
                if (! actualBusinessBillIdSet.contains(currentOldActualBillId)) {
                    continue;
                }

                // 存在，则将旧值添加到新的预占集合中
                preemptedBusinessBillSet.add(entryBusinessBillPkValue);
            }
        }

        // 未被填充的旧值置为空集合
        for (Object currentOldActualBillId : currentOldActualBillSet) {
            // Covers the case where no row passed the checks, so every old id still maps to a set.
            // E.g. old {X} with no other row choosing X gives X -> {}.
            resultMap.putIfAbsent(currentOldActualBillId, Collections.emptySet());
        }

        return resultMap;
    }

    /**
     * 实占有新值时，新增和更新实占记录
     * @param newValue 新值
     */
    private void addOrUpdateAclEntryEntityIfNeedForNewValue(MulBasedataDynamicObjectCollection newValue) {
        if (EmptyUtil.isEmpty(newValue)) {
            return;
        }
        // Keyed by the chosen bill's primary key from each element's "fbasedataid";
        // Collectors.toMap throws if the same bill appears twice.
        Map<Object, DynamicObject> objectMap = newValue.stream()
                .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                // key 用主键 防止业务基础资料名称修改不予响应
                .collect(Collectors.toMap(DynamicObject::getPkValue, Function.identity()));

        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity_actual");
        // With no actual rows yet, every new bill gets a row.
        if (EmptyUtil.isEmpty(entryEntity)) {
            // 新增行，设置属性
            addRows(objectMap.values());
            return;
        }

        // 更新现有行
        Set<DynamicObject> addSet = updateRowsAndGetAddSet(objectMap, entryEntity);

        // 如果未被更新，新增
        addRows(addSet);
    }

    /**
     * 更新行 获取应当增加的行
     * @param objectMap   存在的
     * @param entryEntity 实占记录分录
     * @return 应当增加的行的DO集合
     */
    private Set<DynamicObject> updateRowsAndGetAddSet(Map<Object, DynamicObject> objectMap
            , DynamicObjectCollection entryEntity) {
        // An actual row whose bill is among the new ones gets the current preemption bill added to
        // its links. Bills that match no row are returned to be created. If two actual rows share
        // a bill, both are updated.
        Set<Object> updateObjectSet = new HashSet<>(4);
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");

        // The bill of the current preemption row is the one linked into matching actual rows.
        DynamicObject currentBusinessBIll = currentDynamicObject.getDynamicObject("entry_businessbill");

        // Rows are addressed by index, because updateRow writes through the model by row index.
        for (int i =0; i < entryEntity.size(); i ++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObject businessBillObj = dynamicObject.getDynamicObject("entry_aclbusinessbill");
            if (Objects.isNull(businessBillObj)) {
                continue;
            }
            Object pkValue = businessBillObj.getPkValue();
            // Membership is tested by primary key, matching the key used for objectMap.
            if (objectMap.containsKey(pkValue)) {
                // 更新
                updateRow(i, currentBusinessBIll);
                updateObjectSet.add(pkValue);
            }
        }

        // 无法更新的即为需要新增的
        return objectMap.entrySet().stream().filter(entry -> ! updateObjectSet.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());
    }

    /**
     * 更新一行，实占记录
     * @param index 索引
     * @param dynamicObject 当前预占业务单据
     */
    private void updateRow(int index, DynamicObject dynamicObject) {
        IDataModel model = this.getModel();
        // Merges rather than replaces: existing links plus the current preemption bill, as a set,
        // so adding the same bill twice has no effect; e.g. {P2} plus P1 gives {P1, P2}.
        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity_actual", index);
        DynamicObjectCollection dynamicObjectCollection = entryRowEntity
                .getDynamicObjectCollection("entry_preemptedbill");
        // Each link entry holds its bill under "fbasedataid"; only the primary keys are kept.
        Set<Object> preemptedBillIdSet = dynamicObjectCollection.stream()
                .map(dObject -> dObject.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toSet());
        preemptedBillIdSet.add(dynamicObject.getPkValue());
        // The set becomes an array of primary keys for the multi-select field.
        model.setValue("entry_preemptedbill", preemptedBillIdSet.toArray(), index);
    }


    /**
     * 新增行
     * @param collection 行信息
     */
    private void addRows(Collection<DynamicObject> collection) {
        // An empty collection creates no rows.
        if (EmptyUtil.isEmpty(collection)) {
            return;
        }

        IDataModel model = this.getModel();
        // batchCreateNewEntryRow returns one index per created row. index walks these in the
        // collection's iteration order, so each bill lands in its own new row.
        int[] addRowArr = model.batchCreateNewEntryRow("entryentity_actual", collection.size());

        int index = 0;
        DynamicObject currentDynamicObject = getCurrentDynamicObject("entryentity");
        DynamicObject businessBillObject = currentDynamicObject.getDynamicObject("entry_businessbill");
        for (DynamicObject dynamicObject : collection) {
            // Each new row gets its bill by primary key, even when the current preemption row has
            // no bill.
            model.setValue("entry_aclbusinessbill", dynamicObject.getPkValue(), addRowArr[index]);
            // Without a preemption bill, the new row gets neither a link nor default codes.
            if (Objects.isNull(businessBillObject)) {
                index++;
                continue;
            }
            // The new row starts linked only to the current preemption bill.
            model.setValue("entry_preemptedbill", new Object[]{businessBillObject.getPkValue()}, addRowArr[index]);
            // Default codes are chosen by the actual bill's number.
            setDefaultOperatorIfNeed(dynamicObject, addRowArr[index]);
            index++;
        }
    }

    /**
     * 新增的时候设置默认的操作类型
     * @param dynamicObject 业务单据
     * @param index 索引
     */
    private void setDefaultOperatorIfNeed(DynamicObject dynamicObject, int index) {
        // Bills whose number has no MatchRuleBusinessBillEnum entry get no defaults.
        String number = dynamicObject.getString("number");

        MatchRuleBusinessBillEnum enumByCode = MatchRuleBusinessBillEnum.getEnumByCode(number);
        if (Objects.isNull(enumByCode)) {
            return;
        }

        // 获取对应具备的所有操作
        List<Map<String, String>> mapList = getAllOperationForBusinessBill(number, Collections::emptySet);

        // Indexes the bill's metadata operations by key so that each default code can be checked
        // against what the bill really offers; Collectors.toMap throws on a repeated key.
        Map<String, Map<String, String>> operatorValueMapOperator = mapList.stream()
                .collect(Collectors.toMap(map1 -> map1.get("key")
                        , Function.identity()));

        // An enum value missing from BILL_ACTUAL_DEFAULT_OPERATOR gets no defaults.
        Map<String, Set<String>> map = BILL_ACTUAL_DEFAULT_OPERATOR.get(enumByCode);
        if (Objects.isNull(map)) {
            return;
        }

        IDataModel model = this.getModel();

        // 名称与控件字段映射关系
        Map<String, String> valueFieldMapToName = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.entrySet()
                .stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        // For each default code field, joins the operation names with ";" and the codes with
        // FIELD_SEPARATOR. Codes not offered by the bill are skipped. A field whose codes are all
        // skipped is not written at all.
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            String valueFieldName = entry.getKey();
            String nameField = valueFieldMapToName.get(valueFieldName);
            // Skips code fields that have no paired name field in OPERATOR_NAME_KEY_MAP.
            if (EmptyUtil.isEmpty(valueFieldName) || EmptyUtil.isEmpty(nameField)) {
                continue;
            }

            StringBuilder name = new StringBuilder();
            StringBuilder value = new StringBuilder();
            for (String operatorKey : entry.getValue()) {
                Map<String, String> operatorMap = operatorValueMapOperator.get(operatorKey);
                if (Objects.isNull(operatorMap)) {
                    continue;
                }

                // Names use ";" and codes use ","; getCurrentSelectKey later splits the code
                // string on "," to restore the picker's selection.
                name.append(operatorMap.get("name")).append(";");
                value.append(operatorMap.get("key")).append(FIELD_SEPARATOR);
            }
            if (name.length() > 0) {
                // 去除分割符
                name.deleteCharAt(name.length() - 1);
                value.deleteCharAt(value.length() - 1);

                model.setValue(nameField, name, index);
                model.setValue(valueFieldName, value, index);
            }
        }

    }

    /**
     * 根据节点设置对应值
     * @param fieldName 获取名称字段标识
     * @param entryEntity 获取单据体标识
     * @param returnData 字段返回Map
     */
    private void setValueAndCode(String fieldName, String entryEntity, Object returnData) {
        // Empty return data leaves both fields as they were.
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }

        String codeField = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.get(fieldName);
        // The "name" value goes into the clicked timing field and the "key" value into its paired
        // code field.
        Map<String, String> map = (Map<String, String>) returnData;
        IDataModel model = this.getModel();

        // Both values land on the current row of the grid chosen in closedCallBack.
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex(entryEntity);
        model.setValue(fieldName, map.get("name"), entryCurrentRowIndex);
        model.setValue(codeField, map.get("key"), entryCurrentRowIndex);
    }

    /**
     * 点击F7展示操作列表
     * @param key 点击的字段
     */
    private void showOperatorForm(String key) {
        // The clicked field leads to its grid, and the grid to its bill field.
        String entryEntityName = ExecuteTimeProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(key);

        // 获取单据体的业务字段名称 用于获取业务单据ID
        String billField = ExecuteTimeProp.ENTRY_ENTITY_BUSINESS_BILL_MAP.get(entryEntityName);

        // 点击单据，即当前选定的业务单据，加载必然在分录下
        DynamicObject dynamicObject = getCurrentDynamicObject(entryEntityName);

        // Modal picker; closing it triggers closedCallBack with the clicked key as action id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_billoperation");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, key));


        // 获取当前业务单据
        DynamicObject businessBillObj = dynamicObject.getDynamicObject(billField);
        // A row without a bill gets a tip instead of the picker.
        if (Objects.isNull(businessBillObj)) {
            showTipNotificationForBusinessBill();
            return;
        }
        String number = businessBillObj.getString("number");

        // Collections::emptySet excludes no codes, so every operation of the bill is offered.
        List<Map<String, String>> mapList = getAllOperationForBusinessBill(number, Collections::emptySet);
        showParameter.getCustomParams().put("operator", mapList);

        // 上次选择的
        Set<String> currentSelectKey = getCurrentSelectKey(dynamicObject, key);
        // Earlier choices from this field's code field are passed as the picker's preselected
        // codes.
        showParameter.getCustomParams().put("operator_selected", currentSelectKey);

        this.getView().showForm(showParameter);

    }

    /**
     * 确认业务字段是否填写
     * @param key 点击的字段标识
     * @return 校验结果
     */
    private boolean checkBusinessField(String key) {
        // The clicked field leads to its grid and the grid to its bill field; a missing bill on
        // the current row shows a tip and fails the check.
        String entryEntityName = ExecuteTimeProp.OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP.get(key);

        // 获取单据体的业务字段名称 用于获取业务单据ID
        String billField = ExecuteTimeProp.ENTRY_ENTITY_BUSINESS_BILL_MAP.get(entryEntityName);

        // 点击单据，即当前选定的业务单据，加载必然在分录下
        DynamicObject currentDynamicObject = getCurrentDynamicObject(entryEntityName);
        DynamicObject businessBill = currentDynamicObject.getDynamicObject(billField);
        // 未选择业务单据时提示
        if (Objects.isNull(businessBill)) {
            showTipNotificationForBusinessBill();
            return false;
        }

        return true;
    }

    private void showTipNotificationForBusinessBill() {
        this.getView().showTipNotification(
                ResManager.loadKDString("请先选择业务单据字段。", "ExecuteTimeEdit_5",
                        "tmc-fpm-formplugin", new Object[0]));
    }

    /**
     * 获取当前本行所选择的内容，用于初始化选择列表SET，获取时，在弹出窗口中直接勾选上
     * @param dynamicObject 当前行行信息
     * @param key 标识
     * @return 当前所选
     */
    private Set<String> getCurrentSelectKey(DynamicObject dynamicObject, String key) {
        // 直接从控件字段对应的属性中获取，不存在则返回空
        String string = dynamicObject.getString(ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.get(key));
        // A blank code field gives an empty set, so the picker starts with nothing selected.
        if (EmptyUtil.isEmpty(string)) {
            return new HashSet<>(2);
        }
        // Splits on FIELD_SEPARATOR, e.g. "pay,cancelpay" gives {"pay", "cancelpay"}.
        String[] split = string.split(FIELD_SEPARATOR);
        return new HashSet<>(Arrays.asList(split));
    }

    /**
     * 获取单据对应的所有操作，格式为 [{"name":xxx, "type": xxx, "key": xxx}]
     * @param number 单据编码
     * @param supplier 去除的操作编码集合
     * @return 合规信息
     */
    private List<Map<String, String>> getAllOperationForBusinessBill(String number, Supplier<Set<String>> supplier) {
        // Metadata operations arrive as maps. Each becomes a map with at most "key", "name" and
        // "type", with values flattened by getValue. An operation whose key is in the supplier's
        // set is dropped.
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(number);

        Set<String> codeSet = supplier.get();

        // Only the initial capacity is set here; the list grows as needed.
        List<Map<String, String>> operatorMapList = new ArrayList<>(64);
        for (Map<String, Object> map : dataEntityOperate) {
            Map<String, String> operatorProp = new HashMap<>(8);
            boolean flag = false;
            // Empty values are left out, so an operation with none of the three still adds an
            // empty map.
            for (String prop : OPERATOR_PROP) {
                String value = getValue(map, prop);
                if (EmptyUtil.isEmpty(value)) {
                    continue;
                }

                // 去除不能设置的编码
                if (StringUtils.equals(prop, "key")) {
                    // The exclusion test only applies to the "key" value; a match drops the whole
                    // operation.
                    if (codeSet.contains(value)) {
                        flag = true;
                        break;
                    }
                }
                operatorProp.put(prop, value);
            }
            if (! flag) {
                operatorMapList.add(operatorProp);
            }
        }

        return operatorMapList;
    }

    /**
     * 获取对应操作类中的值
     * @param map 对应字段所在的MAP
     * @param operatorKey key 值
     * @return 值
     */
    private String getValue(Map<String, Object> map, String operatorKey) {
        // A missing key gives "" rather than null, matching the isEmpty tests in the callers.
        if (! map.containsKey(operatorKey)) {
            return "";
        }

        Object obj = map.get(operatorKey);
         return getValue(obj);
    }

    /**
     * Unwraps nested values to the first String. A map gives its first entry's value, and a
     * collection or array its first element, recursing until a String; any other type or an empty
     * value gives "". For maps, "first" follows the map's iteration order.
     */
    private String getValue(Object obj) {
        if (EmptyUtil.isEmpty(obj)) {
            return "";
        }

       if (Map.class.isAssignableFrom(obj.getClass())) {
            Map map = (Map) obj;
            if (map.isEmpty()) {
                return "";
            }
            // Only the first entry is used; the remaining entries are ignored.
            Map.Entry next = (Map.Entry) map.entrySet().iterator().next();
            return getValue(next.getValue());
        } else if (Collection.class.isAssignableFrom(obj.getClass())) {
           Collection collection = (Collection) obj;
           return getValue(collection.iterator().next());
       } else if (String.class.isAssignableFrom(obj.getClass())) {
            return (String) obj;
        } else if (Object[].class.isAssignableFrom(obj.getClass())) {
            Object[] arr = (Object[]) obj;
            if (EmptyUtil.isEmpty(arr)) {
                return "";
            }
            return getValue(arr[0]);
        }
       return "";
    }


    /**
     * 根据同单据其他行所选定的业务操作进行剔除，调用方已经确认过了业务单据、操作字段、单据体不为空
     * @param number 业务单据编码
     * @param model 数据模型
     * @param currentObject 当前行信息
     * @param key 标识
     * @return 已经选择的集合
     */
    private Set<String> getSelectedOperatorCodeSet(String number, IDataModel model, DynamicObject currentObject
            , String key) {
        // Gathers every operation code already stored in the code fields of any row, in either
        // grid, whose bill has the given number. The clicked field's code on the current row is
        // skipped. Stored codes are split on FIELD_SEPARATOR.
        Set<String> selectedNumber = new HashSet<>(16);

        // Walks every grid that has code fields configured, not only the grid of the clicked
        // field.
        for (Map.Entry<String, Set<String>> entry : ExecuteTimeProp.ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP.entrySet()) {
            String entryEntityName = entry.getKey();
            Set<String> codeFieldSet = entry.getValue();
            DynamicObjectCollection entryEntity = model.getEntryEntity(entryEntityName);
            if (EmptyUtil.isEmpty(entryEntity)) {
                continue;
            }

            String businessField = ExecuteTimeProp.ENTRY_ENTITY_BUSINESS_BILL_MAP.get(entryEntityName);

            // Rows are matched by bill number.
            Set<DynamicObject> dynamicObjectSet = entryEntity.stream().filter(dynamicObject ->
                    Objects.nonNull(dynamicObject.getDynamicObject(businessField))
                            && StringUtils.equals(dynamicObject.getDynamicObject(businessField)
                            .getString("number"), number)).collect(Collectors.toSet());

            if (EmptyUtil.isEmpty(dynamicObjectSet)) {
                continue;
            }

            for (DynamicObject dynamicObject : dynamicObjectSet) {
                for (String field : codeFieldSet) {
                    // 如果是当前行，且获取的是当前点击的按钮对应的字段值，直接跳过 否则无法打开
                    if (dynamicObject == currentObject && StringUtils.equals(field, ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.get(key))) {
                        continue;
                    }
                    String operatorCode = dynamicObject.getString(field);
                    if (EmptyUtil.isEmpty(operatorCode)) {
                        continue;
                    }
                    // Codes are comma-joined strings, e.g. "pay,cancelpay" adds two entries.
                    selectedNumber.addAll(Arrays.asList(operatorCode.split(FIELD_SEPARATOR)));

                }
            }
        }

        return selectedNumber;
    }

    /**
     * 获取单据体当前选定的分录数据
     * @param entryEntityName 单据体标识
     * @return 当前行
     */
    private DynamicObject getCurrentDynamicObject(String entryEntityName) {
        // Returns the element of the grid's collection at the model's current row index.
        IDataModel model = this.getModel();

        int entryCurrentRowIndex = model.getEntryCurrentRowIndex(entryEntityName);

        DynamicObjectCollection entryEntity = model.getEntryEntity(entryEntityName);
        // 获取行信息
        DynamicObject dynamicObject = entryEntity.get(entryCurrentRowIndex);
        return dynamicObject;
    }

    /**
     * 初始化查询
     */
    private void initF7Model() {
        // Attaches before-F7 filters to the bodysys field and to the bill fields of both grids.
        bodySysF7Model();
        businessBillPreemptedF7Model();
        businessBillAclF7Model();
        aclBusinessBillPreemptedF7Model();
    }

    /**
     * 实占单据过滤规则：
     * 当前体系已启用匹配规则的所有业务单据，可多选。
     */
    private void businessBillAclF7Model() {
        // Actual bills are limited to bills that have an enabled fpm_matchrule in the chosen
        // bodysys. Without a bodysys the F7 is cancelled with a tip. Multi-select lets one
        // preemption row pick several actual bills.
        BasedataEdit modelBE = this.getControl("entry_actualbusinessbill");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 获取已经配置了的单据
            List<Object> objectList = getMatchRuledBusinessBillIdList(bodySys, obj -> true);

            // The filter restricts the list to the collected bill ids.
            QFilter businessBillFilter = new QFilter(ID ,"in", objectList);

            showParameter.getListFilterParameter().setFilter(businessBillFilter);

        });
        // 设置多选
        modelBE.setF7MultipleSelect(true);
    }

    private void aclBusinessBillPreemptedF7Model() {
        // Bill field of actual rows: offers the same rule-based bills, minus every bill already
        // chosen as an actual bill on any preemption row. Those bills get their actual rows only
        // through the preemption grid.
        BasedataEdit modelBE = this.getControl("entry_aclbusinessbill");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            // 获取已经配置了的单据
            Set<Object> configedPreemptedBill = getConfigedPreemptedBill(bodySys);
            // The predicate drops ids found in the set of already configured actual bills.
            List<Object> objectList = getMatchRuledBusinessBillIdList(bodySys, obj -> ! configedPreemptedBill.contains(obj));


            QFilter businessBillFilter = new QFilter(ID ,"in", objectList);

            showParameter.getListFilterParameter().setFilter(businessBillFilter);

        });
    }

    /**
     * 获取已经配置的单据信息
     * @param bodySys 体系
     * @return 已经配置的单据信息集合
     */
    private Set<Object> getConfigedPreemptedBill(DynamicObject bodySys) {
        // Flattens the actual-bill choices of all preemption rows into one set of bill ids; e.g.
        // rows choosing {X, Y} and {Y} give {X, Y}.
        if (Objects.isNull(bodySys)) {
            return new HashSet<>(2);
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        // 其他行已经与预占配置的实占单据，需要将已经配置的单据 -> 排除
        Set<Object> objectSet = entryEntity.stream()
                // 过滤出实占单据不为空的
                .filter(dynamicObject -> ! EmptyUtil.isEmpty(dynamicObject.getDynamicObjectCollection("entry_actualbusinessbill")))
                // 将实占单据的记录，摊平，每一条单独一个元素
                .flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("entry_actualbusinessbill").stream())
                // 将记录转换为基础资料主ID
                .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toSet());

        return objectSet;
    }

    /**
     * 预占单据过滤规则：
     * 当前体系已启用匹配规则的所有业务单据。
     */
    private void businessBillPreemptedF7Model() {
        // Bill field of preemption rows: any bill with an enabled rule in the chosen bodysys, with
        // no exclusions.
        BasedataEdit modelBE = this.getControl("entry_businessbill");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            // 过滤当前体系所有已经匹配了规则的业务单据
            DynamicObject bodySys = (DynamicObject) this.getModel().getValue("bodysys");
            if (Objects.isNull(bodySys)) {
                showBodySysNotification();
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            List<Object> objectList = getMatchRuledBusinessBillIdList(bodySys, obj -> true);
            QFilter businessBillFilter = new QFilter(ID ,"in", objectList);

            showParameter.getListFilterParameter().setFilter(businessBillFilter);

        });
    }

    /**
     * 根据体系以及是否包含实占的bill-id ，生成过滤后的bill-id
     * @param bodySys 体系
     * @param filter 过滤bill-id
     * @return 对应的业务单据ID
     */
    private List<Object> getMatchRuledBusinessBillIdList(DynamicObject bodySys, Predicate<Object> filter) {
        // Loads the enabled fpm_matchrule records of the bodysys, with id and businessbill, turns
        // each into its bill's key and keeps the ones the predicate accepts. Two rules for the
        // same bill put that bill in the list twice.
        if (Objects.isNull(bodySys)) {
            return new ArrayList<>(2);
        }
        String selectFields = String.join(",", ID, "businessbill");
        // 过滤当前体系所有已经匹配了规则的业务单据
        QFilter qFilter = new QFilter("bodysys", "=", bodySys.getPkValue())
                .and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                "fpm_matchrule", selectFields, new QFilter[]{qFilter});

        // Bill keys come from each rule's "businessbill" reference.
        List<Object> objectList = Arrays.stream(dynamicObjects).map(
                dynamicObject -> dynamicObject.getDynamicObject("businessbill").getPkValue()
        ).filter(pkValue -> filter.test(pkValue)).collect(Collectors.toList());
        return objectList;
    }

    private void showBodySysNotification() {
        getView().showTipNotification(ResManager.loadKDString("请先选择基本信息-体系。", "ExecuteTimeEdit_6",
                "tmc-fpm-formplugin", new Object[0]));
    }

    /**
     * 体系按权限过滤
     */
    private void bodySysF7Model() {
        // The bodysys F7 shows only records that pass the filter from ModelHelper.getAuthQFilter.
        BasedataEdit modelBE = this.getControl("bodysys");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            QFilter authQFilter = ModelHelper.getAuthQFilter();

            showParameter.getListFilterParameter().setFilter(authQFilter);

        });
    }

    /**
     * Ties the required flag of timelimit to autorelease: checking it makes timelimit mandatory,
     * unchecking removes the requirement. Only the first change record is read.
     */
    private void setTimeLimitRequiredIfNeed(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // 只获取第一个即可
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            Boolean autoRelease = (Boolean) changeData.getNewValue();
            DecimalEdit timeLimit = this.getControl("timelimit");
            // The Boolean new value is passed straight to setMustInput.
            timeLimit.setMustInput(autoRelease);
        }
    }
}
