/*
 * Form plugin for editing a fixed report template: users pick dimension members for up to two row
 * levels and two column levels, and it keeps the subject (account) settings entry in step with the
 * chosen subjects. Clicking one of the four member text fields opens a member tree picker through
 * DimMemberHelper. closedCallBack routes the picked ids to fillMemberInfo, which fills the
 * multi-basedata field and a comma-joined text twin; edits to those text fields drive
 * propertyChanged, which rebuilds subject settings. The controller pushes a ReportTemplate into
 * the form through updateDimLayout, updateRowDim, updateColDim and updateAccountSetting. Field
 * keys are built from the format patterns below, so layout levels and control keys must stay
 * aligned.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.helper.DimLayoutHelper;
import kd.tmc.fpm.business.mvc.converter.TemplateVOConverter;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.helper.DimMemberHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>编辑报表模板</p>
 *
 */
public class FixTemplateManagePlugin extends TemplateManageBasePlugin {
    /**
     * First %s is the level and second is the location number in lower case; level 2 with the
     * column location gives lv2coldimmember, the same key used literally elsewhere, and appending
     * "text" gives its display twin.
     */
    private final static String DIMMEMBER = "lv%s%sdimmember";
    /**
     * Container keys built the same way; initRowOrColDimLayout hides both level containers of a
     * location and shows only those present in the layout.
     */
    private final static String DIMCONTAINER = "lv%s%sdimcontainer";
    /**
     * Subtotal checkbox keys; the update methods only write these for levels above 1.
     */
    private final static String SUBTOTAL = "lv%s%ssubtotal";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Registers click listeners on the four member text fields so click() can open the tree
     * picker, then attaches F7 filters to the four underlying basedata fields; initF7 reads the
     * model id at this moment, so its filters keep that value.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //F7 字段注册监听
        this.addClickListeners("lv1coldimmembertext", "lv2coldimmembertext", "lv1rowdimmembertext", "lv2rowdimmembertext");
        //维度下拉选择资源初始化
        initF7();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // setsubjectprop opens the subject property page; adding or removing row entries
        // re-applies period disabling so that new rows get the same greyed period field.
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "setsubjectprop":
                // 显示科目属性界面
                showSubjectSettingInfoPage();
                break;
            case "newentry":
            case "deleteentry":
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // Collects the dimension types at row levels 1 and 2; a level with no dimension
                // yields an empty value, which the filter below drops.
                List<String> names = new ArrayList<String>() {{
                    add(DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 1, dataEntity));
                    add(DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 2, dataEntity));
                }};
                names = names.stream().filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
                // 行维度层包含期间时,期间字段置灰
                if (names.contains(DimsionEnums.PERIOD.getNumber())) {
                    // Greys the period text field on every row of the entry that holds the period
                    // dimension and relabels it.
                    this.disableOfPeriod();
                }
                break;
            // 其他操作
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("lv1rowdimmembertext".equals(name) || "lv2rowdimmembertext".equals(name) || "lv1coldimmembertext".equals(name) || "lv2coldimmembertext".equals(name)) {
            // dim stays null and level stays 1 only in the default branch, which the outer key
            // check makes unreachable.
            DimLocation dim = null;
            int level = 1;
            String actualPropKey = "";
            switch (name) {
                case "lv1rowdimmembertext":
                    dim = DimLocation.ROW;
                    actualPropKey = "lv1rowdimmember";
                    break;
                case "lv2rowdimmembertext":
                    dim = DimLocation.ROW;
                    level = 2;
                    actualPropKey = "lv2rowdimmember";
                    break;
                case "lv1coldimmembertext":
                    dim = DimLocation.COL;
                    actualPropKey = "lv1coldimmember";
                    break;
                case "lv2coldimmembertext":
                    dim = DimLocation.COL;
                    level = 2;
                    actualPropKey = "lv2coldimmember";
                    break;
                default:
                    break;
            }
            // Runs on every change to these text fields, before the clearing check, so subject
            // settings are rebuilt from the members currently stored.
            this.initSubjectSetting(dim, level);

            //清除成员
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change entry is read; an empty new value clears the whole
            // multi-basedata field so it never keeps members that the text no longer shows.
            Object newValue = changeSet[0].getNewValue();
            if (null == newValue || StringUtils.isEmpty(newValue.toString())) {
                this.getModel().setValue(actualPropKey, null);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Opens the member picker for the clicked text field, preselecting the members already
        // stored in the matching basedata field.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        //弹出维度成员选择框
        if ("lv1coldimmembertext".equals(key) || "lv2coldimmembertext".equals(key) || "lv1rowdimmembertext".equals(key) || "lv2rowdimmembertext".equals(key)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The selected model (bodysystem) restricts the picker to that model's members; it is
            // passed on as a Long.
            Object modelId = ((DynamicObject) this.getModel().getValue("model")).getPkValue();
            String dimType = "";
            String dimMemberPropName = "";
            switch (key) {
                case "lv1coldimmembertext":
                    dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 1, dataEntity);
                    dimMemberPropName = "lv1coldimmember";
                    break;
                case "lv2coldimmembertext":
                    dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 2, dataEntity);
                    dimMemberPropName = "lv2coldimmember";
                    break;
                case "lv1rowdimmembertext":
                    dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 1, dataEntity);
                    dimMemberPropName = "lv1rowdimmember";
                    break;
                case "lv2rowdimmembertext":
                    dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 2, dataEntity);
                    dimMemberPropName = "lv2rowdimmember";
                    break;
                default:
                    break;
            }
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue(dimMemberPropName);
            // Each row of a multi-basedata collection refers to its member through fbasedataid, so
            // its id is read by that path.
            List<Object> selectedIdList = memberColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
            DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(dimType);

            // 科目维度采用默认树结构,并向上半级联选择
            TreeDataSelectedCascadeType treeDataSelectedCascadeType = null;
            // Non-subject dimensions are shown as a flat list with no cascading selection.
            TreeDataSelectedType treeDataSelectedType = TreeDataSelectedType.NOTREESTRU;
            if(DimsionEnums.SUBJECT == dimEnum){
                treeDataSelectedCascadeType = TreeDataSelectedCascadeType.HALFCASCADE_TOPARENT;
                treeDataSelectedType = TreeDataSelectedType.DEFAULT;
            }

            // The clicked key doubles as the close-callback action id, so closedCallBack can route
            // the result back to the same text field.
            DimMemberHelper.buildMemberTreeCustomF7(dimEnum, Long.valueOf(modelId.toString()), this, key, selectedIdList, treeDataSelectedCascadeType, treeDataSelectedType);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Two callbacks arrive here: the member picker, keyed by a text field key, and the subject
        // property page, keyed by accountsetting_closecallback.
        String actionId = closedCallBackEvent.getActionId();
        if ("lv1coldimmembertext".equals(actionId) ||
                "lv2coldimmembertext".equals(actionId) ||
                "lv1rowdimmembertext".equals(actionId) ||
                "lv2rowdimmembertext".equals(actionId)) {
            TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) closedCallBackEvent.getReturnData();
            // fillMemberInfo ignores null return data, leaving the fields unchanged.
            fillMemberInfo(returnData, actionId);
        } else if ("accountsetting_closecallback".equals(actionId)) {
            if (null != closedCallBackEvent.getReturnData()) {
                // The property page returns its settings as a JSON list; a missing return value
                // skips the update entirely.
                String accountSettingStr = (String) closedCallBackEvent.getReturnData();
                List<TemplateAccountSetting> accountSettings = JSON.parseObject(accountSettingStr, new TypeReference<List<TemplateAccountSetting>>() {
                });
                // A fresh template carrying only the account settings is handed to the controller,
                // so no other template data is touched.
                ReportTemplate reportTemplate = new ReportTemplate();
                reportTemplate.setAccountSettings(accountSettings);
                this.getOrCreateController().updateAccountSetting(reportTemplate);
            }
        }
    }

    /**
     * Rebuilds the row entry with one row and writes each row dimension into row 0 in ascending
     * level order; a null dimList returns before anything is cleared, while an empty list leaves
     * one blank row.
     */
    public void updateRowDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList) {
        if (null == dimList) {
            return;
        }
        String entityName = "rowentryentity";
        this.getModel().deleteEntryData(entityName);
        this.getModel().batchCreateNewEntryRow(entityName, 1);
        // Sorting by level means level 1 is written before level 2, whatever order the caller
        // supplies.
        List<TemplateDim> dims = dimList.stream().sorted(Comparator.comparingInt(TemplateDim::getLevel)).collect(Collectors.toList());
        for (int index = 0; index < dims.size(); index++) {
            TemplateDim dimession = dims.get(index);
            int level = dimession.getLevel();
            String dimMemberAttr = String.format(DIMMEMBER, level, DimLocation.ROW.getNumber().toLowerCase());
            // Member ids are set as an array on the multi-basedata field at row 0, then the stored
            // rows are read back to obtain the names for the text twin.
            this.getModel().setValue(dimMemberAttr,
                    dimession.getMemberScope().toArray(new Object[0]),
                    0);

            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue(dimMemberAttr);
            List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
            // Text key is the member key plus "text", for example lv2rowdimmembertext; names are
            // joined with commas, so members named A and B show as "A,B".
            String dimMemberTextAttr = String.join("", String.format(DIMMEMBER, level, DimLocation.ROW.getNumber().toLowerCase()), "text");
            this.getModel().setValue(dimMemberTextAttr,
                    String.join(",", selectedNameList), 0);

            if (1 < level) {
                String subTotalAttr = String.format(SUBTOTAL, level, DimLocation.ROW.getNumber().toLowerCase());
                this.getModel().setValue(subTotalAttr, dimession.isIncludeSum(), 0);
            }
        }


        // 获取布局中行维度 位置为2的数据是否是科目维度
        Optional<TemplateLayout.LayoutInfo> first = layoutInfoList.stream().filter(item -> item.getLevel() == 2).findFirst();
        if (first.isPresent()) {
            TemplateLayout.LayoutInfo layoutInfo = first.get();
            DynamicObjectCollection layOutEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("layoutentry");
            // 查找该位置对应的布局维度
            Optional<DynamicObject> first1 = layOutEntry.stream().filter(item -> layoutInfo.getDimensionId().equals(item.getLong("layoutdim.id"))).findFirst();
            if (first1.isPresent()) {
                DynamicObject level2Obj = first1.get();
                // When the level 2 row dimension is the subject dimension the subtotal checkbox is
                // hidden; any other dimension shows it.
                if (level2Obj.getString("layoutdim.basedata").equals(DimsionEnums.SUBJECT.getNumber())) {
                    String subTotalAttr = String.format(SUBTOTAL, 2, DimLocation.ROW.getNumber().toLowerCase());
                    this.getView().setVisible(false, subTotalAttr);
                } else {
                    String subTotalAttr = String.format(SUBTOTAL, 2, DimLocation.ROW.getNumber().toLowerCase());
                    this.getView().setVisible(true, subTotalAttr);
                }
            }
        }


        // Refreshes the row entry so the values written at row 0 appear in the view.
        this.getView().updateView(entityName);
    }

    /**
     * Writes column dimensions into row 0 of the existing column entry; unlike updateRowDim it
     * does not clear or recreate rows.
     */
    public void updateColDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList) {
        //防止异常情况，维度信息为null
        if (null == dimList) {
            return;
        }

        // An empty list resets both levels, their text, the level 2 subtotal and the merge
        // options, which apply only when a column level 2 exists.
        if (0 == dimList.size()) {
            this.getModel().setValue("lv1coldimmember", null, 0);
            this.getModel().setValue("lv2coldimmember", null, 0);
            this.getModel().setValue("lv1coldimmembertext", null, 0);
            this.getModel().setValue("lv2coldimmembertext", null, 0);
            this.getModel().setValue("lv2colsubtotal", false, 0);
            //重置合并维度
            this.getModel().setValue("notename", null, 0);
            this.getModel().setValue("isdistinguish", false, 0);
            this.getModel().setValue("isshowcombine",false, 0);
            this.getModel().setValue("isshownote", false, 0);
            return;
        }

        // Drops elements EmptyUtil treats as empty and sorts by level, so level 1 is always
        // written first.
        List<TemplateDim> templateDims = dimList.stream()
                .filter(EmptyUtil::isNoEmpty)
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());
        for (TemplateDim templateDim : templateDims) {
            int level = templateDim.getLevel();
            String dimMemberAttr = String.format(DIMMEMBER, level, DimLocation.COL.getNumber().toLowerCase());
            this.getModel().setValue(dimMemberAttr,
                    templateDim.getMemberScope().toArray(new Object[0]),
                    0);
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue(dimMemberAttr);
            List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
            String dimMemberTextAttr = String.join("", String.format(DIMMEMBER, level, DimLocation.COL.getNumber().toLowerCase()), "text");
            this.getModel().setValue(dimMemberTextAttr,
                    String.join(",", selectedNameList), 0);

            // Level 1 has no subtotal field; only deeper levels copy isIncludeSum.
            if (1 < level) {
                String subTotalAttr = String.format(SUBTOTAL, level, DimLocation.COL.getNumber().toLowerCase());
                this.getModel().setValue(subTotalAttr, templateDim.isIncludeSum(), 0);
            }
        }
    }

    @Override
    public void updateDimLayout(List<TemplateLayout.LayoutInfo> layoutInfoList, ReportTemplate template) {
        //更新维度布局
        super.updateDimLayout(layoutInfoList, template);
        // Both arguments are checked only after the base class has run; template.getDimLayout() is
        // assumed non-null past this point.
        if (null == layoutInfoList || null == template) {
            return;
        }

        this.initRowOrColDimLayout(template.getDimLayout().getRowLayout(), DimLocation.ROW);
        this.initRowOrColDimLayout(template.getDimLayout().getColLayout(), DimLocation.COL);

        //合并相同项
        this.getModel().setValue("isshowcombine", template.isShowcombine(), 0);
        //行/列表头区分
        this.getModel().setValue("isdistinguish", template.isDistinguish(), 0);

        //显示填报说明
        this.getModel().setValue("isshownote", template.isRemarkVisible(), 0);
        //填报说明默认值
        this.getModel().setValue("notename", template.getRemarkName(), 0);

        //期间维度字段置灰
        this.disableOfPeriod();
        //列维度有第二层时显示合并维度设置
        boolean isShow = DimLayoutHelper.isIncludeDimOfLvNum(this.getModel().getDataEntity(true), DimLocation.COL, 2);
        // The merge settings container is visible only when the column layout has a level 2
        // dimension.
        this.getView().setVisible(isShow, "combinecontainer");

        //更新entry
        this.getView().updateView("colentryentity");

        // 行维度是否可以调整布局
        boolean isEnable = DimLayoutHelper.isIncludeDimOfLvNum(this.getModel().getDataEntity(true), DimLocation.ROW, 2);
        // Row entry add, delete and move buttons are enabled only when the row layout has a level
        // 2 dimension.
        this.getView().setEnable(isEnable, "newentry","deleteentry","moveentryup","moveentrydown");
    }

    /**
     * Replaces the subject settings entry with one row per setting, keeping list order; the row
     * counter ties each setting to the row created for it, and an empty list leaves the entry
     * cleared with no rows.
     */
    public void updateAccountSetting(ReportTemplate template) {
        // 设置科目属性
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        this.getModel().deleteEntryData("subjectsetentry");
        if (accountSettings.size() > 0) {
            this.getModel().batchCreateNewEntryRow("subjectsetentry", accountSettings.size());
        }

        int row = 0;
        for (TemplateAccountSetting accountSetting : accountSettings) {
            this.getModel().setValue("subject", accountSetting.getAccountMemId(), row);
            // The input type is stored by its enum number, matching the values compared against
            // ReportInputType elsewhere.
            this.getModel().setValue("reportways", accountSetting.getInputType().getNumber(), row); // 填报方式存枚举编号
            this.getModel().setValue("formula", accountSetting.getFormula(), row);
            this.getModel().setValue("subtemplate", accountSetting.getChildTemplateId(), row);
            row++;
        }
    }

    /**
     * 根据维度布局显示行/列维度字段并设置标题
     */
    private void initRowOrColDimLayout(List<TemplateLayout.LayoutInfo> layoutInfoList, DimLocation location) {
        // 将所有维度隐藏,依据布局信息重新打开
        String[] hiddenAttr = new String[]{String.format(DIMCONTAINER, 1, location.getNumber().toLowerCase()),
                String.format(DIMCONTAINER, 2, location.getNumber().toLowerCase())};
        // Both level containers are hidden first, so a level missing from the layout stays hidden.
        this.getView().setVisible(false, hiddenAttr);

        // Any location other than row or column falls through to pagedimentry.
        String entityName = DimLocation.ROW.getNumber().equals(location.getNumber()) ? "rowentryentity" :
                (DimLocation.COL.getNumber().equals(location.getNumber()) ? "colentryentity" : "pagedimentry");
        // 排序操作
        layoutInfoList = layoutInfoList.stream().sorted((l1, l2) -> l1.getLevel() - l2.getLevel()).collect(Collectors.toList());
        // Levels are processed in ascending order after the sort above.
        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoList) {
            Integer level = layoutInfo.getLevel();
            // One query per layout entry reads the dimension name from fpm_dimension; it becomes
            // the caption of both the basedata field and its text twin, e.g. level 2 column
            // captions lv2coldimmember and lv2coldimmembertext and shows lv2coldimcontainer.
            DynamicObject member = QueryServiceHelper.queryOne("fpm_dimension", "name", new QFilter[]{new QFilter("id", "=", layoutInfo.getDimensionId())});
            String attr = String.format(DIMMEMBER, level, location.getNumber().toLowerCase());
            String attrText = String.join("", String.format(DIMMEMBER, level, location.getNumber().toLowerCase()), "text");
            String continarAttr = String.format(DIMCONTAINER, level, location.getNumber().toLowerCase());
            FieldEdit fieldEdit = this.getControl(attr);
            fieldEdit.setCaption(new LocaleString(member.getString("name")));
            FieldEdit fieldEditText = this.getControl(attrText);
            fieldEditText.setCaption(new LocaleString(member.getString("name")));
            this.getView().setVisible(true, continarAttr);
        }
        this.getView().updateView(entityName);
    }

    /**
     * Opens fpm_accountpropsetting as a modal in edit status, passing the whole current form
     * converted to a ReportTemplate as JSON under the class's full name, plus the ismaintable
     * flag; its result returns through accountsetting_closecallback.
     */
    private void showSubjectSettingInfoPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_accountpropsetting");
        showParameter.setAppId("fpm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "accountsetting_closecallback"));
        // Initial capacity 4 is enough for the two parameters added below.
        Map<String, Object> params = new HashMap<>(4);
        ReportTemplate reportTemplate = TemplateVOConverter.convertManageDataToTemplate(getModel().getDataEntity(true));
        params.put(ReportTemplate.class.getName(), JSON.toJSONString(reportTemplate));
        params.put("ismaintable", getModel().getValue("ismaintable"));
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }

    /**
     * 为行/列维度成员F7设置过滤条件
     */
    private void initF7() {
        // The model id is read once and captured by the listeners below; with no model selected it
        // is 0, and a later change of model is not seen by these filters.
        Long sysid = Optional.ofNullable(getModel().getValue("model")).map(o -> {
            DynamicObject sysBody = (DynamicObject) o;
            return sysBody.getLong("id");
        }).orElseGet(() -> 0L);
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BasedataEdit lv1rowmember = this.getControl("lv1rowdimmember");
        // Each listener computes the dimension type when the picker opens, from the data entity
        // captured above, and restricts the list to members of that model and that type; the four
        // listeners differ only in location and level.
        lv1rowmember.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 1, dataEntity);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("dimtype", dimType);
            showParameter.setCustomParam("modelId", sysid);
            QFilter filter = new QFilter("bodysystem", "=", sysid);
            filter.and("dimtype", "=", dimType);
            showParameter.getListFilterParameter().setFilter(filter);
        });
        BasedataEdit lv2rowmember = this.getControl("lv2rowdimmember");
        lv2rowmember.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.ROW, 2, dataEntity);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("dimtype", dimType);
            showParameter.setCustomParam("modelId", sysid);
            QFilter filter = new QFilter("bodysystem", "=", sysid);
            filter.and("dimtype", "=", dimType);
            showParameter.getListFilterParameter().setFilter(filter);
        });
        BasedataEdit lv1colmember = this.getControl("lv1coldimmember");
        lv1colmember.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 1, dataEntity);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("dimtype", dimType);
            showParameter.setCustomParam("modelId", sysid);
            QFilter filter = new QFilter("bodysystem", "=", sysid);
            filter.and("dimtype", "=", dimType);
            showParameter.getListFilterParameter().setFilter(filter);
        });
        BasedataEdit lv2colmember = this.getControl("lv2coldimmember");
        lv2colmember.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String dimType = DimLayoutHelper.getDimessionMemberType(DimLocation.COL, 2, dataEntity);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("dimtype", dimType);
            showParameter.setCustomParam("modelId", sysid);
            QFilter filter = new QFilter("bodysystem", "=", sysid);
            filter.and("dimtype", "=", dimType);
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    /**
     * <h2>初始化科目设置信息</h2> 当维度为科目时,初始化科目设置分录
     */
    private void initSubjectSettingEntryInfo() {
        // 设置明细表科目属性
        //科目维度所在的字段及分录
        Pair<String, String> pair = DimLayoutHelper.memberOfPosition(this.getModel().getDataEntity(true), DIMMEMBER, DimsionEnums.SUBJECT);
        List<Long> subjectIds = new ArrayList<>(10);
        // Subject ids are gathered from every row of that entry, in row order.
        DynamicObjectCollection rowEntrys = this.getModel().getDataEntity(true).getDynamicObjectCollection(pair.getRight());
        for (DynamicObject entry : rowEntrys) {
            DynamicObjectCollection dimMembers = entry.getDynamicObjectCollection(pair.getLeft());
            List<Long> memberIds = dimMembers.stream().map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            subjectIds.addAll(memberIds);
        }
        // Loads the full fpm_member records; the map by primary key is used later for parent and
        // leaf lookups.
        DynamicObject[] load = TmcDataServiceHelper.load(subjectIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_member"));
        //科目信息
        Map<Object, DynamicObject> accountMemsMap = Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        //根据维度成员信息动态新增/修改分录entity
        //1.清空原来的分录
        this.getModel().deleteEntryData("subjectsetentry");

        //2.自动新增*行数据的分录
        int size = load.length;
        // When no subjects are selected the entry stays empty after the delete above.
        if (0 < size) {
            this.getModel().batchCreateNewEntryRow("subjectsetentry", size);

            //3.为新增分录赋值科目、公式、填报方式
            int row = 0;
            // One row per loaded member, in load order; each row starts with isleaf set to false.
            for (DynamicObject subjectObj : load) {
                //科目
                this.getModel().setValue("subject", subjectObj.getLong("id"), row);
                //公式
                this.getModel().setValue("formula", subjectObj.getString("formulavalue"), row);
                //填报方式
                this.getModel().setValue("reportways", subjectObj.getString("ways"), row);
                // 科目是否为叶子节点
                this.getModel().setValue("isleaf", false, row);
                row++;
            }

            this.getView().updateView("subjectsetentry");
        }

        // First pass: enable formula and subtemplate according to the input type, and link each
        // row to its parent row.
        DynamicObjectCollection entryS = this.getModel().getDataEntity().getDynamicObjectCollection("subjectsetentry");
        int rowIndex = 0;
        for (DynamicObject entry : entryS) {
            // 非公式时 置灰公式
            String ways = entry.getString("reportways");
            // Rows whose input type is not formula have their formula cleared and greyed.
            if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
                // 设置公式为空,置灰
                this.getModel().setValue("formula", null, rowIndex);
                this.getView().setEnable(false, rowIndex, "formula");
            } else {
                //启用公式
                this.getView().setEnable(true, rowIndex, "formula");
            }
            // 非明细填报时子报表置灰
            if (ReportInputType.DETAIL_INPUT.getNumber().equals(ways)) {
                this.getView().setEnable(true, rowIndex, "subtemplate");
            } else {
                this.getModel().setValue("subtemplate", null, rowIndex);
                this.getView().setEnable(false, rowIndex, "subtemplate");
            }

            // 根据上级科目设置父行标识
            DynamicObject accountObj = entry.getDynamicObject("subject");
            DynamicObject accountMemFromDB = accountMemsMap.get(accountObj.getPkValue());
            // The parent is read from the master-data member, not from the entry row.
            Object parentId = accountMemFromDB.get(String.join(".", "parent", "id"));
            if (parentId != null) {
                // pid is set to the entry row id of the row whose subject is the parent; if member
                // B's parent A is also selected, B's pid is A's row id, and if A is not selected
                // pid stays unset.
                Optional<DynamicObject> first = entryS.stream().filter(item -> item.getString(String.join(".", "subject", "id")).equals(parentId.toString())).findFirst();
                if (first.isPresent()) {
                    this.getModel().setValue("pid", first.get().get("id"), rowIndex);
                }
            }
            rowIndex++;
        }

        // 判断科目子节点的填报方式,
        boolean isMainTable = this.getModel().getDataEntity(true).getBoolean("ismaintable");
        List<String> specialInputTypes = Arrays.asList(ReportInputType.SUMMARY.getNumber(), ReportInputType.FORMULA.getNumber());
        rowIndex = 0;
        for (DynamicObject entry : entryS) {
            // 判断科目是为叶子节点
            boolean isLeaf = !entryS.stream().filter(item -> item.get("pid").equals(entry.getPkValue())).findFirst().isPresent();
            DynamicObject accountObj = entry.getDynamicObject("subject");
            DynamicObject accountMemFromDB = accountMemsMap.get(accountObj.getPkValue());
            // 末级但非叶子科目为汇总或计算时,或非主表中的明细填报时,将填报方式设置为手动录入
            if (isLeaf && !accountMemFromDB.getBoolean("isleaf") && specialInputTypes.contains(accountMemFromDB.getString("ways"))
                    || !isMainTable && ReportInputType.DETAIL_INPUT.getNumber().equals(accountMemFromDB.getString("ways"))) {
                this.getModel().setValue("reportways", ReportInputType.MANUAL_INPUT.getNumber(), rowIndex);
            }

            // Rows that have child rows keep their input type locked.
            if (entryS.stream().filter(item -> item.get("pid").equals(entry.get("id"))).findFirst().isPresent()) {
                this.getView().setEnable(false, rowIndex, "reportways");
            }

            //公式里的科目删除
            List<Long> accountMemIds = entryS.stream().map(item -> item.getLong("subject.id")).collect(Collectors.toList());
            String formula = entry.getString("formula");
            if (StringUtils.isNotEmpty(formula)) {
                formula = filterNotExistSubject(formula, accountMemIds);
                this.getModel().setValue("formula", formula, rowIndex);
            }
            rowIndex++;
        }
    }

    private void initSubjectSetting(DimLocation location, int level) {
        // Reads the dimension type at the given position; only the subject dimension triggers the
        // entry rebuild.
        String subjectName = DimLayoutHelper.getDimessionMemberType(location, level, this.getModel().getDataEntity(true));
        if (DimsionEnums.SUBJECT.getNumber().equals(subjectName)) {
            this.initSubjectSettingEntryInfo();
        }
    }

    /**
     * 维度布局包含期间时，修改期间字段标题并置灰
     */
    private void disableOfPeriod() {
        // pair is null when the period dimension is not in the layout, and then nothing changes.
        Pair<String, String> pair = DimLayoutHelper.memberOfPosition(this.getModel().getDataEntity(true), DIMMEMBER, DimsionEnums.PERIOD);
        if (null != pair) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(pair.getRight());
            FieldEdit fieldEdit = this.getControl(String.join("", pair.getLeft(), "text"));

            //修改期间字段标题
            String title = ResManager.loadKDString("%s (编报时确认)",
                    "FixTemplateManagePlugin_01", "tmc-fpm-formplugin", DimsionEnums.PERIOD.getName());
            fieldEdit.setCaption(new LocaleString(title));

            //所有行置灰
            for (int index = 0; index < entrys.size(); index++) {
                // The text twin is disabled on each existing row; rows added later need this
                // method to run again, as afterDoOperation does.
                this.getView().setEnable(false, index, String.join("", pair.getLeft(), "text"));
            }
        }
    }

    /**
     * <h2>回填树形维度成员选择结果</h2>
     *
     * @param returnData 返回数据
     * @param actionId 成员文本字段标识
     */
    private void fillMemberInfo(TreeDataSelectedReturnData returnData, String actionId) {
        // Null return data leaves both fields untouched.
        if (returnData != null) {
            String dimMemberPropName = "";
            switch (actionId) {
                case "lv1coldimmembertext":
                    dimMemberPropName = "lv1coldimmember";
                    break;
                case "lv2coldimmembertext":
                    dimMemberPropName = "lv2coldimmember";
                    break;
                case "lv1rowdimmembertext":
                    dimMemberPropName = "lv1rowdimmember";
                    break;
                case "lv2rowdimmembertext":
                    dimMemberPropName = "lv2rowdimmember";
                    break;
                default:
                    break;
            }

            // Picked ids arrive as the right tree id set and are converted with Long.valueOf;
            // setting them replaces the field's previous members.
            List<Long> selectedPkList = returnData.getRightTreeIdSet().stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
            this.getModel().setValue(dimMemberPropName, selectedPkList.toArray());

            // 显示成员名称
            DynamicObjectCollection memberColl = (DynamicObjectCollection) this.getModel().getValue(dimMemberPropName);
            List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
            // Names are read back from the stored members and joined with commas into the text
            // field whose key is the action id.
            this.getModel().setValue(actionId, String.join(",", selectedNameList));
        }
    }

    private String filterNotExistSubject(String formula, List<Long> accountIds) {
        // For each bracketed id not in accountIds, removes it with an adjacent operator;
        // "[11]+[22]-[33]" with ids 11 and 33 drops "+[22]" to give "[11]-[33]", and "[22]+[11]"
        // with 22 missing drops "[22]+" to give "[11]".
        String newFormula = formula;
        if (EmptyUtil.isEmpty(formula)) {
            return "";
        }
        Set<String> subjectIds = this.getSubjectIdByFormula(formula);
        for (String subjectId : subjectIds) {
            if (!accountIds.contains(Long.valueOf(subjectId))) {
                // Operator-bearing forms are tried before the bare "[id]" so that the neighbouring
                // operator goes with the id instead of leaving a dangling sign.
                newFormula = newFormula.replace(String.format("-[%s]", subjectId), "");
                newFormula = newFormula.replace(String.format("+[%s]", subjectId), "");
                newFormula = newFormula.replace(String.format("[%s]+", subjectId), "");
                newFormula = newFormula.replace(String.format("[%s]-", subjectId), "");
                newFormula = newFormula.replace(String.format("[%s]", subjectId), "");
            }
        }
        return newFormula;
    }

    private Set<String> getSubjectIdByFormula(String formula) {
        // Splits the formula on + and - and keeps units that are exactly one bracketed number,
        // without brackets; "[11]+[22]*2-5" gives units "[11]", "[22]*2" and "5", and only 11 is
        // kept.
        Set<String> subjectIds = new HashSet<>();
        String isDigitalRegex = "^[0-9]*$";
        String isDoubleBracketRegex = "^(\\[)[0-9]*(\\])$";
        String regex = "\\+|\\-";
        String[] expressUnits = formula.split(regex);
        for (String expressUnit : expressUnits) {
            // Plain numeric constants such as "5" are skipped.
            boolean isDigit = expressUnit.matches(isDigitalRegex);
            if (!isDigit) {
                boolean isDoubleBracket = expressUnit.matches(isDoubleBracketRegex);
                if (isDoubleBracket) {
                    // Brackets are stripped to leave the id text; the set collapses an id that
                    // appears more than once.
                    subjectIds.add(Optional.ofNullable(expressUnit).map(o -> o.replaceAll("\\[|]", "")).orElseGet(() -> ""));
                }
            }
        }

        return subjectIds;
    }
}
