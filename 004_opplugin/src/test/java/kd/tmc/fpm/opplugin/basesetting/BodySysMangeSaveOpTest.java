package kd.tmc.fpm.opplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 体系管理保存：新体系经平台的操作管道保存后，建出组织、币种、期间、科目四个默认维度，
 * 以及取体系组织、币种的两个默认成员。
 */
public class BodySysMangeSaveOpTest {

    @BeforeEach
    public void setUp() {
        DataStore.reset();
        RequestContext context = new RequestContext();
        context.setCurrUserId(100L);
        context.setOrgId(100001L);
        RequestContext.set(context);
        put("bos_user", 100L, "admin", "管理员");
        put("bos_org", 100001L, "org1", "总部");
        put("bd_currency", 1L, "CNY", "人民币");
        put("bd_exratetable", 10L, "ERT-01", "基准汇率表");
    }

    @Test
    public void savingNewSystemCreatesDefaultDimensionsAndMembers() {
        DynamicObject system = BusinessDataServiceHelper.newDynamicObject("fpm_bodysysmanage");
        system.set("number", "FPS-001");
        system.set("name", "集团资金计划体系");
        system.set("org", 100001L);
        system.set("currency", 1L);
        system.set("ratetype", 10L);

        OperationResult result = OperationServiceHelper.executeOperate("save", "fpm_bodysysmanage",
                new DynamicObject[]{system}, OperateOption.create());

        assertTrue(result.isSuccess(), result.getMessage());
        Object id = result.getSuccessPkIds().get(0);
        assertNotNull(DataStore.load("fpm_bodysysmanage", id));
        QFilter[] ofSystem = {new QFilter("bodysystem", "=", id)};
        TreeSet<String> dimensions = new TreeSet<>();
        QueryServiceHelper.query("fpm_dimension", "number", ofSystem).forEach(d -> dimensions.add(d.getString("number")));
        assertEquals(new TreeSet<>(List.of("Currency", "Org", "Period", "Subjects")), dimensions);
        Map<String, String> members = new TreeMap<>();
        QueryServiceHelper.query("fpm_member", "dimtype,number", ofSystem)
                .forEach(m -> members.put(m.getString("dimtype"), m.getString("number")));
        assertEquals(Map.of("Org", "org1", "Currency", "CNY"), members);
    }

    private static void put(String entity, long id, String number, String name) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        object.set("number", number);
        object.set("name", name);
        DataStore.save(object);
    }
}
