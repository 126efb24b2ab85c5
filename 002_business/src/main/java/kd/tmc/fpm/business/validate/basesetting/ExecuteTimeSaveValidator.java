/*
 * Checks, when an execution-timing setting is saved, that each business bill's operation timings
 * fit together. checkBeforeSave walks every entry entity listed in ExecuteTimeProp and collects
 * the comma-separated operation codes of each row. It gathers them into one ExecuteTimeEntity per
 * business bill and tags each code with the prerequisite item from getDependsOn.
 * ExecuteTimeEntity.getErrorMessage then rejects a bill in two cases: a dependent timing is set
 * but its prerequisite is not, or two timings share one operation code. At most one message is
 * added per data entity.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.property.ExecuteTimeProp;

/**
 * 业务基本设置保存校验器
 * 点击保存时进行校验
 */
public class ExecuteTimeSaveValidator extends AbstractTmcBizOppValidator {
    /**
     * Every entity is checked, even after one fails, so each failing entity gets its own message.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            checkBeforeSave(extendedDataEntity);
        }
    }

    public boolean isAddBillNoForContent() {
        return false;
    }

    /**
     * 保存数据前校验
     *
     * @param extendedDataEntity 实体数据对象
     * @return 校验是否通过
     */
    private boolean checkBeforeSave(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // Inverts OPERATOR_NAME_KEY_MAP so that a row field name leads back to its operation-item
        // key; two keys sharing one value would make Collectors.toMap throw IllegalStateException.
        Map<String, String> operatorValueNameMap = ExecuteTimeProp.OPERATOR_NAME_KEY_MAP.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
        // Keyed by the business bill's primary key, so rows from different entry entities that
        // point at the same bill merge into one ExecuteTimeEntity and are checked together.
        Map<Object, ExecuteTimeEntity> executeTimeEntityMap = new HashMap<>(8);
        for (Map.Entry<String, Set<String>> entry : ExecuteTimeProp.ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP.entrySet()) {
            Set<String> operatorCodeSet = entry.getValue();
            String entryEntityName = entry.getKey();
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(entryEntityName);
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // The field holding the bill differs per entry entity and is looked up through
                // ENTRY_ENTITY_BUSINESS_BILL_MAP; each row is expected to reference a bill, since
                // its name and key are read directly.
                DynamicObject businessBill = dynamicObject.getDynamicObject(ExecuteTimeProp.ENTRY_ENTITY_BUSINESS_BILL_MAP.get(entryEntityName));
                String businessBillName = businessBill.getString("name");
                Object pkValue = businessBill.getPkValue();
                ExecuteTimeEntity executeTimeEntity = executeTimeEntityMap.get(pkValue);
                if (Objects.isNull(executeTimeEntity)) {
                    executeTimeEntity = new ExecuteTimeEntity(businessBillName, pkValue);
                    executeTimeEntityMap.put(pkValue, executeTimeEntity);
                }
                for (String keyField : operatorCodeSet) {
                    // operatorNameField is the item key, such as entry_release; a keyField that is
                    // not a value in OPERATOR_NAME_KEY_MAP gives null here, and the switch in
                    // getDependsOn throws NullPointerException on a null string.
                    String operatorNameField = operatorValueNameMap.get(keyField);
                    String keyString = dynamicObject.getString(keyField);
                    if (EmptyUtil.isEmpty(keyString)) {
                        continue;
                    }
                    // A field can hold several codes: "A,B" becomes two OperatorValue entries with
                    // the same name, so each code takes part in the collision check on its own.
                    String[] split = keyString.split(",");
                    for (String key : split) {
                        executeTimeEntity.getOperatorValueList().add(new OperatorValue(operatorNameField, key, getDependsOn(operatorNameField)));
                    }
                }
                // Applies only to entryentity_actual rows: a release code without a
                // returned-amount field fails at once, and the return skips the remaining rows and
                // both checks in getErrorMessage, so this entity gets only this message.
                if (StringUtils.equals(entryEntityName, "entryentity_actual") && EmptyUtil.isNoEmpty(dynamicObject.getString("entry_releaseacltimecode"))
                        && EmptyUtil.isEmpty(dynamicObject.getString("entry_factbackamountfield"))) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("【%s】实占返还（释放）金额取值不能为空。", "ExecuteTimeSaveValidator_10", "tmc-fpm-business", businessBillName));
                    return false;
                }
            }
        }

        // The order comes from the HashMap, so when several bills fail it is not fixed which
        // bill's message is reported; only the first non-null one is added.
        for (ExecuteTimeEntity executeTimeEntity : executeTimeEntityMap.values()) {
            String errorMessage = executeTimeEntity.getErrorMessage();
            if (Objects.isNull(errorMessage)) {
                continue;
            }
            addErrorMessage(extendedDataEntity, errorMessage);
            return false;
        }
        return true;
    }

    /**
     * 获取当前操作项依赖的项
     *
     * @param keyName 某个操作项的key
     * @return 依赖的操作项key
     */
    private static String[] getDependsOn(String keyName) {
        // Maps an operation-item key to the item keys it requires; any other key, such as
        // entry_preemptedtime or entry_acldeduction, returns null, meaning it has no prerequisite.
        String[] value;
        switch (keyName) {
            case "entry_unpreempted":
            // 依赖预占 / 取消预占执行时机
                value = new String[]{"entry_preemptedtime"};
                break;
            case "entry_release":
            // 依赖预占 / 释放执行时机
                value = new String[]{"entry_preemptedtime"};
                break;
            case "entry_unacldeduction":
            // 依赖实占（实际扣减）/ 取消时机
                value = new String[]{"entry_acldeduction"};
                break;
            case "entry_releaseacltime":
            // 依赖实占（实际扣减）/ 更新释放时机
                value = new String[]{"entry_acldeduction"};
                break;
            default:
                value = null;
        }
        return value;
    }

    /**
     * 业务单据执行时机属性对象
     */
    static class ExecuteTimeEntity {

        private String businessBillName;

        private Object businessBIllId;

        private List<OperatorValue> operatorValueList;

        public ExecuteTimeEntity(String businessBillName, Object businessBIllId) {
            this.businessBillName = businessBillName;
            this.businessBIllId = businessBIllId;
            this.operatorValueList = new ArrayList<>(16);
        }

        /**
         * Display names of the item keys, joined to name the colliding timings in the message
         * built by getErrorMessage.
         */
        private static Map<String, String> MAP = new HashMap<>();

        /**
         * Message templates keyed by the dependent item, with %s filled by the bill name; each key
         * for which getDependsOn returns non-null has a template here.
         */
        private static Map<String, String> DEPENDS_ON_MESSAGE = new HashMap<>();

        private static final String FIELD_SEPARATOR = "、";

        static {
            // 注册操作项名称
            MAP.put("entry_preemptedtime", ResManager.loadKDString("预占时机", "ExecuteTimeSaveValidator_0", "tmc-fpm-business"));
            MAP.put("entry_unpreempted", ResManager.loadKDString("取消预占时机", "ExecuteTimeSaveValidator_1", "tmc-fpm-business"));
            MAP.put("entry_release", ResManager.loadKDString("释放预占时机", "ExecuteTimeSaveValidator_2", "tmc-fpm-business"));
            MAP.put("entry_acldeduction", ResManager.loadKDString("实占（实际扣减）时机", "ExecuteTimeSaveValidator_3", "tmc-fpm-business"));
            MAP.put("entry_unacldeduction", ResManager.loadKDString("取消实占（实际扣减）时机", "ExecuteTimeSaveValidator_4", "tmc-fpm-business"));
            MAP.put("entry_releaseacltime", ResManager.loadKDString("更新/释放实占（实际扣减）时机", "ExecuteTimeSaveValidator_9", "tmc-fpm-business"));

            // 注册依赖关系
            DEPENDS_ON_MESSAGE.put("entry_unpreempted", ResManager.loadKDString("保存失败，请先设置业务单据【%s】的预占记录操作时机", "ExecuteTimeSaveValidator_6", "tmc-fpm-business"));
            DEPENDS_ON_MESSAGE.put("entry_release", ResManager.loadKDString("保存失败，请先设置业务单据【%s】的预占记录操作时机", "ExecuteTimeSaveValidator_7", "tmc-fpm-business"));
            DEPENDS_ON_MESSAGE.put("entry_unacldeduction", ResManager.loadKDString("保存失败，请先设置业务单据【%s】的实占（实际扣减）操作时机", "ExecuteTimeSaveValidator_8", "tmc-fpm-business"));
            DEPENDS_ON_MESSAGE.put("entry_releaseacltime", ResManager.loadKDString("保存失败，请先设置业务单据【%s】的实占（实际扣减）操作时机", "ExecuteTimeSaveValidator_8", "tmc-fpm-business"));
        }

        public String getBusinessBillName() {
            return businessBillName;
        }

        public void setBusinessBillName(String businessBillName) {
            this.businessBillName = businessBillName;
        }

        public Object getBusinessBIllId() {
            return businessBIllId;
        }

        public void setBusinessBIllId(Object businessBIllId) {
            this.businessBIllId = businessBIllId;
        }

        public List<OperatorValue> getOperatorValueList() {
            return operatorValueList;
        }

        public void setOperatorValueList(List<OperatorValue> operatorValueList) {
            this.operatorValueList = operatorValueList;
        }

        /**
         * 根据当前业务单据保存的数据进行校验
         *
         * @return 错误信息
         */
        public String getErrorMessage() {
            // 判断各个操作项依赖关系
            Map<String, List<OperatorValue>> operatorValueMap = operatorValueList
                    .stream().collect(Collectors.groupingBy(OperatorValue::getName));
            // A code with prerequisites fails unless some OperatorValue of this bill carries each
            // required item key. Example: entry_release set to code A while no entry_preemptedtime
            // code is set returns the ExecuteTimeSaveValidator_7 message for this bill.
            for (OperatorValue operatorValue : operatorValueList) {
                // 设置了具体业务执行操作
                String[] dependsOn = operatorValue.getDependsOn();
                if (Objects.isNull(dependsOn)) {
                    continue;
                }
                for (String key : dependsOn) {
                    // 有必要的依赖项没有设置值
                    List<OperatorValue> operatorValues = operatorValueMap.get(key);
                    if (EmptyUtil.isEmpty(operatorValues)) {
                        // The template is chosen by the dependent item's name, not by the missing
                        // prerequisite.
                        return String.format(DEPENDS_ON_MESSAGE.get(operatorValue.getName()), getBusinessBillName());
                    }
                }
            }

            // Second phase: grouping by operation code shows any code bound to more than one
            // timing, including the same code listed twice under one item or across rows of the
            // same bill.
            Map<String, List<OperatorValue>> groupMap = operatorValueList
                    .stream().collect(Collectors.groupingBy(OperatorValue::getValue));
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, List<OperatorValue>> entry : groupMap.entrySet()) {
                List<OperatorValue> entryValue = entry.getValue();
                // Only the first colliding group in HashMap order is listed, because of the break.
                // Example: entry_preemptedtime = A and entry_acldeduction = A give
                // "预占时机、实占（实际扣减）时机".
                if (entryValue.size() > 1) {
                    for (OperatorValue operatorValue : entryValue) {
                        sb.append(MAP.get(operatorValue.getName())).append(FIELD_SEPARATOR);
                    }
                    break;
                }
            }
            if (sb.length() > 0) {
                // Drops the trailing separator, which is a single character.
                sb.deleteCharAt(sb.length() - 1);
                return ResManager.loadKDString("保存失败，业务单据各项执行时机不可以绑定在同一个操作上。请检查业务单据【%s】对应的“%s”时机操作选项！", "ExecuteTimeSaveValidator_5", "tmc-fpm-business", businessBillName, sb.toString());
            }
            // null means the bill passed; checkBeforeSave skips such bills.
            return null;
        }
    }

    /**
     * 操作项
     */
    static class OperatorValue {

        private String name;

        private String value;

        /**
         * null when the item has no prerequisite; getErrorMessage skips those values in the
         * dependency phase.
         */
        private String[] dependsOn;

        public OperatorValue(String name, String value, String[] dependsOn) {
            this.name = name;
            this.value = value;
            this.dependsOn = dependsOn;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String[] getDependsOn() {
            return dependsOn;
        }

        public void setDependsOn(String[] dependsOn) {
            this.dependsOn = dependsOn;
        }
    }
}
