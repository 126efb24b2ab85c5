/*
 * 平台批量引入插件基类 BatchImportPlugin 的替身：宿主以引入上下文和引入文件的单据（ImportBillData）调 importData，
 * 它按批（getBatchImportSize）把单据交给子类的 beforeSave，再由 save 把每张单据的 JSON 转成实体的数据包
 * （基础资料按 id、按 importprop 指的属性或按编码找、分录逐行建）并按引入方式存：new 新建，override 按唯一值字段找到已有的才覆盖，
 * overridenew 找到则覆盖否则新建。如平台，存经实体的保存操作（save），其操作插件和校验器都运行。转不了的单据、保存操作报错的单据
 * 在引入日志里记在它的行号下并标为失败，不存。
 * Stand-in for the platform's batch import plug-in base: the host calls importData with the import context and the
 * bills of the import file; in batches of getBatchImportSize it gives them to the subclass's beforeSave, then save
 * turns each bill's JSON into an object of the entity (base data found by id or by the importprop property, entry
 * rows built one by one) and stores it by import type: new creates, override overwrites the one found by the key
 * fields, overridenew overwrites or creates. As on the platform it stores them through the entity's save operation, so
 * its op plug-ins and validators run. A bill that cannot be converted or that the save operation rejects is logged
 * under its row as failed and not stored.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {

    private static final String PROJECT = "bos-import";

    /**
     * 本次引入的上下文。
     */
    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /**
     * 引入文件的全部单据：按批交给 beforeSave 和 save；返回全部批次存下的单据（每张一个 {"id": 主键}）。
     */
    public ApiResult importData(List<ImportBillData> billDatas, ImportLogger logger) {
        List<Map<String, Object>> saved = new ArrayList<>();
        int size = Math.max(1, getBatchImportSize());
        for (int from = 0; from < billDatas.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>(billDatas.subList(from, Math.min(billDatas.size(), from + size)));
            beforeSave(batch, logger);
            ApiResult result = save(batch, logger);
            if (result.getData() instanceof List) {
                for (Object item : (List<?>) result.getData()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> row = (Map<String, Object>) item;
                    saved.add(row);
                }
            }
        }
        return ApiResult.success(saved);
    }

    /**
     * 每批的单据数。
     */
    protected int getBatchImportSize() {
        return 1000;
    }

    /**
     * 选项里没有 importtype 时用的引入方式。
     */
    public String getDefaultImportType() {
        return "new";
    }

    /**
     * 一批单据保存之前：子类可补值、或去掉不引入的单据。
     */
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    /**
     * 保存一批单据：经实体的保存操作存，返回存下的单据，每张一个 {"id": 主键}。
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String entityId = ctx.getBillFormId();
        Object typeOption = ctx.getOption().get("importtype");
        String importType = typeOption == null ? getDefaultImportType() : typeOption.toString();
        List<DynamicObject> toSave = new ArrayList<>();
        List<ImportBillData> toSaveRows = new ArrayList<>();
        for (ImportBillData rowdata : rowdatas) {
            try {
                DynamicObject existing = "new".equals(importType) ? null : findExisting(entityId, rowdata.getData());
                if (existing == null && "override".equals(importType)) {
                    throw new KDBizException(ResManager.loadKDString("按唯一值字段找不到要覆盖的数据。", "BatchImportPlugin_0", PROJECT));
                }
                DynamicObject target = existing == null ? BusinessDataServiceHelper.newDynamicObject(entityId) : existing;
                fill(target, rowdata.getData());
                toSave.add(target);
                toSaveRows.add(rowdata);
            } catch (KDBizException e) {
                logger.log(rowdata.getStartIndex(), e.getMessage()).fail();
            }
        }
        List<Map<String, Object>> saved = new ArrayList<>();
        OperationResult result = OperationServiceHelper.executeOperate("save", entityId, toSave.toArray(new DynamicObject[0]),
                OperateOption.create());
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                if (info.getLevel() != ErrorLevel.Error) {
                    continue;
                }
                logger.log(toSaveRows.get(info.getDataEntityIndex()).getStartIndex(), info.getMessage()).fail();
            }
        }
        for (Object pk : result.getSuccessPkIds()) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", pk);
            saved.add(row);
        }
        return ApiResult.success(saved);
    }

    /**
     * 按唯一值字段（选项 KeyFields，没有时为 number，单据为 billno）找已有的数据包，没有时为 null。
     */
    private DynamicObject findExisting(String entityId, Map<String, Object> data) {
        Object keyOption = ctx.getOption().get("KeyFields");
        String defaultKey = EntityMetadataCache.getDataEntityType(entityId).getProperty("number") == null ? "billno" : "number";
        String keyFields = keyOption == null || keyOption.toString().trim().isEmpty() ? defaultKey : keyOption.toString();
        List<QFilter> filters = new ArrayList<>();
        for (String field : keyFields.split(",")) {
            field = field.trim();
            if (field.isEmpty()) {
                continue;
            }
            Object value = data.get(field);
            if (value instanceof Map) {
                Map<?, ?> ref = (Map<?, ?>) value;
                if (ref.get("id") != null) {
                    filters.add(new QFilter(field, "=", ref.get("id")));
                } else {
                    String prop = ref.get("importprop") == null ? "number" : ref.get("importprop").toString();
                    filters.add(new QFilter(field + "." + prop, "=", ref.get(prop)));
                }
            } else {
                filters.add(new QFilter(field, "=", value));
            }
        }
        return BusinessDataServiceHelper.loadSingle(entityId, "id", filters.toArray(new QFilter[0]));
    }

    /**
     * 把 JSON 的各字段写到数据包上；实体没有的字段略过。
     */
    private static void fill(DynamicObject target, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            DynamicProperty property = target.getDynamicObjectType().getProperty(entry.getKey());
            if (property == null || property == target.getDynamicObjectType().getPrimaryKey()) {
                continue;
            }
            Object value = entry.getValue();
            if (property.isReference()) {
                target.set(property, referenceId(property, value));
            } else if (DynamicProperty.ENTRY.equals(property.getKind())) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getName());
                rows.clear();
                if (value instanceof List) {
                    for (Object item : (List<?>) value) {
                        DynamicObject row = rows.addNew();
                        @SuppressWarnings("unchecked")
                        Map<String, Object> rowData = (Map<String, Object>) item;
                        fill(row, rowData);
                    }
                }
            } else if (DynamicProperty.MULBASEDATA.equals(property.getKind())) {
                List<Object> ids = new ArrayList<>();
                if (value instanceof List) {
                    for (Object item : (List<?>) value) {
                        ids.add(referenceId(property, item));
                    }
                } else if (value != null) {
                    ids.add(referenceId(property, value));
                }
                target.set(property, ids);
            } else {
                target.set(property, value);
            }
        }
    }

    /**
     * 引用的主键：{"id": 主键} 直接取；{"importprop": 属性, 属性: 值} 按该属性在引用的实体里找；非空的字符串按编码找；
     * 其他值照原样。
     */
    private static Object referenceId(DynamicProperty property, Object value) {
        if (value instanceof String && !((String) value).isEmpty()) {
            Map<String, Object> byNumber = new HashMap<>();
            byNumber.put("number", value);
            value = byNumber;
        }
        if (!(value instanceof Map)) {
            return value;
        }
        Map<?, ?> ref = (Map<?, ?>) value;
        if (ref.get("id") != null) {
            return ref.get("id");
        }
        String prop = ref.get("importprop") == null ? "number" : ref.get("importprop").toString();
        DynamicObject found = QueryServiceHelper.queryOne(property.getBaseEntityId(), "id",
                new QFilter[] {new QFilter(prop, "=", ref.get(prop))});
        if (found == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段 %s 引用的数据 %s 不存在。", "BatchImportPlugin_1", PROJECT),
                    property.getName(), ref.get(prop)));
        }
        return found.get("id");
    }
}
