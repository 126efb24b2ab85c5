/*
 * Drives the column layout of a detail (transaction-detail) template form, on top of
 * TemplateManageBasePlugin. Clicking the colmembertext field opens a member-picker tree for the
 * row's dimension. The picker's close callback writes the chosen member ids into colmember and
 * their joined names into colmembertext. updateColDim rebuilds the whole colentry grid from a list
 * of TemplateDim objects. propertyChanged keeps colmember empty whenever its text is cleared, and
 * links the check boxes of the counterparty-type and counterparty-name rows.
 */
package kd.tmc.fpm.formplugin.template;

import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DetailTemplateColDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.helper.DimMemberHelper;

/**
 * description: 交易明细模板
 */
public class DetailTemplateManagePlugin extends TemplateManageBasePlugin  {

    /**
     * Without this registration click() never sees clicks on colmembertext, so the member picker
     * could not open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("colmembertext");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("colmembertext".equals(key)){
            // Assumes a model is already chosen, because getValue("model") is cast and
            // dereferenced directly; its primary key is later parsed into the long model id the
            // picker needs.
            Object modelId = ((DynamicObject)getModel().getValue("model")).getPkValue();
            DynamicObject dimObj = (DynamicObject) getModel().getValue("dimbd");
            DynamicObjectCollection memberColl = (DynamicObjectCollection) getModel().getValue("colmember");
            // Ids already in colmember are passed to the picker so they show as pre-selected.
            List<Object> selectedIdList = memberColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
            DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(dimObj.getString("basedata"));
            // The action id "colmembertext" passed here is the key closedCallBack matches to route
            // the picker result back to fillMemberInfo.
            DimMemberHelper.buildMemberTreeCustomF7(dimEnum, Long.valueOf(modelId.toString()), this, "colmembertext", selectedIdList, null, TreeDataSelectedType.NOTREESTRU);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only results from the colmembertext picker are handled here; other action ids are left
        // to the base class.
        if("colmembertext".equals(actionId)){
            TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData)closedCallBackEvent.getReturnData();
            this.fillMemberInfo(returnData);
        }
    }

    public void updateRowDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList){
    	
    }

    /**
     * Rebuilds colentry from scratch, one row per detail dimension and per visible main dimension,
     * in sequence order. It sets each row's type and selection, member fields and enabled state;
     * hidden main dimensions get no row.
     */
    public void updateColDim(List<TemplateLayout.LayoutInfo> layoutInfoList, List<TemplateDim> dimList) {
        // Clearing first lets repeated calls replace rows instead of appending duplicates.
        getModel().deleteEntryData("colentry");
        // Sorted ascending by sequence, so dimensions with sequences 3, 1, 2 become rows in order
        // 1, 2, 3.
        List<TemplateDim> sortedDimList = dimList.stream().sorted(Comparator.comparingInt(TemplateDim::getSequence)).collect(Collectors.toList());
        for(TemplateDim templateDim : sortedDimList){
            if (templateDim.isDetailDim() || templateDim.isVisible()){
                int newEntryRow = getModel().createNewEntryRow("colentry");
                // Main dimensions stay checked. For detail dimensions the next branch replaces
                // this default with the dimension's visibility flag.
                getModel().setValue("colselect", Boolean.TRUE, newEntryRow);
                if (templateDim.isDetailDim()){
                    getModel().setValue("colselect", templateDim.isVisible(), newEntryRow);
                    getModel().setValue("dimbdtype", TemplateDimBDTypeEnum.DETAILPLAN.getValue(), newEntryRow);
                }else {
                    getModel().setValue("dimbdtype", TemplateDimBDTypeEnum.DIM.getValue(), newEntryRow);
                }
                getModel().setValue("dimbd", templateDim.getDimensionId(), newEntryRow);
                getModel().setValue("dimid", templateDim.getDimensionId(), newEntryRow);
                getModel().setValue("expand", templateDim.isExpand(), newEntryRow);
                getModel().setValue("coldimtype", templateDim.isDetailDim() ? DetailTemplateColDimTypeEnum.DETAIL.getValue() : DetailTemplateColDimTypeEnum.MAIN.getValue(), newEntryRow);
                // Expanded dimensions keep their scope in expandmemberids. Non-expanded ones keep
                // it in colmember.
                if (templateDim.isExpand()){
                    List<Long> expandMembers = templateDim.getMemberScope();
                    if(expandMembers != null && expandMembers.size() > 0 ){
                        getModel().setValue("expandmemberids", expandMembers.toArray(), newEntryRow);
                        // Reads the collection back from the model to get member names, joined
                        // with commas: members A and B give "A,B".
                        DynamicObjectCollection memberColl = (DynamicObjectCollection) getModel().getValue("expandmemberids", newEntryRow);
                        List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
                        getModel().setValue("expandmembertext", String.join(",", selectedNameList), newEntryRow);
                    }else {
                        // An empty or null scope shows the localized placeholder loaded under key
                        // DimLayoutPlugin_0 and blanks colmembertext.
                        getModel().setValue("expandmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin", new Object[0]), newEntryRow);
                        getModel().setValue("colmembertext", "", newEntryRow);
                    }
                }else {
                    getModel().setValue("expandmembertext", "", newEntryRow);
                    List<Long> memberScope = templateDim.getMemberScope();
                    // A null scope leaves colmember and colmembertext untouched. An empty list
                    // stores nothing and joins to an empty text.
                    if(memberScope != null ){
                        getModel().setValue("colmember", memberScope.toArray(), newEntryRow);
                        DynamicObjectCollection value = (DynamicObjectCollection) getModel().getValue("colmember", newEntryRow);
                        List<String> collect = value.stream().map(e -> e.getString("fbasedataid.name")).collect(Collectors.toList());
                        getModel().setValue("colmembertext", String.join(",", collect), newEntryRow);
                    }
                }
                // The dimension object is read back from the row so its basedata number and name
                // can drive the locking rules below.
                DynamicObject dimObj = (DynamicObject) getModel().getValue("dimbd", newEntryRow);
                if(!templateDim.isDetailDim()){
                    if(DimsionEnums.PERIOD.getNumber().equals(dimObj.get("basedata"))){
                        if (!templateDim.isExpand()){
                            getModel().setValue("colmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin", new Object[0]), newEntryRow);
                        }
                        // A period main dimension never has its column members edited here. When
                        // it is not expanded, its text shows the localized placeholder.
                        getView().setEnable(Boolean.FALSE, newEntryRow, new String[]{"colmembertext"});
                    }
                }else {
                    // The plan-amount detail row is checked only when no dimension in the whole
                    // sorted list expands. If any one dimension has isExpand true, it is
                    // unchecked. Either way the user cannot toggle it.
                    if(DetailDimTypeEnum.PLAN_AMOUNT.getName().equals(dimObj.getString("name"))){
                        Optional<TemplateDim> first = sortedDimList.stream().filter(i -> i.isExpand()).findFirst();
                        if (first.isPresent()){
                            getModel().setValue("colselect", Boolean.FALSE, newEntryRow);
                        }else {
                            getModel().setValue("colselect", Boolean.TRUE, newEntryRow);
                        }
                        getView().setEnable(Boolean.FALSE, newEntryRow, new String[]{"colselect"});
                    }
                }
            }
        }
        // The grid is refreshed once after all rows are written.
        getView().updateView("colentry");
    }

    public void updateAccountSetting(ReportTemplate template){

    }

    /**
     * A null picker result leaves the fields unchanged. setValue is called without a row index, so
     * the ids and names land on the row the model treats as current.
     */
    private void fillMemberInfo(TreeDataSelectedReturnData returnData){
        if(returnData != null) {
            // Right-tree ids are converted to Long before being stored as the base-data values of
            // colmember.
            List<Long> selectedPkList = returnData.getRightTreeIdSet().stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
            getModel().setValue("colmember", selectedPkList.toArray());
            DynamicObjectCollection memberColl = (DynamicObjectCollection) getModel().getValue("colmember");
            List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
            getModel().setValue("colmembertext", String.join(",", selectedNameList));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("colmembertext".equals(name)){
            // Only an explicit empty string clears colmember. A null new value does not.
            if (changeSet[0].getNewValue() != null && "".equals(changeSet[0].getNewValue())){
                getModel().setValue("colmember", null);
            }
            return;
        }

        if ("colselect".equals(name)){
            // The entry row whose check box changed.
            DynamicObject colentry = changeSet[0].getDataEntity();
            // Rows without a dimension or a dimension type are ignored, since the lookup below
            // needs both.
            if (colentry.getDynamicObject("dimbd") == null || colentry.getString("dimbdtype") == null){
                return;
            }
            // 对手方类型与对手方名称的勾选联动
            DynamicObject dimbd = TmcDataServiceHelper.loadSingle(colentry.getDynamicObject("dimbd").getPkValue(), colentry.getString("dimbdtype"));
            // Changing the counterparty-type row copies its new state, checked or unchecked, to
            // the counterparty-name row.
            if (DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue().equals(dimbd.getString("detaildimtype"))){
                // The partner row is found by dimension name, and its seq is treated as one-based:
                // seq 4 targets row index 3.
                Optional<Integer> selectedNameList = this.getModel().getEntryEntity("colentry").stream().filter(v -> DetailDimTypeEnum.COUNTERPARTY_NAME.getName().equals(v.getString("dimbd.name"))).map(v -> v.getInt("seq")).findFirst();
                if (selectedNameList.isPresent()){
                    this.getModel().setValue("colselect", changeSet[0].getNewValue(), selectedNameList.get() - 1);
                }
            } else if (DetailDimTypeEnum.COUNTERPARTY_NAME.getValue().equals(dimbd.getString("detaildimtype"))) {
                Optional<Integer> selectedNameList = this.getModel().getEntryEntity("colentry").stream().filter(v -> DetailDimTypeEnum.CONNTERPARTY_TYPE.getName().equals(v.getString("dimbd.name"))).map(v -> v.getInt("seq")).findFirst();
                // The link from the name row is one-way. Checking it also checks the type row, but
                // unchecking it leaves the type row as it is.
                if (selectedNameList.isPresent() && (Boolean)changeSet[0].getNewValue()){
                    this.getModel().setValue("colselect", changeSet[0].getNewValue(), selectedNameList.get() - 1);
                }
            }
        }
    }
}
