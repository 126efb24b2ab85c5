/*
 * Customizes the execute-plan bill list. Every query is limited to rows whose deleteflag is "0".
 * Clicking the business bill number loads the selected fpm_executeplan row, reads its bill type
 * and bill number, looks up the matching bill id by billno, and opens that bill in a new main tab.
 * If no bill matches, it shows a tip instead.
 */
package kd.tmc.fpm.formplugin.planexecute;

import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

import org.apache.commons.lang3.StringUtils;

public class PlanExecuteList extends AbstractTmcBillBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // Filters added to the event's list apply together with those set by the base class.
        List<QFilter> qFilters = e.getQFilters();
        // 默认查询未删除的数据
        qFilters.add(new QFilter("deleteflag", "=", "0"));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // The primary key is cast to Long, so the list's key must be a long value.
        Long templateId = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
        //点击业务单据编号，可以打开业务单据详情
        if (StringUtils.equals("bizbillcode",fieldName)){
            DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(templateId, "fpm_executeplan");
            // The bill type's primary key is the entity number of the business bill form. It is
            // used below for the metadata lookup, the query and the form id.
            String billBizeType  = (String) dynamicObject.getDynamicObject("billbizetype").getPkValue();
            String bizBillCode = dynamicObject.getString("bizbillcode");
            // Cancelling stops the default hyperlink handling, so only the business bill form
            // opens.
            args.setCancel(true);
            //根据单据标识和业务单据编号，获取单据id，打开对应单据详情
            MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(billBizeType);
            // A null result means no bill of that type carries this bill number.
            DynamicObject queryOne = QueryServiceHelper.queryOne(billBizeType, "id", new QFilter[]{new QFilter("billno", "=", bizBillCode)});
            if(Objects.isNull(queryOne)){
                getView().showTipNotification(ResManager.loadKDString("业务单据已删除", "PlanExecuteList_0",
                        "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(billBizeType);
            // The bill opens in its own main tab, titled with the entity's display name.
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCaption(srcMainET.getDisplayName().toString());
            billShowParameter.setPkId(queryOne.get("id"));
            getView().showForm(billShowParameter);
        }
    }
}
