/*
 * Supplies the defaults for batch import of collection plan bills: batches of 100 rows,
 * override-new as the default type, and a map of default field values. Entries are fixed codes,
 * placeholder strings, field names or dates, and the three keys in PROP_TO_PROP_SET mark entries
 * whose value names another field. beforeSave copies the unmodifiable map, refreshes createdate,
 * createtime and expectdate, and hands the copy to ImportSetDefaultHelper.setDefault.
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
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectBusinessTypeEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;
import kd.tmc.fpm.common.enums.InoutCollectInoutDirectionEnum;
import kd.tmc.fpm.opplugin.helper.ImportSetDefaultHelper;

/**
 * @Description 收支计划归集单引入功能类
 */
public class InoutCollectImportOp extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(InoutCollectImportOp.class);

    public static final String OVERRIDE_NEW = "overridenew";

    // 默认设置的值或默认设置的对象属性
    public static final Map<String, Object> NEED_SET_DEFAULT_FIELD_MAP;
    static {
        // Read once, so createdate and expectdate share one base day. beforeSave replaces these
        // dates and createtime with values taken for each batch.
        Date currentDate = DateUtils.getCurrentDate();

        Map<String, Object> needSetDefaultFieldMap = new HashMap<>(32);
        needSetDefaultFieldMap.put("billstatus", BillStatusEnum.STAGE.getCode());
        needSetDefaultFieldMap.put("businesstype", InoutCollectBusinessTypeEnum.INOUT_PLAN_APPLY.getCode());
        // currentOrg and currentUser are the same string tokens as CronPlanTemplateImportOp's
        // constants, written here as literals.
        needSetDefaultFieldMap.put("applyorg", "currentOrg");
        needSetDefaultFieldMap.put("applyuser", "currentUser");
        needSetDefaultFieldMap.put("createdate", currentDate);
        needSetDefaultFieldMap.put("createtime", new Date());
        needSetDefaultFieldMap.put("approvalstatus", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
        needSetDefaultFieldMap.put("applystatus", InoutCollectApplyStatusEnum.NOT_APPLY.getCode());
        // fundorg is listed in PROP_TO_PROP_SET, so this value is the name of a field, applyorg,
        // not a literal org.
        needSetDefaultFieldMap.put("fundorg", "applyorg");
        needSetDefaultFieldMap.put("inoutdirection", InoutCollectInoutDirectionEnum.OUT.getCode());
        needSetDefaultFieldMap.put("currency", "CNY");
        needSetDefaultFieldMap.put("datasource", InoutCollectDataSourceEnum.HAND_NEW.getCode());
        // This is the day after the base day: a base day of the 10th gives the 11th.
        // currentplandate then copies it.
        needSetDefaultFieldMap.put("expectdate", DateUtils.getNextDay(currentDate, 1));
        // This is also a field name: currentplandate points at expectdate, so beforeSave does not
        // set it again.
        needSetDefaultFieldMap.put("currentplandate", "expectdate");
        // The value names the expectcashamount field, and the key is listed in PROP_TO_PROP_SET.
        needSetDefaultFieldMap.put("currentplanamount", "expectcashamount");

        NEED_SET_DEFAULT_FIELD_MAP = Collections.unmodifiableMap(needSetDefaultFieldMap);
    }

    // 需要从指定字段取值到另一个字段的属性列表
    public static final Set<String> PROP_TO_PROP_SET;
    static {
        // 1.初始化set
        Set<String> propSet = new HashSet<>(8);
        // 2.添加数据
        // 资金使用部门
        propSet.add("fundorg");
        // 当期计划日期
        propSet.add("currentplandate");
        // 当期计划金额
        propSet.add("currentplanamount");

        // 使Set不可变更
        PROP_TO_PROP_SET = Collections.unmodifiableSet(propSet);
    }

    @Override
    protected int getBatchImportSize(){
        // Each beforeSave call receives at most 100 rows.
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

        // A mutable copy is required, because NEED_SET_DEFAULT_FIELD_MAP rejects put.
        Map<String, Object> defaultFieldMap = new HashMap<>(NEED_SET_DEFAULT_FIELD_MAP);
        Date currentDate = DateUtils.getCurrentDate();
        defaultFieldMap.put("createdate", currentDate);
        defaultFieldMap.put("createtime", new Date());
        // expectdate is recomputed from this batch's day: a batch run on the 10th gets the 11th,
        // and currentplandate follows through its field-name entry.
        defaultFieldMap.put("expectdate", DateUtils.getNextDay(currentDate, 1));
        // Fills the rows of this batch in place from the refreshed copy.
        ImportSetDefaultHelper.setDefault(billDatas, defaultFieldMap, PROP_TO_PROP_SET);
    }

}
