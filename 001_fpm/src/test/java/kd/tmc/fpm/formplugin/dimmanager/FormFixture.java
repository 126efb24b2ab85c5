/*
 * Shared setup for form tests. baseData clears the store and puts user 100 at org 100001 in the
 * request context; reset adds system 5001 on top and returns a new dispatcher. The open helpers
 * build show parameters for new forms, stored bills by key and lists. Call reset or baseData
 * before put, since both clear the store.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.db.DataStore;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;

/**
 * 维度、成员界面测试的数据准备：清空存储，放入管理员、组织、币种、汇率表和体系 FPS-001（5001），
 * 按 JSON 放数据，经宿主的表单分发器打开界面。
 */
public final class FormFixture {

    private FormFixture() {
    }

    /**
     * 清空存储、设当前用户，放入基础数据和体系 5001；返回新的表单分发器。
     */
    public static FormDispatcher reset() {
        baseData();
        // System 5001 refers to org 100001, currency 1 and rate table 10 from baseData, so
        // baseData must run first.
        put("fpm_bodysysmanage", "{id:5001,number:'FPS-001',name:'集团体系',org:100001,currency:1,ratetype:10}");
        // A new dispatcher starts with no views, so last never returns a view from an earlier
        // test.
        return new FormDispatcher();
    }

    /**
     * 清空存储、以超级用户 100（组织 100001）登录，放入用户、组织、币种、汇率表。
     */
    public static void baseData() {
        // Clears the store first so the puts below land in an empty store.
        DataStore.reset();
        RequestContext context = new RequestContext();
        context.setCurrUserId(100L);
        context.setOrgId(100001L);
        RequestContext.set(context);
        put("bos_user", "{id:100,number:'admin',name:'管理员',isadmin:true}");
        put("bos_org", "{id:100001,number:'org1',name:'总部'}");
        put("bd_currency", "{id:1,number:'CNY',name:'人民币'}");
        put("bd_exratetable", "{id:10,number:'ERT-01',name:'基准汇率表'}");
    }

    /**
     * 按 JSON 建一个数据包存进存储。
     */
    public static void put(String entity, String json) {
        // OrderedField keeps the JSON key order while parsing, so fields are applied in the order
        // written.
        DataStore.save(DataStore.fromJson(entity, JSON.parseObject(json, Feature.OrderedField)));
    }

    /**
     * 以自定义参数新建打开界面。
     */
    public static FormView open(FormDispatcher dispatcher, String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        return dispatcher.openForm(parameter);
    }

    /**
     * 按主键打开存储里的数据。
     */
    public static FormView openPk(FormDispatcher dispatcher, String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        // Opens in EDIT status so the loaded data can be changed and saved.
        parameter.setStatus(OperationStatus.EDIT);
        return dispatcher.openForm(parameter);
    }

    /**
     * 打开实体的列表界面。
     */
    public static FormView openList(FormDispatcher dispatcher, String listFormId, String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(listFormId);
        parameter.setBillFormId(entity);
        return dispatcher.openForm(parameter);
    }

    /**
     * 最后打开的界面（子界面也算）。
     */
    public static FormView last(FormDispatcher dispatcher) {
        List<FormView> views = dispatcher.getViews();
        // The latest view sits at size-1, popups included; get throws if no view is open.
        return views.get(views.size() - 1);
    }
}
