/*
 * 平台操作服务 OperationServiceHelper 的替身：对数据包执行实体的一个操作。操作及其插件取自实体元数据
 * （metadata/<实体>.json 的 "operations"：{"<操作标识>": {"type": "<操作类型>", "plugins": ["<插件类名>", ...]}}），
 * 按平台的顺序运行：onPreparePropertys、onAddValidators 与校验器（有错误的数据包不再往下走；校验器抛出的业务异常
 * 记为它所校验的全部数据包的错误）、
 * beforeExecuteOperationTransaction，然后在一个事务里 beginOperationTransaction、操作本身的效果、
 * endOperationTransaction（出异常时事务回滚、异常抛给调用方），最后 afterExecuteOperationTransaction。
 * 校验器之前先做数据状态校验（见 StatusValidator），界面上的保存还先做必录校验（见 MustInputValidator）；
 * 界面上标了“校验必录”的不保存的操作只做这一必录校验（validateMustInput）。
 * 操作本身的效果按类型：save 写库（实体元数据有 "coderule": true 时先给没有编号的数据按编码规则编号）；delete 删除；submit/unsubmit/audit/unaudit 改单据状态
 * （单据的 billstatus，否则 status：提交 B、撤销提交与反审核 A、审核 C）后写库；enable/disable 改 enable（1/0）后写库；
 * 其余类型没有效果（插件和服务自己写库）。状态在 beginOperationTransaction 之前改到数据包上，
 * 服务在处理失败时可以改回，随后一并写库；除 save 外只写操作期间数据包里改过的字段。
 * Stand-in for the platform's operation service: runs one operation of an entity on objects, with
 * the plug-ins that the entity's metadata binds to the operation key, in the platform's order.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DataStore;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;

/**
 * Each call runs one operation as a single pipeline. Plug-ins are created fresh for the call and
 * all share one OperationResult. Validators narrow the objects down, and the survivors get ids and
 * new status. The write or delete then happens in a transaction. Success keys and bill numbers are
 * recorded before the after-event.
 */
public final class OperationServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(OperationServiceHelper.class);

    private static final String PROJECT = "bos-mservice-operation";

    private OperationServiceHelper() {
    }

    /**
     * 对存储里给定主键的数据包执行操作；存储里没有的主键记为错误。
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject[] loaded = BusinessDataServiceHelper.load(pks, type);
        List<Object> missing = new ArrayList<>();
        for (Object pk : pks) {
            boolean found = false;
            for (DynamicObject object : loaded) {
                if (String.valueOf(object.getPkValue()).equals(String.valueOf(pk))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                missing.add(pk);
            }
        }
        // Missing keys are reported only after the operation has run on the loaded objects, so
        // success can turn false even when every loaded object passed.
        OperationResult result = executeOperate(operationKey, entityNumber, loaded, option);
        for (Object pk : missing) {
            OperateErrorInfo info = new OperateErrorInfo();
            info.setPkValue(pk);
            info.setLevel(ErrorLevel.Error);
            info.setMessage(String.format("数据 %s 不存在或已被删除。", pk));
            result.addErrorInfo(info);
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 对给定数据包执行实体 entityNumber 的操作 operationKey。
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return executeOperate(operationKey, entityNumber, dataEntities, option, Collections.emptyList());
    }

    /**
     * 界面上执行的操作：同上，保存时还校验界面上必录的单据头字段 mustInputFields 不为空。
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option,
            List<String> mustInputFields) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        JSONObject operation = findOperation(type, operationKey);
        // Without a "type", the key itself is the type, so an operation keyed "save" behaves as
        // save.
        String opType = operation.getString("type") == null ? operationKey : operation.getString("type");
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        DynamicObject[] objects = dataEntities == null ? new DynamicObject[0] : dataEntities;

        List<AbstractOperationServicePlugIn> plugIns = createPlugIns(entityNumber, operationKey, operation.getJSONArray("plugins"));
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.setOption(operateOption);
            plugIn.setOperationResult(result);
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onPreparePropertys(prepareArgs);
        }
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        validatorArgs.getValidators().add(new StatusValidator(type, opType));
        // Must-input checks join only for save and only when fields are passed, so the
        // four-argument overload never adds them.
        if ("save".equals(opType) && !mustInputFields.isEmpty()) {
            validatorArgs.getValidators().add(new MustInputValidator(type, mustInputFields));
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onAddValidators(validatorArgs);
        }

        // Only Error-level entries drop an object. If nothing passes, no event after
        // onAddValidators runs and nothing is written.
        DynamicObject[] passed = validate(objects, validatorArgs.getValidators(), operateOption, result);
        if (passed.length < objects.length) {
            result.setSuccess(false);
        }
        if (passed.length == 0) {
            return result;
        }
        if ("save".equals(opType)) {
            assignIds(passed);
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(passed);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(beforeArgs);
        }
        // 状态类操作只写它自己改过的字段：服务在事务里写进存储的别的字段不被操作开始时读出的旧值盖掉
        List<JSONObject> before = "save".equals(opType) ? null : snapshot(passed);
        // The changed fields on the objects themselves are not reverted by this method when the
        // transaction fails.
        boolean writes = setStatus(type, opType, passed);
        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(passed);
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.beginOperationTransaction(beginArgs);
                }
                if ("delete".equals(opType)) {
                    List<Object> pks = new ArrayList<>(passed.length);
                    for (DynamicObject object : passed) {
                        pks.add(object.getPkValue());
                    }
                    DeleteServiceHelper.delete(type, pks.toArray());
                } else if (writes) {
                    // For non-save types, only fields that differ from the pre-status snapshot are
                    // copied onto the stored copy, so values a service wrote inside the
                    // transaction survive.
                    SaveServiceHelper.save(before == null ? passed : changedOnly(type, passed, before));
                }
                EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(passed);
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.endOperationTransaction(endArgs);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                LOGGER.error(String.format("实体 %s 的操作 %s 执行失败，已回滚。", entityNumber, operationKey), e);
                throw e;
            }
        }
        for (DynamicObject object : passed) {
            result.getSuccessPkIds().add(object.getPkValue());
            result.getBillNos().put(String.valueOf(object.getPkValue()), billNo(type, object));
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(passed);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.afterExecuteOperationTransaction(afterArgs);
        }
        return result;
    }

    /**
     * 界面上标了“校验必录”的 donothing 操作（见 FormOperate）：只对数据包做保存的必录校验，不执行操作。
     */
    public static OperationResult validateMustInput(String entityNumber, DynamicObject[] dataEntities, List<String> mustInputFields) {
        OperationResult result = new OperationResult();
        List<AbstractValidator> validators = new ArrayList<>();
        validators.add(new MustInputValidator(EntityMetadataCache.getDataEntityType(entityNumber), mustInputFields));
        // No plug-ins or status check run here. A null array throws, unlike executeOperate, which
        // treats null as empty.
        if (validate(dataEntities, validators, OperateOption.create(), result).length < dataEntities.length) {
            result.setSuccess(false);
        }
        return result;
    }

    private static JSONObject findOperation(MainEntityType type, String operationKey) {
        JSONObject operations = type.getMetadata().getJSONObject("operations");
        Object operation = operations == null ? null : operations.get(operationKey);
        if (operation == null) {
            throw new KDBizException(String.format("实体 %s 没有操作 %s（元数据的 operations 里没有）。", type.getName(), operationKey));
        }
        if (operation instanceof JSONObject) {
            return (JSONObject) operation;
        }
        // 简写："<操作标识>": "<操作类型>"
        JSONObject json = new JSONObject();
        json.put("type", String.valueOf(operation));
        return json;
    }

    private static List<AbstractOperationServicePlugIn> createPlugIns(String entityNumber, String operationKey, JSONArray classNames) {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        if (classNames == null) {
            return plugIns;
        }
        for (Object className : classNames) {
            String name = String.valueOf(className);
            try {
                // A plug-in needs a no-argument constructor callable from here. Reflection
                // failures become a KDBizException naming the plug-in; the not-a-plug-in exception
                // passes through the catch unchanged.
                Class<?> clazz = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
                if (!AbstractOperationServicePlugIn.class.isAssignableFrom(clazz)) {
                    throw new KDBizException(String.format("实体 %s 操作 %s 的插件 %s 不是操作插件。", entityNumber, operationKey, name));
                }
                plugIns.add((AbstractOperationServicePlugIn) clazz.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(String.format("实体 %s 操作 %s 的插件 %s 无法创建：%s", entityNumber, operationKey, name, e));
            }
        }
        return plugIns;
    }

    /**
     * 依次运行校验器，每个校验器只看前面的校验器没有报错误的数据包；返回全部通过的数据包（原顺序）。
     */
    private static DynamicObject[] validate(DynamicObject[] objects, List<AbstractValidator> validators, OperateOption option, OperationResult result) {
        boolean[] failed = new boolean[objects.length];
        for (AbstractValidator validator : validators) {
            List<ExtendedDataEntity> remaining = new ArrayList<>();
            for (int i = 0; i < objects.length; i++) {
                if (!failed[i]) {
                    // The index is the object's position in the full input, not in remaining, so
                    // error indexes map straight back onto failed.
                    remaining.add(new ExtendedDataEntity(objects[i], i, 0));
                }
            }
            if (remaining.isEmpty()) {
                break;
            }
            validator.setOption(option);
            validator.setDataEntities(remaining.toArray(new ExtendedDataEntity[0]));
            try {
                validator.validate();
            } catch (KDBizException e) {
                // 校验器抛出的业务异常挡住它正在校验的全部数据包，异常信息记为它们的错误
                for (ExtendedDataEntity dataEntity : remaining) {
                    OperateErrorInfo info = new OperateErrorInfo();
                    info.setPkValue(dataEntity.getBillPkId());
                    info.setLevel(ErrorLevel.Error);
                    info.setMessage(e.getMessage());
                    info.setDataEntityIndex(dataEntity.getDataEntityIndex());
                    validator.getValidateResult().addErrorInfo(info);
                }
            }
            ValidateResult validateResult = validator.getValidateResult();
            if (validateResult.getAllErrorInfo().isEmpty()) {
                continue;
            }
            result.getValidateResult().addValidateError(validateResult);
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                if (info.getLevel() == ErrorLevel.Error && info.getDataEntityIndex() < objects.length) {
                    failed[info.getDataEntityIndex()] = true;
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            if (!failed[i]) {
                passed.add(objects[i]);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /**
     * 新数据包在事务前拿到主键，插件在事务里就能用它引用本数据包。
     */
    private static void assignIds(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Object pk = object.getPkValue();
            // A null, blank or "0" key counts as new; for example, a key of 0 gets a fresh id, and
            // any other key is kept.
            if (pk == null || "".equals(pk.toString().trim()) || "0".equals(pk.toString().trim())) {
                object.setPkValue(DBServiceHelper.genGlobalLongId());
            }
        }
    }

    private static List<JSONObject> snapshot(DynamicObject[] objects) {
        List<JSONObject> snapshot = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            snapshot.add(DataStore.toJson(object));
        }
        return snapshot;
    }

    /**
     * 存储里的数据包（没有时为数据包本身），放上操作期间数据包里改过的字段。
     */
    private static DynamicObject[] changedOnly(MainEntityType type, DynamicObject[] objects, List<JSONObject> before) {
        DynamicObject[] result = new DynamicObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject stored = DataStore.load(type.getName(), objects[i].getPkValue());
            if (stored == null) {
                result[i] = objects[i];
                continue;
            }
            JSONObject now = DataStore.toJson(objects[i]);
            for (IDataEntityProperty property : type.getProperties()) {
                String name = property.getName();
                if (!Objects.equals(before.get(i).get(name), now.get(name))) {
                    stored.setRaw((DynamicProperty) property, objects[i].get(name));
                }
            }
            result[i] = stored;
        }
        return result;
    }

    /**
     * 实体的状态字段：单据的单据状态字段，否则 status。
     */
    private static String statusField(MainEntityType type) {
        return type instanceof BillEntityType ? ((BillEntityType) type).getBillStatus() : "status";
    }

    /**
     * 按操作类型改数据包上的状态、审计字段；返回该操作是否要把数据包写库。
     */
    private static boolean setStatus(MainEntityType type, String opType, DynamicObject[] objects) {
        String statusField = statusField(type);
        // The user id is read before the switch, even for operation types that have no effect.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        switch (opType) {
            case "save":
                for (DynamicObject object : objects) {
                    // Creator fields are filled only when null, while modifier fields are
                    // overwritten on every save.
                    setIfEmpty(object, "creator", userId);
                    setIfEmpty(object, "createtime", now);
                    setIfPresent(object, "modifier", userId);
                    setIfPresent(object, "modifytime", now);
                    // 实体配了编码规则（元数据 "coderule": true）时，没有编号的新单据按规则编号
                    if (type.getMetadata().getBooleanValue("coderule") && StringUtils.isEmpty(billNo(type, object))) {
                        String field = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : "number";
                        object.set(field, CodeRuleHelper.generateNumber(type.getName(), object, field, null));
                    }
                }
                return true;
            case "submit":
                setAll(objects, statusField, "B");
                return true;
            case "unsubmit":
            case "unaudit":
                setAll(objects, statusField, "A");
                return true;
            case "audit":
                setAll(objects, statusField, "C");
                for (DynamicObject object : objects) {
                    setIfPresent(object, "auditor", userId);
                    setIfPresent(object, "auditdate", now);
                }
                return true;
            case "enable":
                setAll(objects, "enable", "1");
                return true;
            case "disable":
                setAll(objects, "enable", "0");
                return true;
            default:
                return false;
        }
    }

    /**
     * 平台操作的数据状态校验：提交只对暂存（A）的数据，撤销提交与审核只对已提交（B）的，反审核只对已审核（C）的，
     * 删除只对未提交、未审核的单据；别的数据记错误，不往下执行。没有状态字段的数据不校验。
     */
    private static final class StatusValidator extends AbstractValidator {

        private final MainEntityType type;

        private final String opType;

        StatusValidator(MainEntityType type, String opType) {
            this.type = type;
            this.opType = opType;
        }

        @Override
        public void validate() {
            String statusField = statusField(type);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject object = dataEntity.getDataEntity();
                if (!object.containsProperty(statusField)) {
                    continue;
                }
                String status = object.getString(statusField);
                String message = null;
                if ("submit".equals(opType) && !"A".equals(status)) {
                    message = ResManager.loadKDString("数据不是暂存状态，不能提交。", "OperationServiceHelper_0", PROJECT);
                } else if ("unsubmit".equals(opType) && !"B".equals(status)) {
                    message = ResManager.loadKDString("数据不是已提交状态，不能撤销提交。", "OperationServiceHelper_1", PROJECT);
                } else if ("audit".equals(opType) && !"B".equals(status)) {
                    message = ResManager.loadKDString("数据不是已提交状态，不能审核。", "OperationServiceHelper_2", PROJECT);
                } else if ("unaudit".equals(opType) && !"C".equals(status)) {
                    message = ResManager.loadKDString("数据不是已审核状态，不能反审核。", "OperationServiceHelper_3", PROJECT);
                } else if ("delete".equals(opType) && type instanceof BillEntityType && ("B".equals(status) || "C".equals(status))) {
                    message = ResManager.loadKDString("单据已提交或已审核，不能删除。", "OperationServiceHelper_4", PROJECT);
                }
                if (message != null) {
                    addErrorMessage(dataEntity, message);
                }
            }
        }
    }

    /**
     * 平台保存的必录校验：必录字段为空（没有值、空白文本、零、空的多选）的数据记错误“请填写“字段名”。”，不往下执行；
     * 单据体的必录字段（“分录.字段”）逐行校验，错误带分录名和行号。
     */
    private static final class MustInputValidator extends AbstractValidator {

        private final MainEntityType type;

        private final List<String> fields;

        MustInputValidator(MainEntityType type, List<String> fields) {
            this.type = type;
            this.fields = fields;
        }

        @Override
        public void validate() {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                for (String field : fields) {
                    int dot = field.indexOf('.');
                    if (dot < 0) {
                        if (isEmpty(dataEntity.getDataEntity().get(field))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“%s”。", "OperationServiceHelper_5", PROJECT),
                                    type.getProperty(field).getDisplayName().getLocaleValue()));
                        }
                        continue;
                    }
                    String entry = field.substring(0, dot);
                    DynamicObjectCollection rows = dataEntity.getDataEntity().getDynamicObjectCollection(entry);
                    for (int i = 0; i < rows.size(); i++) {
                        if (isEmpty(rows.get(i).get(field.substring(dot + 1)))) {
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s第%2$d行：请填写“%3$s”。", "OperationServiceHelper_6", PROJECT),
                                    type.getProperty(entry).getDisplayName().getLocaleValue(), i + 1,
                                    type.findProperty(field).getDisplayName().getLocaleValue()));
                        }
                    }
                }
            }
        }
    }

    private static boolean isEmpty(Object value) {
        // Zero counts as empty, so a required amount of 0.00 is reported as not filled.
        return value == null || value instanceof Number && ((Number) value).doubleValue() == 0
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value.toString().trim().isEmpty();
    }

    private static void setAll(DynamicObject[] objects, String field, Object value) {
        for (DynamicObject object : objects) {
            setIfPresent(object, field, value);
        }
    }

    private static void setIfPresent(DynamicObject object, String field, Object value) {
        if (object.containsProperty(field)) {
            object.set(field, value);
        }
    }

    private static void setIfEmpty(DynamicObject object, String field, Object value) {
        if (object.containsProperty(field) && object.get(field) == null) {
            object.set(field, value);
        }
    }

    private static String billNo(DynamicObjectType type, DynamicObject object) {
        String field = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : "number";
        // Returns null when the entity lacks the field, so getBillNos can map a key to null.
        return object.containsProperty(field) ? object.getString(field) : null;
    }
}
