/*
 * Defines the key strings for a form with two entry grids, plus lookup maps that tie those keys
 * together. The first grid holds preempt, unpreempt and release time settings. The second holds
 * actual deduction, undeducted and release-actual settings. Every map is built during class
 * initialisation and wrapped unmodifiable, so put or remove on it throws
 * UnsupportedOperationException. The static block at the end reads maps declared above it, and
 * Java runs static initialisers in textual order, so that block must stay last.
 */
package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

/**
 * 资金执行情况管理执行时间表 程序属性字段
 * 
 */
public class ExecuteTimeProp extends TmcBaseDataProp {
    public static final String BODY_SYS = "bodysys";
    public static final String AUTO_RELEASE = "autorelease";
    public static final String TIME_LIMIT = "timelimit";

    /**
     * Keys for the first grid and its toolbar; in the maps below, ENTRY_ENTITY stands for this
     * grid.
     */
    public static final String ENTRY_ENTITY = "entryentity";
    public static final String ENTRY_ENTITY_TOOL_BAR_ADD_ENTRY = "btn_add";
    public static final String ENTRY_ENTITY_TOOL_BAR_DELETE_ENTRY = "btn_del";
    public static final String ENTRY_ENTITY_TOOL_BAR_DELETE_OPERATION = "deleteentry";

    public static final String ENTRY_BUSINESS_BILL = "entry_businessbill";
    public static final String ENTRY_BELONG_APP = "entry_belongapp";

    // 占用时间区间
    public static final String ENTRY_PREEMPTED_TIME = "entry_preemptedtime";
    public static final String ENTRY_PREEMPTED_TIME_CODE = "entry_preemptedtimecode";   // 预占
    // 不占用时间区间
    public static final String ENTRY_UN_PREEMPTED = "entry_unpreempted";
    public static final String ENTRY_UN_PREEMPTED_CODE = "entry_unpreemptedcode";
    // 释放时间区间
    public static final String ENTRY_RELEASE = "entry_release";
    public static final String ENTRY_RELEASE_CODE = "entry_releasecode";

    public static final String ENTRY_ACTUAL_BUSINESS_BILL = "entry_actualbusinessbill";
    /**
     * Key of the second grid; the maps below pair it with ENTRY_ACL_BUSINESS_BILL and the three
     * acl code fields, not with ENTRY_ACTUAL_BUSINESS_BILL.
     */
    public static final String ENTRY_ENTITY_ACTUAL = "entryentity_actual";
    public static final String ENTRY_ENTITY_ACTUAL_TOOL_BAR_ADD_ENTRY = "btn_addacl";
    public static final String ENTRY_ENTITY_ACTUAL_TOOL_BAR_DELETE_ENTRY = "btn_delacl";
    public static final String ENTRY_ENTITY_ACTUAL_TOOL_BAR_DELETE_OPERATOR = "deleteentryrow";

    public static final String ENTRY_ACL_BUSINESS_BILL = "entry_aclbusinessbill";
    public static final String ENTRY_ACL_BELONG_APP = "entry_aclbelongapp";
    // 实占时间区间
    public static final String ENTRY_ACL_DEDUCTION = "entry_acldeduction";
    public static final String ENTRY_ACL_DEDUCTION_CODE = "entry_acldeductioncode";   // 实占
    // 不实占时间区间
    public static final String ENTRY_UN_ACL_DEDUCTION = "entry_unacldeduction";
    public static final String ENTRY_UN_ACL_DEDUCTION_CODE = "entry_unacldeductioncode";
    // 释放实占时间区间
    public static final String ENTRY_RELEASE_ACL_TIME = "entry_releaseacltime";
    public static final String ENTRY_RELEASE_ACL_TIME_CODE = "entry_releaseacltimecode";

    // 反写金额字段
    public static final String ENTRY_FACT_BACK_AMOUNT_FIELD = "entry_factbackamountfield";

    public static final String ENTRY_PREEMPTED_BILL = "entry_preemptedbill";

    // 控制操作 name key type
    public static final String OPERATOR_NAME = "name";
    public static final String OPERATOR_KEY = "key";
    public static final String OPERATOR_TYPE = "type";
    public static final String OPERATOR = "operator";
    public static final String OPERATOR_SELECTED = "operator_selected";
    public static final String OPERATOR_KEY_SEPARATOR = ",";
    public static final String OPERATOR_NAME_SEPARATOR = ";";

    public static final String MULTI_BASE_DATA_FIELD_ID = "fbasedataid";

    /**
     * Maps each grid key to the operation code fields of that grid: three codes each, six in
     * total. The double-brace form fills anonymous HashMap and HashSet subclasses while the class
     * loads.
     */
    public static final Map<String, Set<String>> ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP = Collections.unmodifiableMap(new HashMap<String, Set<String>>(4) {
        {
            put(ENTRY_ENTITY,new HashSet<String>(8){
                {
                    add(ENTRY_PREEMPTED_TIME_CODE);
                    add(ENTRY_UN_PREEMPTED_CODE);
                    add(ENTRY_RELEASE_CODE);
                }
            });
            put(ENTRY_ENTITY_ACTUAL,new HashSet<String>(8){
                {
                    add(ENTRY_ACL_DEDUCTION_CODE);
                    add(ENTRY_UN_ACL_DEDUCTION_CODE);
                    add(ENTRY_RELEASE_ACL_TIME_CODE);}
            });
        }
    });

    // 控制操作字段名称 -> 控制操作字段编码
    public static final Map<String,String> OPERATOR_NAME_KEY_MAP = Collections.unmodifiableMap(new HashMap<String,String>(8){
        {
            // Six pairs, each name field mapped to its code sibling, e.g. entry_release ->
            // entry_releasecode. The values must stay distinct, because the static block inverts
            // this map with Collectors.toMap, which throws IllegalStateException on a duplicate
            // key and would fail class loading.
            put(ENTRY_PREEMPTED_TIME,ENTRY_PREEMPTED_TIME_CODE);
            put(ENTRY_UN_PREEMPTED,ENTRY_UN_PREEMPTED_CODE);
            put(ENTRY_RELEASE,ENTRY_RELEASE_CODE);
            put(ENTRY_ACL_DEDUCTION,ENTRY_ACL_DEDUCTION_CODE);
            put(ENTRY_UN_ACL_DEDUCTION,ENTRY_UN_ACL_DEDUCTION_CODE);
            put(ENTRY_RELEASE_ACL_TIME,ENTRY_RELEASE_ACL_TIME_CODE);
        }
    });

    // 分录实体 -> 业务单据字段编码
    public static final Map<String, String> ENTRY_ENTITY_BUSINESS_BILL_MAP = Collections.unmodifiableMap(new HashMap<String, String>(4) {
        {
            put(ENTRY_ENTITY, ENTRY_BUSINESS_BILL);
            put(ENTRY_ENTITY_ACTUAL, ENTRY_ACL_BUSINESS_BILL);
        }
    });

    /**
     * Inverse of ENTRY_ENTITY_BUSINESS_BILL_MAP, e.g. entry_aclbusinessbill -> entryentity_actual;
     * it relies on that map being initialised first, which its earlier position ensures.
     */
    public static final Map<String,String> BUSINESS_BILL_ENTRY_ENTITY_MAP = Collections.unmodifiableMap(ENTRY_ENTITY_BUSINESS_BILL_MAP.entrySet()
            .stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey)));

    public static final Map<String,String> OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP;

    static {
        // Code field to name field, e.g. entry_acldeductioncode -> entry_acldeduction.
        Map<String,String> operatorValueNameMap = OPERATOR_NAME_KEY_MAP.entrySet()
                                         .stream()
                                         .collect(Collectors.toMap(Map.Entry::getValue,Map.Entry::getKey));
        Map<String,String> map = new HashMap<>(operatorValueNameMap.size());
        for (Map.Entry<String, Set<String>> entry : ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP.entrySet()) {
            String entryEntityName = entry.getKey();
            Set<String> operatorValueFieldSet = entry.getValue();
            for (String operatorValueField : operatorValueFieldSet) {
                // Each code field is turned back into its name field, so the result is keyed by
                // name, e.g. entry_unpreempted -> entryentity and entry_releaseacltime ->
                // entryentity_actual. A code missing from the name map would give a null key,
                // which HashMap accepts.
                String operatorNameField = operatorValueNameMap.get(operatorValueField);
                map.put(operatorNameField,entryEntityName);
            }
        }
        // After wrapping, any put through this field throws UnsupportedOperationException.
        OPERATOR_FIELD_TO_ENTRY_ENTITY_MAP = Collections.unmodifiableMap(map);
    }
}
