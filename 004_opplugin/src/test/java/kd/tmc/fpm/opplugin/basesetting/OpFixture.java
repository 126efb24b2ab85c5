package kd.tmc.fpm.opplugin.basesetting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 本包测试的数据准备：清空存储、设当前用户，按 JSON 放数据，经平台的操作管道执行操作。
 */
final class OpFixture {

    private OpFixture() {
    }

    /**
     * 清空存储，设当前用户 100、组织 100001，放入用户、组织、币种、汇率表。
     */
    static void reset() {
        DataStore.reset();
        RequestContext context = new RequestContext();
        context.setCurrUserId(100L);
        context.setOrgId(100001L);
        RequestContext.set(context);
        put("bos_user", "{id:100,number:'admin',name:'管理员'}");
        put("bos_org", "{id:100001,number:'org1',name:'总部'}");
        put("bd_currency", "{id:1,number:'CNY',name:'人民币'}");
        put("bd_exratetable", "{id:10,number:'ERT-01',name:'基准汇率表'}");
    }

    /**
     * 按 JSON 建一个数据包存进存储。
     */
    static void put(String entity, String json) {
        DataStore.save(DataStore.fromJson(entity, object(json)));
    }

    /**
     * 对存储里的数据执行操作。
     */
    static OperationResult operate(String operation, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, OperateOption.create());
    }

    /**
     * 对按 JSON 新建的数据包执行操作。
     */
    static OperationResult operateNew(String operation, String entity, String json) {
        DynamicObject object = DataStore.fromJson(entity, object(json));
        return OperationServiceHelper.executeOperate(operation, entity, new DynamicObject[]{object}, OperateOption.create());
    }

    /**
     * 操作的第一条错误信息。
     */
    static String firstError(OperationResult result) {
        return result.getAllErrorInfo().get(0).getMessage();
    }

    private static JSONObject object(String json) {
        return JSON.parseObject(json, Feature.OrderedField);
    }
}
