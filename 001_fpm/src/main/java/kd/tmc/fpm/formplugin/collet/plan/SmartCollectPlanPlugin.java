/*
 * Configures a collect plan that maps fields of a source business bill onto a fixed target bill.
 * On every bind it sets the target bill to "fpm_inoutcollect" and, if the mapping entry is empty,
 * fills it with one row per header field of that bill, with required fields first. It also
 * rebuilds the link-entity and source-field combo options from the source bill's metadata.
 * Changing the source bill or the link entity rebuilds the mapping rows and clears the apply
 * condition. Clicks open modal condition or formula forms, and their close callbacks write the
 * serialized result plus a shortened description back. Save is cancelled unless the mapping passes
 * two checks.
 */
package kd.tmc.fpm.formplugin.collet.plan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ExpressionType;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleLinkEntityEnum;

/**
 * 智能集合方案单据插件
 */
public class SmartCollectPlanPlugin extends AbstractFormPlugin {
    /**
     * Entry keys: the field-mapping entry holds one row per target field; the apply-org entry is
     * only enabled or disabled here.
     */
    public static final String FIELD_KEY_APPLY_ORG = "entry_applyorg";
    public static final String FIELD_KEY_FIELD_MAPPING = "entry_fieldmapping";
    public static final String FIELD_APPLYCONDITION = "applycondition";
    public static final String FIELD_SAVEAPPLYCONDITION = "saveapplycondition";
    public static final String FIELD_SAVEAPPLYCONDITIONTAG = "saveapplycondition_tag";
    public static final String SOURCE_FIELD_SAVE = "sourcefieldsave";
    public static final String TARGET_FIELD_DESC = "targetfielddesc";
    public static final String TARGET_FIELD_PROP = "targetfieldprop";
    public static final String MUST_INPUT = "mustinput";
    public static final String TARGET_BILL = "targetbill";
    public static final String JUDGE_UNIQUE = "judgeunique";
    public static final String VAL_TYPE = "valtype";
    public static final String GETVALUE_DESC = "getvaluedesc";
    public static final String GETVALUE_SAVE_TAG = "getvaluesave_tag";
    public static final String GETVALUE_SAVE = "getvaluesave";
    public static final String LINKENTITY = "linkentity";
    public static final String SOURCEBILL = "sourcebill";

    /**
     * Action ids that closedCallBack switches on; CALLBACK_FORMULA is the id openFormulaForm
     * registers.
     */
    public static final String CALLBACK_BYCONDITION = "CALLBACK_BYCONDITION";
    public static final String CALLBACK_FORMULA = "CALLBACK_FORMULA";

    @Override
    public void initialize() {
        super.initialize();
        // These literals equal FIELD_APPLYCONDITION and GETVALUE_DESC, the two keys click()
        // handles.
        addClickListeners("applycondition", "getvaluedesc");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Restricts the org picker by the main-org function of the chosen source bill, so a source
        // bill must be picked first.
        BasedataEdit orgRangeF7 = this.getView().getControl("org");
        orgRangeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject("sourcebill");
            Optional<DynamicObject> sourceBillOp = Optional.ofNullable(sourceBill);
            // Without a source bill there is no metadata to read the org function from, so the
            // picker is cancelled after the tip.
            if (!sourceBillOp.isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择来源业务单据", "SmartCollectPlanPlugin_06", "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 获取来源业务单据主业务组织字段，再获取其对应的基础资料类型
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceBillOp.get().getString("number"));
            String mainOrg = dataEntityType.getMainOrg();
            MainOrgProp mainOrgProp = (MainOrgProp) dataEntityType.findProperty(mainOrg);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The org function is handed to the list form as the custom parameter "orgFuncId", and
            // the list is further filtered to the current user's permitted org ids.
            showParameter.setCustomParam("orgFuncId", mainOrgProp.getOrgFunc());
            // Org ids are fetched again each time the picker opens, so a change in permissions
            // shows on the next open.
            List<Long> orgs = PermissionServiceHelper.getUserOrgs(RequestContext.get().getCurrUserId());
            QFilter filter = new QFilter("id", "in", orgs);
            showParameter.getListFilterParameter().setFilter(filter);
        });


    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The switch compares the clicked control key against the static final constants, which
        // Java allows as case labels.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            /**
             * 适用条件
             */
            case FIELD_APPLYCONDITION:
                String applyCondition = ResManager.loadKDString("适用条件", "SmartCollectPlanPlugin_02", "tmc-fpm-formplugin", new Object[0]);
                // A null row makes openExpressionForm read the condition JSON from the header
                // field. The same key serves as the callback id, so closedCallBack hands the
                // result to ExpressionFromHelper. With showAdvancePanel false, the form opens at a
                // fixed 780x300 size.
                openExpressionForm(FIELD_SAVEAPPLYCONDITIONTAG, null, applyCondition, FIELD_SAVEAPPLYCONDITIONTAG, false, true, false);
                break;

            case GETVALUE_DESC:
                //  校验：当前获值方式是否为公式，如果是公式，则打开公式窗口
                //  打开公式表单
                int index = this.getModel().getEntryCurrentRowIndex(FIELD_KEY_FIELD_MAPPING);
                DynamicObject fieldMappingEntry = this.getModel().getEntryRowEntity(FIELD_KEY_FIELD_MAPPING, index);
                String valType = fieldMappingEntry.getString(VAL_TYPE);
                // Only formula rows open a form; clicking the description on rows with other value
                // types does nothing.
                if (GetValueTypeEnum.CALC_FORMULA.getValue().equals(valType)) {
                    openFormulaForm();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate op = (AbstractOperate) evt.getSource();
        String operateKey = op.getOperateKey();
        // Only the "save" operation is checked; every other operation passes through unchanged.
        if ("save".equals(operateKey)) {
            // Both checks below set this flag instead of returning, so the user can see both tips
            // in one attempt before the save is cancelled.
            boolean isCancle = false;

            DynamicObjectCollection fieldMappingItems = this.getModel().getEntryEntity(FIELD_KEY_FIELD_MAPPING);
            // 遍历所有常量字段，将描述字段赋值到提交字段里
            fieldMappingItems.stream().filter(Objects::nonNull)
                    .filter(o -> {
                        String valType = o.getString(VAL_TYPE);
                        return GetValueTypeEnum.compare(GetValueTypeEnum.CONSTANT, valType);
                    }).forEach(o -> {
                String constantVal = o.getString(GETVALUE_DESC);
                o.set(GETVALUE_SAVE_TAG, constantVal);
            });

            // 数据判断字段必须有选择一个
            Optional<DynamicObject> anyOp = fieldMappingItems.stream().filter(Objects::nonNull)
                    .filter(o -> o.getBoolean(JUDGE_UNIQUE)).findAny();

            boolean isSelUniqueField = anyOp.isPresent();
            if (!isSelUniqueField) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择字段映射分录中的字段作为数据判断规则唯一值", "SmartCollectPlanPlugin_05", "tmc-fpm-formplugin", new Object[0]));
                isCancle = true;
            }

            // 获取是否有设置必录字段但是没有设置表达式的情况
            Set<Boolean> isWriteSet = fieldMappingItems.stream().filter(Objects::nonNull)
                    .filter(o -> o.getBoolean(MUST_INPUT)).map(item -> {
                        GetValueTypeEnum valueTypeEnum = GetValueTypeEnum.getValueTypeEnum(item.getString(VAL_TYPE));
                        String express = null;
                        if (valueTypeEnum == GetValueTypeEnum.CONSTANT || valueTypeEnum == GetValueTypeEnum.CALC_FORMULA) {
                            express = item.getString(GETVALUE_SAVE_TAG);
                        } else {
                            express = item.getString(SOURCE_FIELD_SAVE);
                        }
                        return EmptyUtil.isNoEmpty(express);
                    }).collect(Collectors.toSet());
            if (isWriteSet.contains(Boolean.FALSE)) {
                this.getView().showTipNotification(ResManager.loadKDString("存在必录字段没有设置表达式", "SmartCollectPlanPlugin_09", "tmc-fpm-formplugin", new Object[0]));
                isCancle = true;
            }
            // Set explicitly to false when both checks pass, so a save that passes both checks is
            // not cancelled here.
            evt.setCancel(isCancle);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every bind, both for new and for loaded plans, because combo options are not
        // stored with the data and must be rebuilt.
        initPage();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, so for an entry field the row comes from
        // the current row index rather than from the change data.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        int row = 0;
        switch (propName) {
            case SOURCEBILL:
                // Clearing the source bill returns at once, so the mapping rows, link entity and
                // condition keep their previous values.
                if (newValue == null) return;
                DynamicObject sourceBillDy = (DynamicObject) newValue;
                // The link entity belongs to the old source bill, so it is cleared before its
                // options are rebuilt from the new bill's entities.
                this.getModel().setValue(LINKENTITY, null);
                initLinkEntity(sourceBillDy.getString("number"));
                // This runs after the source bill changes because getExcludeProp reads the new
                // source bill and link entity when deciding which target fields become rows.
                this.initTargetBillFieldIntoEntry();

                // 清空适用条件的字段
                this.getModel().setValue(FIELD_APPLYCONDITION, null);
                this.getModel().setValue(FIELD_SAVEAPPLYCONDITION, null);
                this.getModel().setValue(FIELD_SAVEAPPLYCONDITIONTAG, null);
                break;
            case VAL_TYPE:
                // A new value type makes the row's old source field, description and saved values
                // meaningless. For example, formula JSON left on a row that now uses a source
                // field would still be checked and saved, so all four are cleared on the current
                // row.
                row = this.getModel().getEntryCurrentRowIndex(FIELD_KEY_FIELD_MAPPING);
                this.getModel().setValue(SOURCE_FIELD_SAVE, null, row);
                this.getModel().setValue(GETVALUE_DESC, null, row);
                this.getModel().setValue(GETVALUE_SAVE, null, row);
                this.getModel().setValue(GETVALUE_SAVE_TAG, null, row);
                break;
            case JUDGE_UNIQUE:
                // The count is taken after the change and includes the current row. Checking a
                // sixth row gives a size of 6, which is more than 5, so that row is unchecked
                // again.
                List<DynamicObject> enableUniqueJudgeFields = this.getModel().getEntryEntity(FIELD_KEY_FIELD_MAPPING).stream()
                        .filter(Objects::nonNull)
                        .filter(o -> o.getBoolean(JUDGE_UNIQUE))
                        .collect(Collectors.toList());

                row = this.getModel().getEntryCurrentRowIndex(FIELD_KEY_FIELD_MAPPING);
                if (enableUniqueJudgeFields.size() > 5) {
                    this.getModel().setValue(JUDGE_UNIQUE, Boolean.FALSE, row);
                    this.getView().showTipNotification(ResManager.loadKDString("最多只能选择 5 个字段作为 “数据判断规则唯一值”", "SmartCollectPlanPlugin_07", "tmc-fpm-formplugin", new Object[0]));
                }

                // 基础性为：多选的字段 设置唯一值，则弹出提示：“数据判断规则唯一值 不支持多选基础资料类型”
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(FIELD_KEY_FIELD_MAPPING, row);
                // The property is looked up on the target bill by the field key stored in
                // targetfieldprop, which initTargetBillFieldIntoEntry filled in. This check runs
                // whether the box was just checked or unchecked.
                String targetBill = Optional.ofNullable(this.getModel().getDataEntity()
                        .getDynamicObject(TARGET_BILL)).map(o -> o.getString("number")).orElseGet(() -> null);
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(targetBill);
                IDataEntityProperty property = mainEntityType.findProperty(rowEntity.getString(TARGET_FIELD_PROP));
                // A multi-select basedata field cannot serve as a unique value, so the row is
                // unchecked and a tip is shown.
                if (property instanceof MulBasedataProp) {
                    this.getModel().setValue(JUDGE_UNIQUE, Boolean.FALSE, row);
                    this.getView().showTipNotification(ResManager.loadKDString("数据判断规则唯一值不支持多选基础资料类型", "SmartCollectPlanPlugin_08", "tmc-fpm-formplugin", new Object[0]));
                }
                break;
            case LINKENTITY:
                // The mapping rows are rebuilt because getExcludeProp keeps "sourcebillentryid"
                // only when the link entity is an entry, and the condition is reset for the same
                // reason as with a source bill change.
                this.initTargetBillFieldIntoEntry();
                // 清空适用条件的字段
                this.getModel().setValue(FIELD_APPLYCONDITION, null);
                this.getModel().setValue(FIELD_SAVEAPPLYCONDITION, null);
                this.getModel().setValue(FIELD_SAVEAPPLYCONDITIONTAG, null);
                // The new value is the entity key from the link-entity combo. A null value leaves
                // the source-field options as they were.
                if (newValue != null) {
                    initSourceBillDownBox(newValue.toString());
                }

                break;
            default:
                break;
        }
    }

    /**
     * 返回值截取字符串，描述最多保留 1024 个字符
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case CALLBACK_BYCONDITION:
                // A null return (for example a form closed without confirming) becomes null, and a
                // blank string leaves the row untouched.
                String condition = Optional.ofNullable(evt.getReturnData()).map(Objects::toString)
                        .orElseGet(() -> null);
                if (!StringUtils.isBlank(condition)) {
                    CRValByConditions byCondi = (CRValByConditions) SerializationUtils.fromJsonString(condition, CRValByConditions.class);
                    // The raw JSON is stored as the saved value, and only the parsed description
                    // is shown, cut to 1024 characters.
                    this.getModel().setValue(GETVALUE_SAVE_TAG, condition);
                    this.getModel().setValue(GETVALUE_DESC, cutStr(byCondi.getDescription(), 1024));
                }
                break;
            case CALLBACK_FORMULA:
                String formula = Optional.ofNullable(evt.getReturnData()).map(Objects::toString)
                        .orElseGet(() -> null);
                // The formula JSON is stored before it is parsed; its expression description
                // becomes the visible text, and a null description becomes "".
                if (!EmptyUtil.isBlank(formula)) {
                    this.getModel().setValue(GETVALUE_SAVE_TAG, formula);
                    CRFormula crFormula = (CRFormula) SerializationUtils.fromJsonString(formula, CRFormula.class);
                    this.getModel().setValue(GETVALUE_DESC, cutStr(crFormula.getExprDesc(), 1024));
                }
                break;
            case FIELD_SAVEAPPLYCONDITIONTAG:
                // The apply-condition result is written by the shared helper into the header text
                // field and its tag field.
                ExpressionFromHelper.dealCallbackOfCloseForm(evt, FIELD_APPLYCONDITION, FIELD_SAVEAPPLYCONDITIONTAG, this);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化联动实体
     *
     * @param billNumber
     */
    private void initLinkEntity(String billNumber) {
        // 用来源单据的单据头和分录实体填充联动实体下拉项
        ComboEdit linkEntityControl = this.getControl(LINKENTITY);
        // A blank bill number gives an empty option list instead of failing on a metadata lookup.
        if (EmptyUtil.isEmpty(billNumber)) {
            linkEntityControl.setComboItems(Collections.emptyList());
            return;
        }
        // 获取单据主实体
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        // 获取该单据主实体和分录实体
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        List<ComboItem> comboItemList = new ArrayList<>(allEntities.size());
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entryValue = entry.getValue();
            // 跳过关联分录实体
            if (LinkEntryType.class.isInstance(entry.getValue())) {
                continue;
            }
            String key = entry.getKey();
            // The header is labelled with the BILL_HEAD name and each entry with its own display
            // name. The combo value is the entity key, which getExcludeProp and
            // initSourceBillDownBox later compare against.
            comboItemList.add(new ComboItem(BillEntityType.class.isInstance(entryValue) ? new LocaleString(MatchRuleLinkEntityEnum.BILL_HEAD.getName()) : entryValue.getDisplayName(), key));
        }
        linkEntityControl.setComboItems(comboItemList);
    }

    /**
     * 页面UI操作
     */
    private void initPage() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The target bill is overwritten on every bind, so a plan always targets this one bill.
        this.getModel().setValue(TARGET_BILL, "fpm_inoutcollect");
        // 需要先获取是否存在分录，如果分录为空，则创建
        int entryRowCount = this.getModel().getEntryRowCount(FIELD_KEY_FIELD_MAPPING);
        // Rows are only generated when the entry is empty, so the mappings a user already edited
        // on a loaded plan are kept.
        if (entryRowCount == 0) {
            this.initTargetBillFieldIntoEntry();
        }
        // 初始化适用条件来源单据下拉栏，适用条件
        DynamicObject sourceBillDy = dataEntity.getDynamicObject("sourcebill");
        // Both combos are rebuilt only when a source bill is set; otherwise they keep whatever
        // options the form already has.
        if (sourceBillDy != null) {
            this.initLinkEntity(sourceBillDy.getString("number"));
            this.initSourceBillDownBox(dataEntity.getString("linkentity"));
        }

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean enable = dataEntity.getBoolean("enable");
        // In edit status an enabled plan locks its content fields and a disabled plan unlocks
        // them. The number, source bill and link entity are locked in edit status whatever the
        // flag. Other statuses leave enablement unchanged.
        if (OperationStatus.EDIT == status) {
            if (enable) {
                this.getView().setEnable(Boolean.FALSE, "name", TARGET_BILL, FIELD_APPLYCONDITION, "remark", FIELD_KEY_FIELD_MAPPING, FIELD_KEY_APPLY_ORG);
            } else {
                this.getView().setEnable(Boolean.TRUE, "name", TARGET_BILL, FIELD_APPLYCONDITION, "remark", FIELD_KEY_FIELD_MAPPING, FIELD_KEY_APPLY_ORG);
            }
            this.getView().setEnable(Boolean.FALSE, "number", SOURCEBILL, LINKENTITY);
        }
    }

    /**
     * 初始化目标单据字段到分录
     */
    private void initTargetBillFieldIntoEntry() {
        // 1. 获取当前方案选择的目标单据
        String billNumber = this.getModel().getDataEntity().getDynamicObject(TARGET_BILL).getString("number");
        // 获取单据主实体，获取其全部字段
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        // The field list comes from the cached entity type, and the required flags come from the
        // type returned by MetadataServiceHelper.
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, LocaleString> billAllPropMaps = getBillAllProps(allEntities, getExcludeProp());
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billNumber);
        // 2. 将单据的字段设置进分录
        if (EmptyUtil.isNoEmpty(billAllPropMaps)) {
            // All rows, including the user's earlier mappings, are removed, then exactly one row
            // is created per field. The counter then fills rows 0 to n-1 in the sorted order.
            this.getModel().deleteEntryData(FIELD_KEY_FIELD_MAPPING);
            this.getModel().batchCreateNewEntryRow(FIELD_KEY_FIELD_MAPPING, billAllPropMaps.size());
            // An AtomicInteger is used because the lambda needs a mutable counter that is
            // effectively final.
            AtomicInteger index = new AtomicInteger();
            // 必录的字段展示在顶部
            billAllPropMaps.entrySet().stream()
                    .filter(Objects::nonNull)
                    .sorted((a, b) -> {
                        Boolean abool = isMustInput(mainEntityType, a.getKey());
                        Boolean bbool = isMustInput(mainEntityType, b.getKey());
                        return bbool.compareTo(abool);
                    }).forEach(propEntry -> {
                        String field = propEntry.getKey();
                        LocaleString displayName = propEntry.getValue();
                        Object fieldProp = mainEntityType.findProperty(field);
                        boolean mustInput = false;
                        if (fieldProp instanceof BasedataProp) {
                            mustInput = ((BasedataProp) fieldProp).isMustInput();
                        } else if (fieldProp instanceof FieldProp) {
                            mustInput = ((FieldProp) fieldProp).isMustInput();
                        }

                        // "billno" is cleared after sorting, so its position still follows its
                        // metadata flag while its row is shown as not required.
                        if ("billno".equals(field)) {
                            // 单据编号不作为必录字段
                            mustInput = false;
                        }

                        this.getModel().setValue(MUST_INPUT, mustInput, index.get());
                        this.getModel().setValue(TARGET_FIELD_DESC, displayName, index.get());
                        this.getModel().setValue(TARGET_FIELD_PROP, field, index.get());
                        index.getAndIncrement();
                    });
        }
    }

    /**
     * 全部排除属性
     *
     * @return 排除属性的集合
     */
    private Set<String> getExcludeProp() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // System, audit and source-link fields of the target bill never become mapping rows.
        Set<String> excludeProps = new HashSet<>(10);
        excludeProps.add("creator");
        excludeProps.add("modifier");
        excludeProps.add("auditdate");
        excludeProps.add("createtime");
        excludeProps.add("modifytime");
        excludeProps.add("datasource");
        excludeProps.add("sourceapp");
        // 排除来源单据字段
        excludeProps.add(SOURCEBILL);
        excludeProps.add("sourcebillnumber");
        excludeProps.add("sourcebillentryid");
        excludeProps.add("abandonstatus");
        excludeProps.add("abandonreason");
        excludeProps.add("batchno");
        excludeProps.add("approvalbillno");
        excludeProps.add("approvalbillid");
        excludeProps.add("crontemplateid");
        excludeProps.add("auditor");
        // 联动实体为分录时保留源单分录字段
        DynamicObject sourcebill = dataEntity.getDynamicObject(SOURCEBILL);
        // The link entity is looked up in the source bill's metadata; only when it names an entry
        // property is "sourcebillentryid" kept as a mappable target field.
        if (EmptyUtil.isNoEmpty(sourcebill)) {
            String billNumber = sourcebill.getString("number");
            String linkEntity = dataEntity.getString("linkentity");
            IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(billNumber).findProperty(linkEntity);
            if (linkEntity != null && property instanceof EntryProp) {
                excludeProps.remove("sourcebillentryid");
            }
        }
        return excludeProps;
    }

    /**
     * 获取单据的所有字段，并且去除不想要的部分
     *
     * @param allEntities        单据的实体映射
     * @param excludeBillFields  不需要的字段
     * @return
     */
    private Map<String, LocaleString> getBillAllProps(Map<String, EntityType> allEntities, Set<String> excludeBillFields) {
        Set<Map.Entry<String, EntityType>> entries = allEntities.entrySet();
        Map<String, LocaleString> billAllFields = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entry : entries) {
            EntityType entityType = entry.getValue();
            // 不需要分录特有字段
            if (LinkEntryType.class.isInstance(entityType) || EntryType.class.isInstance(entityType)) {
                continue;
            }
            Map<String, IDataEntityProperty> fields = entityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> fieldPropEntry : fields.entrySet()) {
                // The label is stored as a new LocaleString built from the display name's string
                // form.
                String fieldName = fieldPropEntry.getValue().getDisplayName().toString();
                String fieldProp = fieldPropEntry.getKey();
                if (excludeBillFields.contains(fieldProp)) {
                    continue;
                }

                // Fields are keyed by field key, so a key that appears in more than one entity
                // keeps the label of the last one visited.
                billAllFields.put(fieldProp, new LocaleString(fieldName));
            }
        }

        return billAllFields;
    }

    /**
     * 打开条件表达式
     *
     * @param fieldSign
     * @param row
     * @param fromTitle
     * @param callbackId
     * @param showAdvancePanel
     * @param showBasePanel
     * @param showOpBtn
     */
    public void openExpressionForm(String fieldSign, Integer row, String fromTitle, String callbackId, boolean showAdvancePanel, boolean showBasePanel, boolean showOpBtn) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 获取来源单据的编码
        String sourceBillId = Optional.ofNullable(dataEntity.getDynamicObject(SOURCEBILL)).map(o -> o.getString("number")).orElseGet(() -> null);
        if (EmptyUtil.isEmpty(sourceBillId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择来源单据类型字段。", "SmartCollectPlanPlugin_01", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        String conditionJson = null;
        // A row index reads the JSON from that mapping row; null reads it from the header field.
        if (row != null) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(FIELD_KEY_FIELD_MAPPING, row);
            conditionJson = rowEntity.getString(fieldSign);
        } else {
            conditionJson = dataEntity.getString(fieldSign);
        }

        String fieldNode = ExpressionFromHelper.getSourceBillFieldNode(sourceBillId, this.getView().getPageId(), ExpressionType.Condition, false, null, this);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_abnormal_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", sourceBillId);
        showParameter.getCustomParams().put("treenodes", fieldNode);
        showParameter.getCustomParams().put("SHOW_ADVANCE_PANEL", showAdvancePanel);
        showParameter.getCustomParams().put("SHOW_BASE_PANEL", showBasePanel);
        showParameter.getCustomParams().put("SHOW_OP_BTN", showOpBtn);
        showParameter.getCustomParams().put("FORM_TITLE", fromTitle);
        // The fixed inline size is applied only when the advance panel is hidden.
        if (!showAdvancePanel) {
            StyleCss css = new StyleCss();
            css.setWidth("780px");
            css.setHeight("300px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
        }
        // The serialized function types are cached in the page cache under "functiontypes". They
        // are built once per page and reused by both this method and openFormulaForm.
        String funcsXML = this.getView().getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getView().getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        // The callback id chosen by the caller is the action id that closedCallBack switches on.
        showParameter.setCloseCallBack(new CloseCallBack(this, callbackId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开取值公式
     */
    private void openFormulaForm() {
        // The formula belongs to the current mapping row, the same row closedCallBack writes back
        // to.
        int row = this.getModel().getEntryCurrentRowIndex(FIELD_KEY_FIELD_MAPPING);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 来源对象单据类型
        String sourceBillId = Optional.ofNullable(dataEntity.getDynamicObject(SOURCEBILL)).map(o -> o.getString("number")).orElseGet(() -> null);
        if (EmptyUtil.isEmpty(sourceBillId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择来源单据类型字段。", "SmartCollectPlanPlugin_01", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");

        DynamicObject rowEntity = this.getModel().getEntryRowEntity(FIELD_KEY_FIELD_MAPPING, row);
        String formula = rowEntity.getString(GETVALUE_SAVE_TAG);
        // An empty saved value is replaced by the JSON of a fresh CRFormula, so the formula form
        // opens on a blank formula.
        if (EmptyUtil.isEmpty(formula)) {
            formula = SerializationUtils.toJsonString(new CRFormula());
        }
        showParameter.getCustomParams().put("formula", formula);
        showParameter.getCustomParams().put("entitynumber", sourceBillId);

        // The source-bill field tree is built the same way as for conditions and is passed as
        // "treenodes".
        String fieldNodes = ExpressionFromHelper.getSourceBillFieldNode(sourceBillId, this.getView().getPageId(), ExpressionType.Condition, false, null, this);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        String funcsXML = this.getView().getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getView().getPageCache().put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_FORMULA));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


    /**
     * 目标单据属性是否必填的判断
     *
     * @param mainEntityType 目标单据信息
     * @param prop           属性
     * @return 是否必填
     */
    private boolean isMustInput(MainEntityType mainEntityType, String prop) {
        // Basedata properties are tested before plain field properties; any other property type,
        // or a key not found, counts as not required.
        Object fieldProp = mainEntityType.findProperty(prop);
        boolean mustInput = false;
        if (fieldProp instanceof BasedataProp) {
            mustInput = ((BasedataProp) fieldProp).isMustInput();
        } else if (fieldProp instanceof FieldProp) {
            mustInput = ((FieldProp) fieldProp).isMustInput();
        }
        return mustInput;
    }

    /**
     * 初始化来源单据下拉框
     */
    private void initSourceBillDownBox(String linkEntity) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // A source bill must be set; initPage checks this before calling, and the link-entity
        // options exist only after a source bill is chosen.
        String sourcebillNumber = dataEntity.getDynamicObject(SOURCEBILL).getString("number");
        // 获取来源单据主实体
        MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(sourcebillNumber);
        // This is true only when the link entity names an entry property of the source bill; in
        // every other case only header fields are listed.
        boolean isEntrys = (sourceMainType.findProperty(linkEntity) instanceof EntryProp);
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (Map.Entry<String, EntityType> entityTypeEntry : sourceMainType.getAllEntities().entrySet()) {
            // 跳过关联分录实体
            if (LinkEntryType.class.isInstance(entityTypeEntry.getValue())) {
                continue;
            }
            // Header fields are always listed with their plain display names.
            if (BillEntityType.class.isInstance(entityTypeEntry.getValue())) {
                EntityType entityType = entityTypeEntry.getValue();
                for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
                    String fieldName = propertyEntry.getValue().getDisplayName().toString();
                    String fieldProp = propertyEntry.getKey();
                    ComboItem combo = new ComboItem(new LocaleString(fieldName), fieldProp);
                    comboItems.add(combo);
                }
            }
            // 获取联动实体
            String entryNumber = entityTypeEntry.getKey();
            // Fields of the linked entry are prefixed with the entry name; for example, entry
            // "Details" with field "Amount" gives "Details.Amount". The value is still the bare
            // field key.
            if (isEntrys && linkEntity.equals(entryNumber)) {
                EntityType entityType = entityTypeEntry.getValue();
                String entryName = entityType.getDisplayName().getLocaleValue();
                for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
                    String fieldName = propertyEntry.getValue().getDisplayName().toString();
                    fieldName = String.format("%s.%s", entryName, fieldName);
                    String fieldProp = propertyEntry.getKey();


                    ComboItem combo = new ComboItem(new LocaleString(fieldName), fieldProp);
                    comboItems.add(combo);
                }
            }
        }
        // The options are set on the control for the source-field column, so every mapping row
        // offers the same list.
        ComboEdit sourcebillCombo = this.getControl(SOURCE_FIELD_SAVE);
        sourcebillCombo.setComboItems(comboItems);
    }

    /**
     * 截取字符串
     *
     * @param descript 描述
     * @param range    截取范围
     * @return
     */
    private String cutStr(String descript, int range) {
        // Null or empty input returns "" rather than null, so the description field is always set
        // to a string.
        if (EmptyUtil.isEmpty(descript)) {
            return "";
        }
        // Length is counted in Java chars; a 1500-char description keeps its first 1024 chars,
        // while one of 1024 or fewer is returned unchanged.
        if (descript.length() > range) {
            descript = descript.substring(0, range);
        }
        return descript;
    }
}
