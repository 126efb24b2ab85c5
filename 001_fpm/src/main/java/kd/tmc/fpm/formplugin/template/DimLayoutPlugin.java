/*
 * Runs the dialog that edits a template's dimension layout, meaning where each dimension sits
 * (row, column or page) plus its level, expansion and visibility. Before binding, echoData fills
 * the entry grid from a JSON TemplateLayout handed over by the opening form. Editing is locked
 * when the parent template is released or belongs to another user. The expand-member picker writes
 * members and their joined names back into a row. A successful confirmop rebuilds a TemplateLayout
 * from the grid, returns it to the parent view, and closes the dialog.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.helper.DimMemberHelper;

/**
 * 模板--维度行列布局
 */
public class DimLayoutPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on expandmembertext open the member picker in click().
        this.addClickListeners("expandmembertext");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rows are filled before the lock check, so a locked dialog still shows the existing
        // layout.
        this.echoData();
        // Creator and release status come from the parent form's model, not from this dialog.
        IDataModel model = this.getView().getParentView().getModel();
        String userId = RequestContext.get().getUserId();
        Object value = model.getValue("creator");
        Boolean releaseFlag = (Boolean) model.getValue("releasestatus");
        // Locks the grid and hides the OK button when the template is released, or when a creator
        // is set and its id differs from the current user's (creator 100, user 200 locks). A null
        // creator alone does not lock.
        if (releaseFlag || value != null && !userId.equals(((DynamicObject) value).getPkValue().toString())) {
            getView().setEnable(false, new String[]{"entryentity"});
            getView().setVisible(false, "btnok");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("isopen".equals(name)){
            Object newValue = changeSet[0].getNewValue();
            DynamicObject dimObj = (DynamicObject) getModel().getValue("dim");
            // For a period dimension, any toggle of isopen clears expandmember. Turning it on
            // shows the localized placeholder, and turning it off blanks the text.
            if(DimsionEnums.PERIOD.getNumber().equals(dimObj.get("basedata"))){
                this.getModel().setValue("expandmember",null);
                if(Boolean.TRUE.equals(newValue)){
                    getModel().setValue("expandmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin", new Object[0]));
                }else{
                    getModel().setValue("expandmembertext", "");
                }
            }
            // For any dimension, turning expansion off clears the chosen members. Turning it on
            // for a non-period dimension keeps them.
            if (Boolean.FALSE.equals(newValue)){
                this.getModel().setValue("expandmember",null);
            }
            return;
        }

        if ("expandmembertext".equals(name)){
            // As with the detail form, only an explicit empty string clears expandmember.
            if (changeSet[0].getNewValue() != null && "".equals(changeSet[0].getNewValue())){
                getModel().setValue("expandmember", null);
            }
            return;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("expandmembertext".equals(key)){
            DynamicObject dimObj = (DynamicObject) getModel().getValue("dim");
            FormShowParameter sp = (FormShowParameter) this.getView().getFormShowParameter().getShowParameter();
            // The opening form must pass a "modelId" custom parameter, because it is parsed to a
            // long without a null check.
            Object modelId = sp.getCustomParam("modelId");
            DynamicObjectCollection memberColl = (DynamicObjectCollection) getModel().getValue("expandmember");
            List<Object> selectedIdList = memberColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
            DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(dimObj.getString("basedata"));
            // The action id "expandmembertext" links this picker to the branch in closedCallBack.
            DimMemberHelper.buildMemberTreeCustomF7(dimEnum, Long.valueOf(modelId.toString()), this, "expandmembertext", selectedIdList, null, TreeDataSelectedType.NOTREESTRU);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if("expandmembertext".equals(actionId)){
            TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData)e.getReturnData();
            this.fillMemberInfo(returnData);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The layout is returned only after confirmop succeeds. A failed confirm keeps the dialog
        // open with nothing returned.
        if ("confirmop".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            TemplateLayout templateLayout = new TemplateLayout();
            Object value = getModel().getValue("templatetype");
            // templatetype holds the type's number, written in echoData. It is mapped back with
            // getByNumber and then by constant name to TemplateType.
            templateLayout.setTemplateType(TemplateType.valueOf(TemplateType.getByNumber(value.toString()).name()));
            List<TemplateLayout.LayoutInfo> layoutInfoList = new ArrayList<>();
            DynamicObjectCollection dimEntry = getModel().getEntryEntity("entryentity");
            for (DynamicObject dimObj : dimEntry){
                TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
                layoutInfo.setDimensionId(dimObj.getLong("dim.id"));
                layoutInfo.setDimensionName(dimObj.getString("dim.name"));
                // The dimtype combo value is converted to RowColType, then to DimLocation by the
                // same constant name. Both enums must share constant names, or valueOf throws
                // IllegalArgumentException.
                layoutInfo.setDimLocation(DimLocation.valueOf(RowColType.get(dimObj.getString("dimtype")).name()));
                layoutInfo.setLevel(dimObj.getInt("dimlevel"));
                layoutInfo.setExpand(dimObj.getBoolean("isopen"));
                layoutInfo.setIncludeSum(dimObj.getBoolean("iscontaintotal"));
                DynamicObjectCollection exMember = dimObj.getDynamicObjectCollection("expandmember");
                // With no members chosen, expandMembers is left unset on the LayoutInfo rather
                // than set to an empty list.
                if (exMember != null && exMember.size() > 0 ){
                    List<Long> exMemberIdList = exMember.stream().map(o -> o.getDynamicObject("fbasedataid")).map(o -> o.getLong("id")).collect(Collectors.toList());
                    layoutInfo.setExpandMembers(exMemberIdList);
                }
                // Visibility is stored as the inverse of the ishide check box.
                layoutInfo.setVisible(!dimObj.getBoolean("ishide"));
                layoutInfoList.add(layoutInfo);
            }
            templateLayout.setDimLayoutInfoList(layoutInfoList);
            this.getView().returnDataToParent(templateLayout);
            this.getView().close();
        }
    }

    private void echoData() {
        FormShowParameter showParameter = this.getView().getFormShowParameter().getShowParameter();
        // The layout arrives as JSON under a key equal to TemplateLayout's fully qualified class
        // name. If parsing yields null, nothing is filled and the combo keeps its items.
        String templateLayoutStr = (String) showParameter.getCustomParam(TemplateLayout.class.getName());
        TemplateLayout templateLayout = JSON.parseObject(templateLayoutStr, TemplateLayout.class);
        if(templateLayout == null){
            return;
        }
        TemplateType templateType = templateLayout.getTemplateType();
        List<TemplateLayout.LayoutInfo> dimLayoutInfoList = templateLayout.getDimLayoutInfoList();
        ComboEdit dimType = (ComboEdit)this.getView().getControl("dimtype");
        List<ComboItem> dimTypeItemList = new ArrayList<>();
        // Fixed templates hide the expansion fields, show dimlevel, and offer row, column and
        // page. Detail templates show expansion, hide dimlevel, and offer only column and page.
        // Any other type gets an empty combo list.
        if (TemplateType.FIXED == templateType){
            this.getView().setVisible(Boolean.FALSE, new String[]{"isopen", "expandmember"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"dimlevel"});
            dimTypeItemList.add(new ComboItem(new LocaleString(RowColType.ROW.getName()), RowColType.ROW.getValue()));
            dimTypeItemList.add(new ComboItem(new LocaleString(RowColType.COL.getName()), RowColType.COL.getValue()));
            dimTypeItemList.add(new ComboItem(new LocaleString(RowColType.PAGE.getName()), RowColType.PAGE.getValue()));
        }else if(TemplateType.DETAIL == templateType){
            this.getView().setVisible(Boolean.TRUE, new String[]{"isopen", "expandmember"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"dimlevel"});
            dimTypeItemList.add(new ComboItem(new LocaleString(RowColType.COL.getName()), RowColType.COL.getValue()));
            dimTypeItemList.add(new ComboItem(new LocaleString(RowColType.PAGE.getName()), RowColType.PAGE.getValue()));
        }
        // The type number is stored so afterDoOperation can rebuild the TemplateType on confirm.
        getModel().setValue("templatetype", templateType.getNumber());
        dimType.setComboItems(dimTypeItemList);
        // row tracks the index of the row just added. It lines up with the model only because the
        // entry is expected to start empty here.
        int row = 0;
        DynamicObjectCollection dimLayoutColl = getModel().getEntryEntity("entryentity");
        for(TemplateLayout.LayoutInfo layoutInfo : dimLayoutInfoList){
            DynamicObject dimLayout = dimLayoutColl.addNew();
            // The dimension is set through the model by id and row index, while plain fields are
            // set directly on the new row object.
            getModel().setValue("dim",layoutInfo.getDimensionId(),row);
            dimLayout.set("ishide", !layoutInfo.isVisible());
            dimLayout.set("dimtype", RowColType.valueOf(layoutInfo.getDimLocation().name()).getValue());
            if (TemplateType.FIXED == templateType){
                // A level of 0 is stored as null, so the level field shows blank.
                dimLayout.set("dimlevel", layoutInfo.getLevel() == 0 ? null : layoutInfo.getLevel());
            }else if(TemplateType.DETAIL == templateType){
                dimLayout.set("iscontaintotal", layoutInfo.isIncludeSum());
                dimLayout.set("isopen", layoutInfo.isExpand());
                // An expanded dimension with members shows their joined names, and one without
                // members shows the localized placeholder. A non-expanded dimension gets no member
                // text.
                if(layoutInfo.isExpand()){
                    if(layoutInfo.getExpandMembers() != null && layoutInfo.getExpandMembers().size() > 0){
                        getModel().setValue("expandmember", layoutInfo.getExpandMembers().toArray(), row);
                        DynamicObjectCollection memberColl = (DynamicObjectCollection) getModel().getValue("expandmember", row);
                        List<String> nameList = memberColl.stream().map(o -> o.getDynamicObject("fbasedataid")).map(o -> o.getString("name")).collect(Collectors.toList());
                        getModel().setValue("expandmembertext", String.join(",", nameList), row);
                    }else {
                        getModel().setValue("expandmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin", new Object[0]), row);
                    }
                }
            }
            row++;
        }
    }

    /**
     * Mirrors the detail form. A null result changes nothing. Ids are converted to Long, stored
     * without a row index, and their names joined with commas; the grid is then refreshed so the
     * text shows.
     */
    private void fillMemberInfo(TreeDataSelectedReturnData returnData){
        if(returnData != null) {
            List<Long> selectedPkList = returnData.getRightTreeIdSet().stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
            getModel().setValue("expandmember", selectedPkList.toArray());
            DynamicObjectCollection memberColl = (DynamicObjectCollection) getModel().getValue("expandmember");
            List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
            getModel().setValue("expandmembertext", String.join(",", selectedNameList));
            this.getView().updateView("entryentity");
        }
    }
}
