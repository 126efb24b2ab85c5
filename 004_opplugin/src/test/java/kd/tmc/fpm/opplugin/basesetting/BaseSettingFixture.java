package kd.tmc.fpm.opplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 基础设置测试的共用数据：清空存储、以超级用户登录，放入组织、币别、汇率表，并经体系管理的保存建出一个体系。
 */
final class BaseSettingFixture {

    private BaseSettingFixture() {
    }

    /**
     * 建好体系并返回其主键。
     */
    static long newSystem() {
        DataStore.reset();
        RequestContext context = new RequestContext();
        context.setCurrUserId(100L);
        context.setOrgId(100001L);
        RequestContext.set(context);
        put("bos_user", Map.of("id", 100L, "number", "admin", "name", "管理员", "isadmin", true));
        put("bos_org", Map.of("id", 100001L, "number", "org1", "name", "总部"));
        put("bd_currency", Map.of("id", 1L, "number", "CNY", "name", "人民币"));
        put("bd_exratetable", Map.of("id", 10L, "number", "ERT-01", "name", "基准汇率表"));
        OperationResult result = save("fpm_bodysysmanage", Map.of("number", "FPS-001", "name", "集团资金计划体系",
                "org", 100001L, "currency", 1L, "ratetype", 10L));
        assertTrue(result.isSuccess(), result.getMessage());
        return (Long) result.getSuccessPkIds().get(0);
    }

    /**
     * 按给出的顺序排的字段表（多类别基础资料的类型字段须在其前）。
     */
    static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return fields;
    }

    static void put(String entity, Map<String, Object> fields) {
        DataStore.save(DataStore.fromJson(entity, fields));
    }

    static OperationResult save(String entity, Map<String, Object> fields) {
        return OperationServiceHelper.executeOperate("save", entity,
                new DynamicObject[]{DataStore.fromJson(entity, fields)}, OperateOption.create());
    }

    /**
     * 体系下按条件找到的第一个对象的主键，如编号为 Org 的维度、明细维度类型为 PLAN_AMOUNT 的明细计划字段。
     */
    static long idOf(String entity, String systemField, long systemId, String field, String value) {
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(systemField, "=", systemId),
                new QFilter(field, "=", value)}).get(0).getLong("id");
    }
}
