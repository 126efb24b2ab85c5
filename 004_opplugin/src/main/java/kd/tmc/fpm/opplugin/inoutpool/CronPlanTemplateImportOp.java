/*
 * Supplies the defaults for batch import of periodic plan records: batches of 100 rows,
 * override-new as the default import type, and a map of default field values. The static map holds
 * fixed codes, placeholder strings and one field name. beforeSave copies the map, refreshes its
 * date and time entries for the current batch, and passes the copy with PROP_TO_PROP_SET to
 * ImportSetDefaultHelper.setDefault, which fills the batch's rows.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectBusinessTypeEnum;
import kd.tmc.fpm.common.enums.InoutCollectInoutDirectionEnum;
import kd.tmc.fpm.common.enums.InoutCycleEnum;
import kd.tmc.fpm.opplugin.helper.ImportSetDefaultHelper;

/**
 * @Description 周期型计划收支引入功能类
 */
public class CronPlanTemplateImportOp extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(CronPlanTemplateImportOp.class);

    public static final String OVERRIDE_NEW = "overridenew";
    /**
     * CURRENT_ORG and CURRENT_USER are plain string tokens stored as the default values for
     * applyorg, fundorg and applyuser; this class does not resolve them itself.
     */
    public static final String CURRENT_ORG = "currentOrg";
    public static final String CURRENT_USER = "currentUser";
    public static final String RMB = "CNY";
    public static final String ORG_ENTITY_NUMBER = "bos_org";
    public static final String USER_ENTITY_NUMBER = "bos_user";

    // 默认设置的值或默认设置的对象属性
    public static final Map<String, Object> NEED_SET_DEFAULT_FIELD_MAP;
    static {
        Map<String, Object> needSetDefaultFieldMap = new HashMap<>(32);
        needSetDefaultFieldMap.put("billstatus", BillStatusEnum.STAGE.getCode());
        needSetDefaultFieldMap.put("inoutcycle", InoutCycleEnum.MONTH.getCode());
        needSetDefaultFieldMap.put("repeatcycle", 1);
        // Date values here are computed when the class is initialized. beforeSave replaces them
        // with the current date and time for each batch.
        needSetDefaultFieldMap.put("firstexpectdate", DateUtils.getCurrentDate());
        needSetDefaultFieldMap.put("businesstype", InoutCollectBusinessTypeEnum.INOUT_PLAN_APPLY.getCode());
        needSetDefaultFieldMap.put("applyorg", CURRENT_ORG);
        needSetDefaultFieldMap.put("applyuser", CURRENT_USER);
        needSetDefaultFieldMap.put("createdate", DateUtils.getCurrentDate());
        needSetDefaultFieldMap.put("createtime", new Date());
        // fundorg gets the same token as applyorg because PROP_TO_PROP_SET here lists only
        // currentplanamount, whereas InoutCollectImportOp points fundorg at the applyorg field.
        needSetDefaultFieldMap.put("fundorg", CURRENT_ORG);
        needSetDefaultFieldMap.put("inoutdirection", InoutCollectInoutDirectionEnum.OUT.getCode());
        needSetDefaultFieldMap.put("currency", RMB);
        needSetDefaultFieldMap.put("expectdate", DateUtils.getCurrentDate());
        // currentplandate holds a date itself, the same day as expectdate, rather than naming
        // another field.
        needSetDefaultFieldMap.put("currentplandate", DateUtils.getCurrentDate());
        // The value is a field name, not an amount, and its key is the one entry in
        // PROP_TO_PROP_SET.
        needSetDefaultFieldMap.put("currentplanamount", "expectcashamount");
        
        NEED_SET_DEFAULT_FIELD_MAP = Collections.unmodifiableMap(needSetDefaultFieldMap);
    }

    // 需要从指定字段取值到另一个字段的属性列表
    public static final Set<String> PROP_TO_PROP_SET;
    static {
        // 1.初始化set
        Set<String> propSet = new HashSet<>(2);
        // 2.添加数据
        // 当期计划金额 = 期望收/付款金额
        propSet.add("currentplanamount");

        // 使Set不可变更
        PROP_TO_PROP_SET = Collections.unmodifiableSet(propSet);
    }

    @Override
    protected int getBatchImportSize(){
        // Sets the batch size to 100, so each beforeSave call and its log line cover at most that
        // many rows.
        return 100;
    }

    @Override
    public String getDefaultImportType(){
        return OVERRIDE_NEW;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger){
        super.beforeSave(billDatas, logger);
        LOGGER.info(String.format("当前引入批次数据共 %s 条。", billDatas.size()));

        // 引入时各个字段的默认值设置
        Map<String, Object> defaultFieldMap = new HashMap<>(NEED_SET_DEFAULT_FIELD_MAP);
        // One reading of the day feeds all five date fields, so every row in a batch gets the same
        // day. The copy made above is required because NEED_SET_DEFAULT_FIELD_MAP rejects put.
        Date currentDate = DateUtils.getCurrentDate();
        defaultFieldMap.put("firstexpectdate", currentDate);
        defaultFieldMap.put("createdate", currentDate);
        // createtime gets a fresh timestamp that includes the time of day, unlike the day-level
        // values.
        defaultFieldMap.put("createtime", new Date());
        defaultFieldMap.put("expectdate", currentDate);
        defaultFieldMap.put("currentplandate", currentDate);
        ImportSetDefaultHelper.setDefault(billDatas, defaultFieldMap, PROP_TO_PROP_SET);
    }


}
