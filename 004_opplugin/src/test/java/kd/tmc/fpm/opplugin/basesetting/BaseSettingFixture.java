/*
 * Builds the shared state for base-setting operation tests on an in-memory DataStore. Each test
 * must call reset first, because it clears the store and sets the current user and org. put writes
 * rows straight into the store. save and operate go through OperationServiceHelper, so the
 * operation pipeline runs. newSystem calls reset, saves a plan system through the pipeline and
 * returns its new key.
 */
package kd.tmc.fpm.opplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 基础设置测试的共用数据：清空存储、以超级用户登录，放入组织、币别、汇率表，按 JSON 放数据，
 * 经平台的操作管道执行操作，并可经体系管理的保存建出一个体系。
 */
final class BaseSettingFixture {

    private BaseSettingFixture() {
    }

    /**
     * 清空存储，设当前用户 100（超级用户）、组织 100001，放入用户、组织、币别、汇率表。
     */
    static void reset() {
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
     * 清空存储，建好体系并返回其主键。
     */
    static long newSystem() {
        reset();
        OperationResult result = save("fpm_bodysysmanage",
                "{number:'FPS-001',name:'集团资金计划体系',org:100001,currency:1,ratetype:10}");
        assertTrue(result.isSuccess(), result.getMessage());
        // Casts the first success key to Long. A failed save never gets here, because the
        // assertion above stops it first.
        return (Long) result.getSuccessPkIds().get(0);
    }

    /**
     * 按 JSON（字段按写出的顺序）建一个数据包存进存储。
     */
    static void put(String entity, String json) {
        DataStore.save(fromJson(entity, json));
    }

    /**
     * 经操作管道（一批）保存按 JSON 新建的数据包。
     */
    static OperationResult save(String entity, String... jsons) {
        // All the JSON rows go to a single executeOperate call, so they are saved as one batch.
        return OperationServiceHelper.executeOperate("save", entity,
                Arrays.stream(jsons).map(json -> fromJson(entity, json)).toArray(DynamicObject[]::new), OperateOption.create());
    }

    /**
     * 对存储里的数据执行操作。
     */
    static OperationResult operate(String operation, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, OperateOption.create());
    }

    /**
     * 操作的第一条错误信息。
     */
    static String firstError(OperationResult result) {
        // Reads error 0, so call it only on a result expected to fail; a result with no errors
        // makes the list lookup throw.
        return result.getAllErrorInfo().get(0).getMessage();
    }

    /**
     * 体系下按条件找到的第一个对象的主键，如编号为 Org 的维度、明细维度类型为 PLAN_AMOUNT 的明细计划字段。
     */
    static long idOf(String entity, String systemField, long systemId, String field, String value) {
        // Takes row 0 of the query, so the filters must match at least one row; when several rows
        // match, the first one returned is used.
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(systemField, "=", systemId),
                new QFilter(field, "=", value)}).get(0).getLong("id");
    }

    private static DynamicObject fromJson(String entity, String json) {
        // OrderedField keeps the JSON keys in the order they are written, so the fields reach the
        // data package in that order.
        return DataStore.fromJson(entity, JSON.parseObject(json, Feature.OrderedField));
    }
}
