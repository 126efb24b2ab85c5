/*
 * Turns a batch of business bills being written into control-execution log DTOs. The enabled match
 * rules for the bills' entity are loaded first, along with the control times of each rule's
 * system. Each rule then flattens the bills, or their rows in the rule's mapping entry, into plain
 * objects that carry only the fields the rule needs. Each flattened row is checked against the
 * rule's exception condition formula. A row that fails the condition, or any row of a rule with no
 * condition, is handed to AssemblyBizPropHelper.createControlMatchParam. PrepareParam carries the
 * flattened rows, the condition properties and the rule from the preparation loop to the matching
 * loop.
 */
package kd.tmc.fpm.business.service.rpc.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * <p>预算控制执行日志参数生成帮助类</p>
 */
public class GenerateControlExecLogParamHelper {

    /**
     * 日志信息
     */
    private static final Log logger = LogFactory.getLog(GenerateControlExecLogParamHelper.class);

    /**
     * 生成预算控制写单据信息-用于输出控制执行日志
     *
     * @param selectBills       所选业务单据
     * @param opBizName         操作业务名称（操作按钮名称）
     * @param controlRepository 预算控制数据仓储类
     * @param serviceType       服务类型
     */
    public static List<ControlExcuteServiceLogParamDTO> generatePlanExecuteRecordParamsOfWrite(DynamicObject[] selectBills, String opBizName, IControlRepository controlRepository, PlanExecuteOpType serviceType) {
        // An empty array returns null, not an empty list. Otherwise the first bill's entity name
        // is used as the sign for the whole array, so every bill is treated as that entity.
        if (selectBills.length == 0) {
            return null;
        }
        // 获取单据标识
        String billSign = selectBills[0].getDataEntityType().getName();
        // 获取【该单据标识】下启用的 预算控制匹配规则配置
        List<BillMatchRule> billMatchRules = getMatchRule(billSign, controlRepository);
        // Null comes back only if the repository returned null. An empty rule list passes through
        // and produces an empty result list.
        if (billMatchRules == null) {
            return null;
        }
        // Null bills are skipped and the order of the array is kept. Each primary key is parsed
        // from its string form, so a non-numeric key throws NumberFormatException.
        List<Long> ids = getIdsFromDyBills(selectBills);
        logger.info(String.format("sourceBills-ids:%s", JSON.toJSONString(ids)));
        // 获取【该单据标识】关联的所有启用系统id
        Set<Long> systemIdS = billMatchRules.stream().map(BillMatchRule::getSystemId).collect(Collectors.toSet());
        IControlRepository controlTimeRepo = new ControlRepository();
        // 1.加载各系统的控制时机
        List<ControlTime> controlTimes = controlTimeRepo.loadControlTimes(systemIdS, true);
        // A system with no control times gets no key here, so later lookups for it return null.
        // getNeedQueryProp guards against that null; createControlMatchParam receives it as is.
        Map<Long/*systemId*/, List<ControlTime>> cotrolTimeMap = controlTimes.stream().collect(Collectors.groupingBy(ControlTime::getSystemId));
        // Results are keyed by rule id in a HashMap. Rules that share an id overwrite each other,
        // and the output follows hash order rather than the order of the rule list.
        Map<Long/*ruleId*/, PrepareParam> prepareParamMap = new HashMap<>(16);
        // The database-origin check and reload run inside the loop, once per rule. Reloading by
        // ids with the full entity type makes rule fields that were not preloaded readable.
        for (BillMatchRule billMatchRule : billMatchRules) {
            // 如果是从数据库获取的单据，则应该重新加载一次 业务数据，防止该字段没有预加载
            if (selectBills[0].getDataEntityState().getFromDatabase()) {
                // 需要选择单据
                selectBills = BusinessDataServiceHelper.load(ids.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType(billSign));
            }

            // 预处理数据,将实体单据存储为普通DyObj
            PrepareParam prepareParam = toPlainDynamicObjectCollection(billMatchRule, opBizName, billSign, cotrolTimeMap, selectBills);
            // toPlainDynamicObjectCollection reassigns only its own parameter, so selectBills here
            // still holds the bill objects for the next rule.
            prepareParamMap.put(billMatchRule.getId(), prepareParam);
        }
        List<ControlExcuteServiceLogParamDTO> controlMatchParamLst = new ArrayList<>(10);
        // 如果存在例外条件，则判断是否满足例外条件
        for (Map.Entry<Long/*ruleId*/, PrepareParam> paramEntry : prepareParamMap.entrySet()) {
            PrepareParam param = paramEntry.getValue();
            BillMatchRule matchRule = param.getMatchRule();
            // This can be null when the rule's system has no control times, as noted above.
            List<ControlTime> currControlTimes = cotrolTimeMap.get(matchRule.getSystemId());
            String extraCondition = matchRule.getExtraCondition();
            // These are flattened rows, not bills. A head-level rule gives one row per bill; an
            // entry-level rule gives one row per entry row. A bill with three entry rows can
            // therefore yield three DTOs.
            for (DynamicObject sourceBill : param.getSelectBills()) {
                // 如果存在例外条件，则判断当前业务日志是否满足例外条件
                if (StringUtils.isNotEmpty(extraCondition)) {
                    // 进行相关判断
                    Object ckeckResult = getResultOfExecExpression(extraCondition, sourceBill, param.getFilterProperties(), billSign);
                    // Any result other than a Boolean aborts the whole batch with KDBizException.
                    // Two such results come from getResultOfExecExpression: the raw condition text
                    // when it is not JSON, and an empty string when the built formula is empty.
                    if (!(ckeckResult instanceof Boolean)) {
                        CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(extraCondition, CRCondition.class);
                        String errMsg = ResManager.loadKDString("匹配例外条件失败，执行结果值：【%s】\n\t例外条件：【%s】", "FpmControlRpcService_1", "tmc-fpm-business", ckeckResult, condition.getExpression());
                        logger.error(errMsg);
                        throw new KDBizException(errMsg);
                    }
                    // The condition works as an exception filter. Rows that satisfy it are
                    // skipped, and only rows that fail it get a DTO.
                    if (!(boolean) ckeckResult) {
                        logger.info(String.format("存在例外条件配置，且不满足例外条件，进行数据封装：condition = %s, billSign = %s, billId = %s", extraCondition, billSign, sourceBill.getPkValue()));

                        ControlExcuteServiceLogParamDTO controlMatchParam = AssemblyBizPropHelper.createControlMatchParam(sourceBill, billSign, matchRule, opBizName, serviceType, currControlTimes);
                        // createControlMatchParam may return null, and those results are dropped
                        // rather than added to the list.
                        if (controlMatchParam != null) {
                            controlMatchParamLst.add(controlMatchParam);
                        }
                    } else {
                        logger.info("满足例外条件配置，不进行数据封装。");
                    }
                } else {
                    // With no exception condition, every flattened row is offered to
                    // createControlMatchParam.
                    logger.info("没有配置例外条件，直接进行封装。");
                    ControlExcuteServiceLogParamDTO controlMatchParam = AssemblyBizPropHelper.createControlMatchParam(sourceBill, billSign, matchRule, opBizName, serviceType, currControlTimes);
                    if (controlMatchParam != null) {
                        controlMatchParamLst.add(controlMatchParam);
                    }
                }
            }
        }
        // The list may be empty, for example when every row met the exception condition.
        return controlMatchParamLst;
    }

    /**
     * 收集例外条件中涉及到的字段，并将其填充到needLoadFields中，防止单据业务数据为空
     *
     * @Param billMatchRule
     * @Param needLoadFields
     * @Param billSign
     */
    private static Set<String> collectExtraConditionFields(BillMatchRule billMatchRule, Set<String> needLoadFields, String billSign) {
        // 收集例外条件中的字段
        Set<String> extraCondiFields = new HashSet<>(10);
        // 从元数据中加载分录字段映射关系
        Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(billSign).getAllEntities();
        // 1.封装当前单据下所有字段到分录的映射键值
        // Tips:如果该映射不存在,则表示当前字段来自主表
        Map<String, String> propEntryRelationMap = new HashMap<>(16);
        // Maps each field name to the key of the entry that declares it. Link entries are skipped.
        // When two entries declare the same field name, the one iterated later wins.
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entityType = entry.getValue();
            if (entityType instanceof LinkEntryType) {
                continue;
            }
            String prefix = "";
            if (!billSign.equals(entry.getKey())) {
                prefix = entry.getKey();
            }
            Map<String, IDataEntityProperty> fields = entityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> fieldEntry : fields.entrySet()) {
                String field = fieldEntry.getKey();
                // The bill head's own entity has an empty prefix, so head fields never enter the
                // map. Their absence is what marks them as head fields.
                if (EmptyUtil.isNoEmpty(prefix)) {
                    propEntryRelationMap.put(field, prefix);
                }
            }
        }
        // An empty condition returns an empty set and leaves needLoadFields unchanged.
        String extraCondition = billMatchRule.getExtraCondition();
        if (EmptyUtil.isNoEmpty(extraCondition)) {
            CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(extraCondition, CRCondition.class);
            List<SimpleFilterRow> filterFiledRows = condition.getFilterCondition().getFilterRow();
            for (SimpleFilterRow filterFiledRow : filterFiledRows) {
                String fieldName = filterFiledRow.getFieldName();
                // 被封装的字段需要核对是否为分录下的字段,如果是则需要添加分录前缀
                String[] splitStrArr = fieldName.split("\\.");
                // split returns an empty array only for names made solely of dots, such as ".".
                // Such names are skipped.
                if (splitStrArr.length == 0) {
                    continue;
                }
                // The returned set keeps the name exactly as written in the condition, while
                // needLoadFields gets the entry-qualified name. For example, i_qty declared in
                // entry E yields i_qty here and E.i_qty there, and i_qty.name yields E.i_qty.name.
                extraCondiFields.add(fieldName);
                // 如果是分录下的字段,需要添加分录前缀
                String trueField = fieldName;
                if (propEntryRelationMap.containsKey(splitStrArr[0])) {
                    String prefix = propEntryRelationMap.get(splitStrArr[0]);
                    trueField = String.format("%s.%s", prefix, fieldName);
                }
                // This mutates the caller's set, which is the field set from getNeedQueryProp. The
                // added fields are then registered on the plain row type.
                needLoadFields.add(trueField);
            }
        }
        return extraCondiFields;
    }

    /**
     * 执行条件表达式
     *
     * @Param datafilter
     * @Param sourceBill
     * @Param fldProperties
     * @Param billSign
     */
    private static Object getResultOfExecExpression(String datafilter, DynamicObject sourceBill, Map<String, DynamicProperty> fldProperties, String billSign) {
        Object value = null;
        // Only text that fastjson parses as JSON is treated as a condition. Anything else is
        // returned unchanged, and the caller rejects it as a non-Boolean.
        if (StringUtils.isNotEmpty(datafilter) && isJson(datafilter)) {
            CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(datafilter, CRCondition.class);
            // 为了便于识别出该字段是否为分录下的字段,需要检索元数据下分录实体的标识,并且进行替换
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billSign);
            // The formula text is built against the bill's main entity type. The field names it
            // contains are then adjusted below.
            String filterStr = condition.buildFullFormula(mainEntityType);
            logger.info(String.format("例外条件条件字符:%s", filterStr));
            logger.info(String.format("例外条件单据数据:%s", LoggerPrintHelper.printDyObjLogger(new DynamicObject[]{sourceBill})));

            Set<Map.Entry<String, DynamicProperty>> entries = fldProperties.entrySet();
            Set<String> entryProps = new HashSet<>(10);
            // entryProps ends up holding the keys of every entity except link entries and the bill
            // head itself.
            Map<String, EntityType> allEntities = EntityMetadataCache.getDataEntityType(billSign).getAllEntities();
            for (Map.Entry<String, EntityType> metaEntry : allEntities.entrySet()) {
                EntityType entityType = metaEntry.getValue();
                if (entityType instanceof LinkEntryType) {
                    // 关联实体不算
                    continue;
                }
                if (billSign.equals(metaEntry.getKey())) {
                    // 单据主体不算
                    continue;
                }
                entryProps.add(metaEntry.getKey());
            }
            // Each key of fldProperties is a condition field name as collected in
            // collectExtraConditionFields.
            for (Map.Entry<String, DynamicProperty> entry : entries) {
                String fillProp = entry.getKey();
                if (EmptyUtil.isEmpty(fillProp)) {
                    continue;
                }
                String[] split = fillProp.split("\\.");
                DynamicProperty property = entry.getValue();
                // Tips:如果被填充的字段不为空并且不在单据主体中,则只替换字段名称,例如:i_qty -> entryentity.i_qty
                boolean isEntryProp = entryProps.contains(split[0]);
                // Only two-segment keys whose first segment is an entry of the bill are rewritten.
                // For example, i_qty in the formula becomes entryentity.i_qty. Only standalone,
                // unprefixed occurrences of the short name in the formula are rewritten.
                if (split.length == 2 && filterStr.contains(split[1]) && isEntryProp) {
                    // The lookarounds stop matches inside longer names: with key E.i_qty, the text
                    // i_qty2 and x.i_qty are left alone. Keys with one segment or with three or
                    // more segments are never rewritten. Pattern.quote and quoteReplacement keep
                    // special characters literal.
                    filterStr = filterStr.replaceAll("(?<![\\w.])" + Pattern.quote(split[1]) + "(?!\\w)", Matcher.quoteReplacement(fillProp));
                }
            }
            logger.info(String.format("例外条件条件字符:%s", filterStr));

            // The context carries only the source entity type, which the formula handle uses to
            // resolve fields.
            ISingleTaskContext taskContext = new SingleTaskContext();
            // 填充相应的对象类型
            taskContext.setSrcEntityType(mainEntityType);
            // 1.表达式表值
            if (!StringUtils.isEmpty(filterStr)) {
                try {
                    // The formula is evaluated against one flattened row, with fldProperties
                    // supplying the properties of the condition fields.
                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, filterStr, Boolean.FALSE);
                    value = basebillFilterHandle.GetVchFldValue(fldProperties, sourceBill, null);
                } catch (Exception e) {
                    // Any evaluation failure becomes a KDBizException whose message holds the
                    // expression and the full stack trace. No value is returned in that case.
                    value = String.format("%s%s => %s", ResManager.loadKDString("请检查表达式是否错误：", "FpmControlRpcService_0", "tmc-fpm-business"), condition.getExpression(), ExceptionUtils.getStackTrace(e));
                    throw new KDBizException(value.toString());
                }
            } else {
                // An empty built formula yields an empty string, which the caller treats as a
                // failure.
                value = "";
            }
        } else {
            value = datafilter;
        }
        return value;
    }

    /**
     * 判断该字符串是否为JSON
     *
     * @Param content
     */
    private static boolean isJson(String content) {
        // Empty text is never JSON. Otherwise both parses are attempted, and success as either a
        // JSON object or a JSON array counts.
        if (StringUtils.isEmpty(content)) {
            return false;
        } else {
            boolean isJsonObject = true;
            boolean isJsonArray = true;
            try {
                JSONObject.parseObject(content);
            } catch (Exception e) {
                isJsonObject = false;
            }
            try {
                JSONObject.parseArray(content);
            } catch (Exception e) {
                isJsonArray = false;
            }

            return isJsonObject || isJsonArray;
        }
    }

    public static List<Long> getIdsFromDyBills(DynamicObject[] bills) {
        return Arrays.stream(bills).filter(Objects::nonNull).map(o -> Long.valueOf(o.getPkValue().toString())).collect(Collectors.toList());
    }

    /**
     * 获取需要的字段
     *
     * @param billMatchRule
     * @param opBizName
     * @param billSign
     * @param cotrolTimeMap 系统id与控制时机的映射
     */
    private static Set<String> getNeedQueryProp(BillMatchRule billMatchRule, String opBizName, String billSign, Map<Long, List<ControlTime>> cotrolTimeMap) {
        // The bill-number field and id are always included. The cast requires billSign to name a
        // bill entity; any other type fails with ClassCastException.
        Set<String> props = new HashSet<>(10);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billSign);
        props.add(((BillEntityType) mainEntityType).getBillNo());
        props.add("id");
        // 匹配映射的业务字段
        List<MatchMapping> mappings = billMatchRule.getMappings();
        // Null mappings and blank business or assist properties are skipped. Duplicate names
        // collapse because props is a set.
        for (MatchMapping mapping : mappings) {
            if (EmptyUtil.isEmpty(mapping)) {
                continue;
            }
            if (EmptyUtil.isNoEmpty(mapping.getBizProp())) {
                props.add(mapping.getBizProp());
            }
            if (EmptyUtil.isNoEmpty(mapping.getAssistBizProp())) {
                props.add(mapping.getAssistBizProp());
            }
        }
        // 3.添加匹配分录的id字段
        if (!billMatchRule.getMappingEntryNumber().equals(billSign)) {
            props.add(String.format("%s.id", billMatchRule.getMappingEntryNumber()));
        }

        // 附加当前操作释放时机的金额字段
        Long systemId = billMatchRule.getSystemId();
        List<ControlTime> controlTimes = cotrolTimeMap.get(systemId);
        if (EmptyUtil.isNoEmpty(controlTimes)) {
            // Only the text before the first dash is compared with release times, so an operation
            // name A-B matches a release time of A.
            String opName = opBizName.split("-")[0];
            // Only the first control time of the system is consulted. Its action times must belong
            // to this bill and list the operation among their release times.
            List<ControlActTime> controlActTimes = controlTimes.get(0).getControlActTimeList().stream().filter(Objects::nonNull)
                    .filter(o -> o.getBizBill().equals(billSign))
                    .filter(o -> {
                        List<String> releaseActTimes = o.getReleaseActTime();
                        if (EmptyUtil.isNoEmpty(releaseActTimes) && releaseActTimes.contains(opName)) {
                            return true;
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
            // The release amount field is added only when exactly one action time matches. Zero
            // matches, or several, add nothing.
            if (controlActTimes != null && controlActTimes.size() == 1) {
                ControlActTime controlActTime = controlActTimes.get(0);
                // 释放金额字段
                String factBackAmtField = controlActTime.getFactBackAmtField();
                if (StringUtils.isNotEmpty(factBackAmtField)) {
                    props.add(factBackAmtField);
                }
            }
        }
        return props;
    }

    /**
     * 获取【指定业务模型】关联的启用匹配规则
     *
     * @param billSign
     * @param controlRepository 预算控制数据仓储类
     */
    private static List<BillMatchRule> getMatchRule(String billSign, IControlRepository controlRepository) {
        List<BillMatchRule> billMatchRules = controlRepository.loadControlMatchRule(billSign);
        // 只保留启用系统的匹配规则
        if (CollectionUtils.isNotEmpty(billMatchRules)) {
            List<Long> sysIdS = billMatchRules.stream().map(BillMatchRule::getSystemId).collect(Collectors.toList());
            // This queries the system records and keeps only those with enable equal to 1. Rules
            // whose system is disabled or missing are dropped.
            DynamicObjectCollection dbColl = QueryServiceHelper.query("fpm_bodysysmanage", "id", new QFilter[]{new QFilter("id", "in", sysIdS), new QFilter("enable", "=", "1")});
            List<Long> enableIdList = dbColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            billMatchRules = billMatchRules.stream().filter(item -> enableIdList.contains(item.getSystemId())).collect(Collectors.toList());
        }
        return billMatchRules;
    }

    /**
     * 单据转普通已填充条件DynamicObject
     *
     * @Param billMatchRule
     * @Param opBizName
     * @Param billSign
     * @Param cotrolTimeMap
     * @Param selectBills
     */
    private static PrepareParam toPlainDynamicObjectCollection(BillMatchRule billMatchRule, String opBizName, String billSign, Map<Long, List<ControlTime>> cotrolTimeMap, DynamicObject[] selectBills) {

        // 查询必要的业务字段
        Set<String> needProps = getNeedQueryProp(billMatchRule, opBizName, billSign, cotrolTimeMap);
        // 补充例外条件的业务字段
        Set<String> extraConditionFields = collectExtraConditionFields(billMatchRule, needProps, billSign);
        // The map stays empty unless at least one flattened row is produced.
        Map<String, DynamicProperty> filterProperties = new HashMap<>();
        // 将BODY实体转换成为普通DyObj
        String mappingEntryNumber = billMatchRule.getMappingEntryNumber();
        // A rule maps to the head when its mapping entry key equals the bill's own entity name.
        boolean isBillHead = billSign.equals(mappingEntryNumber);
        DynamicObjectType dt = new DynamicObjectType("PlainObject");
        Map<String, Boolean> relations = new HashMap<>(16);
        // Each needed field becomes a nullable Object-typed property. For an entry-level rule with
        // entry E, E.qty is registered as qty, while E.id keeps its full name; head fields keep
        // their own names.
        for (String fieldName : needProps) {
            Class<?> propertyType = Object.class;
            String tureProp = fieldName;
            String entrySign = String.format("%s.", mappingEntryNumber);
            if (!isBillHead) {
                if (fieldName.equals(String.format("%s.id", mappingEntryNumber))) {
                    tureProp = fieldName;
                } else {
                    tureProp = fieldName.replace(entrySign, "");
                }
            }
            // The key is the registered name, and the value is true when the field is read from
            // the bill rather than from the entry row. For example, qty maps to false and billno
            // maps to true.
            relations.put(tureProp, !fieldName.contains(entrySign));
            DynamicSimpleProperty property = new DynamicSimpleProperty(tureProp, propertyType, null);
            property.setEnableNull(true);
            dt.registerSimpleProperty(property);
        }

        // This fixes the property order that both filling loops below use.
        DynamicSimpleProperty[] properties = dt.getProperties().toArray(new DynamicSimpleProperty[0]);

        DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);

        for (DynamicObject selectBill : selectBills) {
            // 如果匹配到单据级别,则直接填充数据
            if (isBillHead) {
                DynamicObject obj = new DynamicObject(dt, true);
                obj.beginInit();
                for (int i = 0; i < properties.length; i++) {
                    DynamicSimpleProperty simplePropertie = properties[i];
                    String name = simplePropertie.getName();
                    Object value = selectBill.get(name);
                    // 需要去除多语属性的问题
                    if (value instanceof OrmLocaleValue) {
                        value = ((OrmLocaleValue) value).getLocaleValue();
                    }
                    properties[i].setValueFast(obj, value);
                }
                obj.endInit();
                ret.add(obj);
            } else {
                // Each entry row becomes its own flattened row that also carries head fields. A
                // bill with no rows in this entry contributes nothing.
                DynamicObjectCollection entrys = selectBill.getDynamicObjectCollection(mappingEntryNumber);
                for (DynamicObject entry : entrys) {
                    DynamicObject obj = new DynamicObject(dt, true);
                    obj.beginInit();
                    for (int i = 0; i < properties.length; i++) {
                        DynamicSimpleProperty simplePropertie = properties[i];
                        String name = simplePropertie.getName();
                        Boolean isHeadProp = relations.get(name);
                        Object value = null;
                        // The unboxing is safe because every registered property name was put into
                        // relations above.
                        if (isHeadProp) {
                            value = selectBill.get(name);
                        } else {
                            // 如果是分录id,需要去除分录编码
                            if (name.equals(String.format("%s.id", mappingEntryNumber))) {
                                name = "id";
                            }
                            value = entry.get(name);
                        }
                        // 需要去除多语属性的问题
                        if (value instanceof OrmLocaleValue) {
                            value = ((OrmLocaleValue) value).getLocaleValue();
                        }
                        simplePropertie.setValueFast(obj, value);
                    }
                    obj.endInit();
                    ret.add(obj);
                }
            }
        }

        // filterProperties is filled only when rows exist. Each condition field is looked up on
        // the shared plain type under its condition name.
        Optional.ofNullable(ret).filter(o -> !o.isEmpty()).ifPresent(doc -> {
            DynamicObjectType dType = doc.getDynamicObjectType();
            extraConditionFields.forEach(elem -> {
                DynamicProperty property = filterProperties.put(elem, dType.getProperty(elem));
            });
            // All rows share one type, so the type's name is set to the bill's entity name. Code
            // that reads the row's type name then sees the bill sign instead of PlainObject.
            doc.forEach(o -> o.getDynamicObjectType().setName(billSign));
        });

        // Reassigning the parameter only builds the return value; the caller's array is untouched.
        selectBills = ret.toArray(new DynamicObject[0]);
        PrepareParam prepareParam = new PrepareParam(selectBills, filterProperties, billMatchRule);
        return prepareParam;
    }


    /**
     * 准备参数值，防止重复加载
     */
    private static final class PrepareParam {

        /**
         * These are the flattened rows, one per bill or one per entry row, depending on the rule.
         */
        private DynamicObject[] selectBills;

        /**
         * Maps each exception-condition field name to its property on the plain row type, for
         * formula evaluation.
         */
        private Map<String, DynamicProperty> filterProperties;

        /**
         * The rule whose mappings and condition shaped these rows.
         */
        private BillMatchRule matchRule;

        public PrepareParam(DynamicObject[] selectBills, Map<String, DynamicProperty> filterProperties, BillMatchRule matchRule) {
            this.selectBills = selectBills;
            this.filterProperties = filterProperties;
            this.matchRule = matchRule;
        }

        public DynamicObject[] getSelectBills() {
            return selectBills;
        }

        public void setSelectBills(DynamicObject[] selectBills) {
            this.selectBills = selectBills;
        }

        public Map<String, DynamicProperty> getFilterProperties() {
            return filterProperties;
        }

        public void setFilterProperties(Map<String, DynamicProperty> filterProperties) {
            this.filterProperties = filterProperties;
        }

        public BillMatchRule getMatchRule() {
            return matchRule;
        }

        public void setMatchRule(BillMatchRule matchRule) {
            this.matchRule = matchRule;
        }
    }

}
