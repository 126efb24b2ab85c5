/*
 * Shared helpers for the base-setting form tests. newSystem prepares base data and saves one body
 * system through the real save operation. put stores extra rows directly, open shows a form by id
 * through a given dispatcher, and lastShown reads the newest message a view displayed.
 */
package kd.tmc.fpm.formplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fpm.formplugin.dimmanager.FormFixture;

/**
 * 基础设置界面测试的共用数据与操作：清空存储、以超级用户登录、经体系管理的保存建出一个体系，按表单标识打开界面。
 */
final class BaseSettingFormFixture {

    private BaseSettingFormFixture() {
    }

    /**
     * 建好体系并返回其主键。
     */
    static long newSystem() {
        FormFixture.baseData();
        OperationResult result = OperationServiceHelper.executeOperate("save", "fpm_bodysysmanage",
                new DynamicObject[]{DataStore.fromJson("fpm_bodysysmanage", Map.of("number", "FPS-001", "name", "集团资金计划体系",
                        "org", 100001L, "currency", 1L, "ratetype", 10L))}, OperateOption.create());
        // If the save is refused, this fails with the operation's own message, so setUp stops
        // before opening any form.
        assertTrue(result.isSuccess(), result.getMessage());
        // The first success primary key is the new system's id, unboxed to long for the tests'
        // filters.
        return (Long) result.getSuccessPkIds().get(0);
    }

    static void put(String entity, Map<String, Object> fields) {
        // Stored straight through DataStore rather than through an operation, as newSystem does.
        DataStore.save(DataStore.fromJson(entity, fields));
    }

    static FormView open(FormDispatcher dispatcher, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return dispatcher.openForm(parameter);
    }

    /**
     * 界面最近显示的一条信息（提示、消息等）。
     */
    static String lastShown(FormView view) {
        List<String> shown = view.getShown();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }
}
