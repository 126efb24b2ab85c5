/*
 * Edits the detail-plan field settings of one body system as entry rows. Choosing a body system,
 * creating the form or a successful save rebuilds the rows from the enabled stored field records.
 * The isTriggerChange flag mutes propertyChanged while that rebuild writes values. Edits to the
 * isshow column are checked against template use and kept in step between the counterparty type
 * and counterparty name rows, and custom fields may not take a base-data or multi-base-data type.
 * The bodysys picker is limited to authorized body systems.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DetailPlanFieldDataTypeEnum;
import kd.tmc.fpm.common.helper.DetailPlanFieldsHelper;
import kd.tmc.fpm.common.helper.ModelHelper;

public class DetailPlanFieldsEdit extends AbstractFormPlugin {
    /**
     * False only while loadData fills rows, so the values it writes do not run the checks in
     * propertyChanged.
     */
    private boolean isTriggerChange = true;
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 初始化体系过滤条件
        this.initModelF7();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认取第一个授权体系
        DynamicObject[] authModelData = ModelHelper.getAuthModelData();
        // With no authorized body system the field stays empty and loadData just clears the rows.
        if (authModelData.length > 0) {
            getModel().setValue("bodysys", authModelData[0]);
        }
        //加载体系数据
        this.loadData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is looked at.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // Returns before any handling while loadData is running.
        if(!isTriggerChange) return;
        if ("bodysys".equals(name)) {
            this.loadData();
        } else if ( "isshow".equals(name) ) {
            Object bdObj = getModel().getValue("bodysys");
            // Only hiding is validated, and switching isshow to true skips the check. A failed
            // check puts true back on the same row and stops, so the partner row is not changed.
            if ( bdObj != null && Boolean.FALSE.equals(newValue)  ) {
                // The field id is read from the row whose value changed.
                Boolean validator = DetailPlanFieldsHelper.showChangeValidator(((DynamicObject) bdObj).getPkValue(), ((DynamicObject) getModel().getValue("fieldbd", changeData.getRowIndex())).getPkValue());
                if(!validator){
                    getModel().setValue("isshow", true, changeData.getRowIndex());
                    getView().showTipNotification(ResManager.loadKDString( "此字段已被模板引用并已被选中不可设置为不可见。", "DetailPlanFieldsEdit_0", "tmc-fpm-formplugin", new Object[0]));
                    return;
                }
            }
            //对手类型与对手名称的可见性保持一致
            String value = (String) getModel().getValue("detaildimtype", changeData.getRowIndex());
            // Example: hiding the counterparty type row finds the first row whose detaildimtype is
            // counterparty name and sets its isshow to false as well; the reverse pair works the
            // same way.
            if( DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue().equals(value) || DetailDimTypeEnum.COUNTERPARTY_NAME.getValue().equals(value)) {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                String targetName =  DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue().equals(value) ? DetailDimTypeEnum.COUNTERPARTY_NAME.getValue() : DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue();
                for (int i = 0; i < entryEntity.size(); i++) {
                    if(entryEntity.get(i) != null && ((DynamicObject)entryEntity.get(i)).get("detaildimtype") != null &&  ((DynamicObject)entryEntity.get(i)).get("detaildimtype").equals(targetName)) {
                        getModel().setValue("isshow",newValue, i);
                        return;
                    }
                }
            }
        } else if( "datatype".equals(name) &&  (DetailPlanFieldDataTypeEnum.BASEDATA.getValue().equals(newValue) || DetailPlanFieldDataTypeEnum.MUTIBASEDATA.getValue().equals(newValue)) ) {
            // Base-data and multi-base-data types are rejected by clearing datatype right after
            // the change.
            getModel().setValue("datatype",null);
            getView().showTipNotification( ResManager.loadKDString("自定义字段暂不支持基础资料和多列表基础资料类型", "DetailPlanFieldsEdit_1", "tmc-fpm-formplugin", new Object[0]) );
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful saveop reloads, so the rows match what was stored.
        if ( "saveop".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess() ) {
            this.loadData();
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        isTriggerChange = false;
        Object modelObj = getModel().getValue("bodysys");
        // Rows are cleared first, so with no body system the entry ends up empty.
        getModel().deleteEntryData("entryentity");
        if( modelObj != null ) {
            // Only enabled records of the chosen body system are read, first as ids and then
            // loaded in full.
            DynamicObjectCollection dataColl = QueryServiceHelper.query("fpm_detailplanfields", "id", new QFilter[]{new QFilter("bodysys.id", QCP.equals, ((DynamicObject) modelObj).getPkValue()), new QFilter("enable", QCP.equals, "1")});
            if( dataColl.size() != 0 ) {
                List<Object> idList = (List<Object>) dataColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
                DynamicObject[] dataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
                // Rows follow the sort field in ascending order, and the stable sort keeps load
                // order on ties. Example: sort values 3, 1, 2 give rows in the order 1, 2, 3.
                List<DynamicObject> sortedDataList = Stream.of(dataArr).sorted(Comparator.comparing(e -> e.getInt("sort"))).collect(Collectors.toList());
                for (DynamicObject data : sortedDataList ) {
                    int newEntryRow = getModel().createNewEntryRow("entryentity");
                    // fieldbd keeps the record's id, which propertyChanged passes to the
                    // show-change validator.
                    getModel().setValue("fieldbd", data.get("id"), newEntryRow);
                    getModel().setValue("fieldname", data.get("fieldname"), newEntryRow);
                    getModel().setValue("fieldshowname", data.get("name"), newEntryRow);
                    getModel().setValue("syssetpre", data.get("syssetpre"), newEntryRow);
                    getModel().setValue("datatype", data.get("datatype"), newEntryRow);
                    getModel().setValue("option", data.get("option"), newEntryRow);
                    getModel().setValue("isshow", data.get("isshow"), newEntryRow);
                    getModel().setValue("ismustinput", data.get("ismustinput"), newEntryRow);
                    getModel().setValue("detaildimtype", data.get("detaildimtype"), newEntryRow);
                }
            }
        }
        isTriggerChange = true;
    }

    /**
     * Limits the bodysys F7 list to the body systems allowed by ModelHelper's authorization
     * filter; it is registered in registerListener so it applies to every selection.
     */
    protected void initModelF7() {
        BasedataEdit modelBE = (BasedataEdit)this.getControl("bodysys");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }
}
