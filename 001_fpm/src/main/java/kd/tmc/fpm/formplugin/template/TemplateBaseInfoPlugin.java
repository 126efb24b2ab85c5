/*
 * Drives the dialog where a fund-plan template's base information is entered, and hands the result
 * back to the form that opened it. Before binding, it fills the fields in one of two ways,
 * depending on the opener named in the "source" parameter. An edit opened from the list loads the
 * stored fpm_template record, while the template form passes a JSON object. It then rebuilds the
 * amount-unit choices from the main-table flag, and locks the panels when the parent template is
 * released or owned by another user. The F7 selectors for the system and the report types are
 * filtered to the chosen system's enabled report types. On OK, the report-type rows are checked, a
 * number is generated if needed, and the fields are converted to a TemplateBaseInfo, which is
 * returned to the parent with the view status before the dialog closes.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.formplugin.domain.TemplateBaseInfoReturnData;

import org.apache.commons.lang3.StringUtils;

/**
 * @description : 模板管理-基本信息设置-单据插件
 */
public class TemplateBaseInfoPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button is the only control whose clicks reach click(); the F7 filters are
        // attached here so they are in place before any selection dialog opens.
        this.addClickListeners("btnok");
        initModelF7();
        initReportF7();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Order matters: loadData fills ismaintable first, and setAmountUnit reads that value to
        // build the combo. When the template is not a main table, setAmountUnit also overwrites
        // whatever amount unit was loaded with FROMPARENT.
        loadData();
        setAmountUnit();

        // The lock applies only when the parent view is a fixed or a detail template form; any
        // other parent leaves the dialog editable.
        if (getView().getParentView().getEntityId().equals("fpm_template_fixed")
                || getView().getParentView().getEntityId().equals("fpm_template_detail")) {
            IDataModel model = getView().getParentView().getModel();
            String userId = RequestContext.get().getUserId();
            Object value = model.getValue("creator");
            Boolean releaseFlag = (Boolean) model.getValue("releasestatus");
            // Panels are disabled and OK is hidden when the parent is released, or when a creator
            // is set and its id differs from the current user id. A null creator alone does not
            // lock the dialog.
            if (releaseFlag || (value != null && !userId.equals(((DynamicObject) value).getPkValue().toString()))) {
                getView().setEnable(false,"fieldsetpanelap","fieldsetpanelap1");
                getView().setVisible(false,"btnok");
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Both the template type and the main-table flag trigger a rebuild of the amount-unit
        // options, so the combo always matches the current flag.
        if("templatetype".equals(name)){
            setAmountUnit();
        } else if ("ismaintable".equals(name)) {
            setAmountUnit();
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if("btnok".equals(key)){
            DynamicObject model = getModel().getDataEntity(true).getDynamicObject("model");
            // A system is needed both to read its applicable report types below and for the
            // systemId in baseInfoConvertModel.
            if(model==null){
                //体系必填。
                getView().showTipNotification(ResManager.loadKDString("体系必填。", "TemplateBaseInfoPlugin_1", "tmc-fpm-formplugin"));
                return;
            }

            DynamicObjectCollection modelReportTypeColl = model.getDynamicObjectCollection("applyrereportentry");
            DynamicObjectCollection reportTypeList = getModel().getDataEntity(true).getDynamicObjectCollection("reporttypeentry");
            if(CollectionUtils.isEmpty(reportTypeList)){
                //适应编报类型及期间参考值设置必填。
                getView().showTipNotification(ResManager.loadKDString("适应编报类型及期间参考值设置必填。", "TemplateBaseInfoPlugin_1", "tmc-fpm-formplugin"));
                return;
            }

            // The checks stop at the first failing row and show one tip. For example, with rows
            // for report types 100, 100 and 200, the second row fails the duplicate check and row
            // three is never checked.
            Set<Long> reportTypeIdSet = new HashSet<>(reportTypeList.size());
            //校验编报类型是否重复
            for (DynamicObject dynamicObject : reportTypeList) {
                if(dynamicObject.get("reporttype") == null){
                    //适应编报类型及期间参考值设置-适应编报类型必填。
                    getView().showTipNotification(ResManager.loadKDString("适应编报类型及期间参考值设置-适应编报类型必填。", "TemplateBaseInfoPlugin_2", "tmc-fpm-formplugin"));
                    return;
                }
                if(reportTypeIdSet.contains(dynamicObject.getLong("reporttype.id"))){
                    //适应编报类型及期间参考值设置-适应编报类型不可重复。
                    getView().showTipNotification(ResManager.loadKDString("适应编报类型及期间参考值设置-适应编报类型不可重复。", "TemplateBaseInfoPlugin_3", "tmc-fpm-formplugin"));
                    return;
                }
                reportTypeIdSet.add(dynamicObject.getLong("reporttype.id"));
                // A row that has a reference source must also name at least one reference
                // position; a row without a source may leave positions empty.
                if(dynamicObject.get("refrenceorg") != null && StringUtils.isEmpty(dynamicObject.getString("refrencepos"))){
                    //适应编报类型及期间参考值设置-填报参考来源有值时参考指标必填。
                    getView().showTipNotification(ResManager.loadKDString("适应编报类型及期间参考值设置-填报参考来源有值时参考指标必填。", "TemplateBaseInfoPlugin_4", "tmc-fpm-formplugin"));
                    return;
                }
            }
            //校验体系中是否含有已禁用编报类型
            List<Long> reportPeriods = reportTypeList.stream().map(item -> item.getLong("reporttype.id"))
                    .collect(Collectors.toList());
            // This collects the system's own entries, keyed by rerporttype.id, whose report type
            // is selected in the form but whose status is not "enable". Any match blocks
            // confirmation, so a type disabled after being chosen is caught here.
            List<DynamicObject> unEnableList = modelReportTypeColl.stream().filter(item -> reportPeriods.contains(item.getLong("rerporttype.id")) && !"enable".equals(item.get("rereporttypestatus"))).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(unEnableList)){
                //所选适用编报类型中含有已禁用的数据，请先调整编报类型。
                getView().showTipNotification(ResManager.loadKDString("所选适用编报类型中含有已禁用的数据，请先调整编报类型。", "TemplateBaseInfoPlugin_0", "tmc-fpm-formplugin"));
                return;
            }

            // The number is generated before conversion so that the TemplateBaseInfo returned to
            // the parent carries the final number rather than an empty value or the placeholder.
            buildNumber();
            FormShowParameter showParameter = getView().getFormShowParameter().getShowParameter();
            TemplateBaseInfoReturnData returnData = new TemplateBaseInfoReturnData();
            // The status the dialog was opened with (add or edit) is passed back with the data, so
            // the parent can tell the two cases apart.
            returnData.setViewStatus(showParameter.getStatus());
            returnData.setTemplateBaseInfo(baseInfoConvertModel());
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }


    private void loadData() {
        FormShowParameter showParameter = getView().getFormShowParameter().getShowParameter();
        OperationStatus status = showParameter.getStatus();
        String source = (String) showParameter.getCustomParam("source");
        // The opener is identified by the class name in the "source" parameter. From the list,
        // ADDNEW only presets the system from modelId and EDIT loads the stored record. Any other
        // source loads nothing.
        if(TemplateManageList.class.getName().equals(source)){
            if(OperationStatus.ADDNEW.equals(status)){
                Object modelId = showParameter.getCustomParam("modelId");
                getModel().setValue("model",modelId);
            }else if(OperationStatus.EDIT.equals(status)){
                echoData();
            }
        }else if(TemplateManageBasePlugin.class.getName().equals(source)){
            // 从模板界面打开时，基本信息通过自定义参数传入
            JSONObject baseInfoJson = (JSONObject) showParameter.getCustomParam(TemplateBaseInfo.class.getName());
            if (baseInfoJson == null) {
                // When opened from the template form, the base-info JSON is required; without it,
                // opening fails.
                throw new IllegalArgumentException();
            }
            // The JSONObject is turned into a string and parsed back, which converts it into a
            // typed TemplateBaseInfo, including its nested report-type list.
            TemplateBaseInfo baseInfo = JSONObject.parseObject(JSON.toJSONString(baseInfoJson), TemplateBaseInfo.class);

            getModel().setValue("model", baseInfo.getSystemId());
            getModel().setValue("number", baseInfo.getNumber());
            getModel().setValue("name", baseInfo.getName());
            // 模板类型枚举保持一致，枚举名相同
            getModel().setValue("templatetype", TemplateTypeEnum.valueOf(baseInfo.getTemplateType().name()).getValue());
            getModel().setValue("ismaintable", baseInfo.isMainTable());
            getModel().setValue("startcell", baseInfo.getStartLocation());
            getModel().setValue("maxnum", baseInfo.getMaxLineCount());
            getModel().setValue("amountunit", AmountUnitEnum.valueOf(baseInfo.getAmountUnit().name()).getValue());
            getModel().setValue("enable", baseInfo.isEnable());
            getModel().setValue("comment", baseInfo.getDescription());
            getModel().setValue("isincludesum", baseInfo.isDetailIncludeSum());
            List<TemplateReportType> reportTypeList = baseInfo.getReportTypeList();
            // Existing rows are cleared first so that the rebuilt entry holds exactly the passed
            // report types and no leftover rows.
            getModel().deleteEntryData("reporttypeentry");
            if(!CollectionUtils.isEmpty(reportTypeList)){
                for (TemplateReportType templateReportType : reportTypeList) {
                    int newEntryRow = getModel().createNewEntryRow("reporttypeentry");
                    getModel().setValue("reporttype", templateReportType.getReportTypeId(), newEntryRow);
                    if(!CollectionUtils.isEmpty(templateReportType.getReferencePosTypeS())){
                        // The reference positions are stored as their numbers joined by commas;
                        // for example, numbers A and B become "A,B". baseInfoConvertModel splits
                        // on the same comma.
                        getModel().setValue("refrencepos", String.join(",", (templateReportType.getReferencePosTypeS().stream().map(item -> item.getNumber()).collect(Collectors.toList()))), newEntryRow);
                    }
                    getModel().setValue("refrenceorg", templateReportType.getReferenceReportTypeId(), newEntryRow);
                    getModel().setValue("periodnum", templateReportType.getPeriodNum(), newEntryRow);
                }
            }
            TemplateSmartGetValSetType smartGetValSetType = baseInfo.getSmartGetValSetType();
            if(smartGetValSetType != null){
                getModel().setValue("smartgetvalset",smartGetValSetType.getNumber());
            }
        }

    }

    private void echoData() {
        FormShowParameter showParameter = getView().getFormShowParameter().getShowParameter();
        Object templateId = showParameter.getCustomParam("templateId");
        // The record is loaded with the fpm_template entity type by the templateId custom
        // parameter. The advanced panel is shown even if no record is found, in which case the
        // fields stay unset.
        DynamicObject dbData = TmcDataServiceHelper.loadSingle(templateId, MetadataServiceHelper.getDataEntityType("fpm_template"));
        getView().setVisible(true,"advconap");
        if(dbData != null){
            getModel().setValue("model",dbData.get("model"));
            getModel().setValue("number",dbData.get("number"));
            getModel().setValue("name",dbData.get("name"));
            getModel().setValue("templatetype",dbData.get("templatetype"));
            getModel().setValue("ismaintable",dbData.get("ismaintable"));
            getModel().setValue("startcell",dbData.get("startcell"));
            getModel().setValue("maxnum",dbData.get("maxnum"));
            getModel().setValue("amountunit",dbData.get("amountunit"));
            getModel().setValue("enable",dbData.get("enable"));
            getModel().setValue("comment",dbData.get("comment"));
            DynamicObjectCollection dynamicObjectCollection = dbData.getDynamicObjectCollection("reporttypeentry");
            getModel().deleteEntryData("reporttypeentry");
            if(!CollectionUtils.isEmpty(dynamicObjectCollection)){
                for (DynamicObject templateReportType : dynamicObjectCollection) {
                    int newEntryRow = getModel().createNewEntryRow("reporttypeentry");
                    // The stored entry names its fields e_reporttype and e_refrenceorg; they are
                    // copied into this form's reporttype and refrenceorg columns.
                    getModel().setValue("reporttype", templateReportType.get("e_reporttype"), newEntryRow);
                    getModel().setValue("refrencepos", templateReportType.get("refrencepos"), newEntryRow);
                    getModel().setValue("refrenceorg", templateReportType.get("e_refrenceorg"), newEntryRow);
                    getModel().setValue("periodnum", templateReportType.get("periodnum"), newEntryRow);
                }
            }
            String smartGetValSetType = dbData.getString("smartgetvalset");
            getModel().setValue("smartgetvalset",smartGetValSetType);
            // The userentry control is refreshed after the values are set so that the view shows
            // them.
            getView().updateView("userentry");
        }
    }
    /**
     * 自动生成编码
     */
    private void buildNumber(){
        // A throwaway fpm_template object is built whose only set field is the current template
        // type, and it is handed to the code rule as the data the number is generated for.
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject("fpm_template");
        newObj.set("templatetype",getModel().getValue("templatetype"));
        String orgNumber = getModel().getDataEntity().getString("number");
        String number = null;
        // A number is generated only when the field is empty or still holds the placeholder text
        // "确认后自动生成"; a number the user typed is kept. Any failure from the generator is rethrown
        // as a KDBizException with the same message.
        if(StringUtils.isEmpty(orgNumber) || "确认后自动生成".equals(orgNumber)){
            try {
                number = CodeRuleHelper.generateNumber("fpm_template",  newObj, null, null);
            } catch (Exception e) {
               throw new KDBizException(e.getMessage());
            }
            getModel().setValue("number", number);
        }
    }

    protected void initModelF7() {
        BasedataEdit modelBE =  this.getControl("model");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The system picker shows only the records allowed by the filter from
            // ModelHelper.getAuthQFilter.
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });


    }

    protected void initReportF7(){
        BasedataEdit reportBE = this.getControl("reporttype");
        reportBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object model = getModel().getValue("model");
            // Report types come from the chosen system, so without a system the picker is
            // cancelled and a tip is shown instead.
            if(model==null){
                //请先选择体系。
                getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "TemplateBaseInfoPlugin_5", "tmc-fpm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObjectCollection reportColl = ((DynamicObject) model).getDynamicObjectCollection("applyrereportentry");
            // The picker is limited to ids from the system's applicable entries with status
            // "enable"; disabled ones can't be picked here, and click() rejects them if they were
            // chosen earlier.
            List<Object> reportPkList = reportColl.stream().filter(e -> "enable".equals(e.get("rereporttypestatus"))).map(e->e.get("rerporttype.id")).collect(Collectors.toList());
            showParameter.getListFilterParameter().setFilter(new QFilter("id","in", reportPkList));

        });

        BasedataEdit reportReBE = this.getControl("refrenceorg");
        reportReBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object model = getModel().getValue("model");
            Object reportType = getModel().getValue("reporttype");
            // The reference picker needs both the system and the current report type, because its
            // filter uses the report type's cycle.
            if(model==null || reportType==null){
                //请先选择体系和适用编报类型。
                getView().showTipNotification(ResManager.loadKDString("请先选择体系和适用编报类型。", "TemplateBaseInfoPlugin_6", "tmc-fpm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObjectCollection reportColl = ((DynamicObject) model).getDynamicObjectCollection("applyrereportentry");
            List<Object> reportPkList = reportColl.stream().filter(e -> "enable".equals(e.get("rereporttypestatus"))).map(e->e.get("rerporttype.id")).collect(Collectors.toList());

            String reportCycle = ((DynamicObject) reportType).getString("orgreportcycle");
            OrgReportTypeCycleEnum typeCycleEnum = OrgReportTypeCycleEnum.getByNumber(reportCycle);
            List<OrgReportTypeCycleEnum> highFrequencyCycleS = OrgReportTypeCycleEnum.getHighFrequencyCycle(typeCycleEnum);
            List<String> highFrequencyCycleNumberS = highFrequencyCycleS.stream().map(OrgReportTypeCycleEnum::getValue).collect(Collectors.toList());
            // The allowed cycles are the report type's own cycle plus those that
            // getHighFrequencyCycle returns for it. For example, if that call returns one cycle Y
            // for cycle X, rows with cycle X or Y are allowed.
            highFrequencyCycleNumberS.add(reportCycle);

            QFilter qFilter = new QFilter("orgreportcycle", "in", highFrequencyCycleNumberS);
            // The list filter requires both conditions: the id must be an enabled type of the
            // system, and the cycle must be in the allowed set.
            showParameter.getListFilterParameter().setFilter(new QFilter("id","in", reportPkList).and(qFilter));

        });


    }

    /**
     * Reads the current form values into a new TemplateBaseInfo and is the reverse of the JSON
     * branch of loadData. Scalar fields are read through toString or parse calls, so it relies on
     * them being filled, which click() ensures for the system and the report-type rows.
     */
    public TemplateBaseInfo baseInfoConvertModel() {
        TemplateBaseInfo baseInfo = new TemplateBaseInfo();


        // 转化适应编报类型，及其关联值
        DynamicObjectCollection reportTypeColl = (DynamicObjectCollection) getModel().getValue("reporttypeentry");
        List<TemplateReportType> reportTypeList = new ArrayList<>(reportTypeColl.size());
        for (DynamicObject dynamicObject : reportTypeColl) {
            TemplateReportType templateReportType = new TemplateReportType();
            templateReportType.setReportTypeId(dynamicObject.getLong("reporttype.id"));
            templateReportType.setReferenceReportTypeId(dynamicObject.getLong("refrenceorg.id"));
            if(StringUtils.isNotEmpty(dynamicObject.getString("refrencepos"))) {
                // The comma-joined positions are split, and each non-empty piece is looked up by
                // number; for example, "A,,B" gives two positions. A row whose refrencepos is
                // empty gets no position list set.
                String[] referencePosArr = dynamicObject.getString("refrencepos").split(",");
                List<TemplateReferencePosType> referencePosTypeArr = new ArrayList<>(referencePosArr.length);
                for (String referencePos : referencePosArr) {
                    if(StringUtils.isNotEmpty(referencePos)) {
                        referencePosTypeArr.add(TemplateReferencePosType.getByNumber(referencePos));
                    }
                }
                templateReportType.setReferencePosTypeS(referencePosTypeArr);
            }
            templateReportType.setPeriodNum(dynamicObject.getInt("periodnum"));
            reportTypeList.add(templateReportType);
        }
        // 转化 模板基本信息

        baseInfo.setSystemId(((DynamicObject)getModel().getValue("model")).getLong("id"));
        baseInfo.setNumber(getModel().getValue("number").toString());
        baseInfo.setName(getModel().getValue("name").toString());
        // Boolean flags are converted from their string form, so only a value whose text is "true"
        // (in any case) becomes true.
        baseInfo.setMainTable(Boolean.parseBoolean(getModel().getValue("ismaintable").toString()));
        // The stored combo value is resolved to an AmountUnitEnum, and its constant name then
        // selects the matching domain AmountUnit. This reverses the name mapping used when
        // loading.
        baseInfo.setAmountUnit(AmountUnit.valueOf(AmountUnitEnum.get(getModel().getValue("amountunit").toString()).name()));
        baseInfo.setMaxLineCount(Integer.parseInt(getModel().getValue("maxnum").toString()));
        baseInfo.setStartLocation(getModel().getValue("startcell").toString());
        baseInfo.setReportTypeList(reportTypeList);
        // The template type is converted the same way: form value, then TemplateTypeEnum, then the
        // domain TemplateType of the same name.
        baseInfo.setTemplateType(TemplateType.valueOf(TemplateTypeEnum.get(getModel().getValue("templatetype").toString()).name()));
        baseInfo.setDescription(getModel().getValue("comment").toString());
        baseInfo.setEnable(Boolean.parseBoolean(getModel().getValue("enable").toString()));
        baseInfo.setDetailIncludeSum(Boolean.parseBoolean(getModel().getValue("isincludesum").toString()));
        Object smartGetValSet = getModel().getValue("smartgetvalset");
        if (smartGetValSet != null) {
            // The smart get-value setting is optional and is set only when the field has a value,
            // matching the null check when loading.
            baseInfo.setSmartGetValSetType(TemplateSmartGetValSetType.getByNumber(smartGetValSet.toString()));
        }
        return baseInfo;
    }

    private void setAmountUnit(){
        Object isMain = getModel().getValue("ismaintable");
        ComboEdit control = this.getControl("amountunit");
        List<ComboItem> comboItemList = new ArrayList<>(6);
        for (AmountUnitEnum value : AmountUnitEnum.values()) {
            // FROMPARENT is offered only when the template is not a main table; a main table gets
            // every unit except FROMPARENT. The unboxing cast means ismaintable must hold a
            // Boolean.
            if(!(Boolean)isMain || !(AmountUnitEnum.FROMPARENT == value)){
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(value.getValue());
                comboItem.setCaption(new LocaleString(value.getName()));
                comboItemList.add(comboItem);
            }
        }
        control.setComboItems(comboItemList);
        // A non-main table is always reset to FROMPARENT, so each time this runs, such as on a
        // flag or type change, any unit chosen before is replaced.
        if(!(Boolean)isMain){
            getModel().setValue("amountunit", AmountUnitEnum.FROMPARENT.getValue());
        }
    }


}
