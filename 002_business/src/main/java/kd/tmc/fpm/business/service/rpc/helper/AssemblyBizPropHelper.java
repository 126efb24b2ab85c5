/*
 * Builds the ControlExcuteServiceLogParamDTO that describes one bill for a plan-control log. It
 * holds the bill's id, number and entity type, an optional entry id, and the business property
 * values named by a match rule. It also carries a fresh unique id and, when a release time
 * matches, the operation amount. createControlMatchParam is the public entry point and delegates
 * to createMatchInfo, which calls assemblyBizInfo for the main and assist property of every
 * mapping. Paths from the rule are stripped of the mapping entry's prefix before values are read
 * from the bill.
 */
package kd.tmc.fpm.business.service.rpc.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * <p>procject:tmc-fpm</p>
 * <p>class:kd.tmc.fpm.business.service.rpc.helper.AssemblyBizPropHelper.java</p>
 * <p>description: 业务属性组装api</p>
 */
public class AssemblyBizPropHelper {

    private static final Log logger = LogFactory.getLog(AssemblyBizPropHelper.class);


    public static ControlExcuteServiceLogParamDTO createControlMatchParam(DynamicObject bill, String billName, BillMatchRule matchRule, String opBizName, PlanExecuteOpType serviceType, List<ControlTime> controlTimes){
        ControlExcuteServiceLogParamDTO paramDTO = createMatchInfo(bill, billName, matchRule, opBizName, serviceType, controlTimes);
        return paramDTO;
    }


    /**
     * Returns a one-element list pairing the rule's business property with the bill's value for
     * billProp, or null when the bill or path is missing. Reference values are reduced to their
     * propType attribute, dates become "yyyy-MM-dd HH:mm:ss" text and locale values become
     * current-locale text; all other values pass through unchanged.
     */
    private static List<BizProps> assemblyBizInfo(DynamicObject sourceBill, String billProp, MatchPropType propType, BillMatchRule matchRule) {
        if (sourceBill == null || StringUtils.isEmpty(billProp)) {
            return null;
        }
        List<BizProps> bizPropsLst = new ArrayList<>(10);
        BizProps bizProps = new BizProps();

        // 获取配置的业务字段
        String tureProp = matchRule.getTureMatchProp(billProp);
        bizProps.setBizProp(tureProp);

        Object value = null;
        try {
            // 获取实体属性值
            value = sourceBill.get(billProp);

            // 匹配属性值
            if (value instanceof DynamicObject) {
                if (propType != null) {
                    value = ((DynamicObject) value).getString(propType.getProp());
                } else {
                    // This exception is caught by the handler below, which rethrows the generic
                    // field-not-found message in its place.
                    throw new KDBizException(ResManager.loadKDString(
                            "执行取数规则的 %s 字段，没有配置匹配属性。",
                            "AssemblyBizPropHelper_1", "tmc-fpm-business",
                            bizProps.getBizProp()));
                }
            } else if (value instanceof Date) {
                if (value != null) {
                    Date date = (Date) value;
                    value = DateUtils.formatString(date, "yyyy-MM-dd HH:mm:ss");
                }
            } else if (value instanceof OrmLocaleValue) {
                if (value != null) {
                    value = ((OrmLocaleValue) value).getLocaleValue();
                }
            }
        }
        catch (Exception e) {
            // Any failure while reading or converting the value, including an unknown property,
            // surfaces as this one message naming the path.
            throw new KDBizException(String.format("找不到属性标识为：%s 的字段，无法取值。", billProp));
        }

        bizProps.setValue(value);
        bizPropsLst.add(bizProps);

        return bizPropsLst;
    }


    private static ControlExcuteServiceLogParamDTO createMatchInfo(DynamicObject bill, String billName, BillMatchRule matchRule, String opBizName, PlanExecuteOpType serviceType, List<ControlTime> controlTimes){

        // 追溯规则
        ControlExcuteServiceLogParamDTO executeRecordBizAddParamDTO = new ControlExcuteServiceLogParamDTO();
        // 匹配规则
        executeRecordBizAddParamDTO.setMatchRule(matchRule);
        // 单据信息
        BillBizInfo billBizInfo = new BillBizInfo();
        billBizInfo.setBillId(bill.getLong("id"));
        billBizInfo.setBillNo(bill.getString("billno"));
        billBizInfo.setEntityType(billName);
        // When the bill's entity name differs from the mapping entry number, the rule targets an
        // entry, and its row id is read as "<entry>.id"; otherwise no entry id is set.
        if (!billName.equals(matchRule.getMappingEntryNumber())) {
            billBizInfo.setEntryId(bill.getLong(String.format("%s.id", matchRule.getMappingEntryNumber())));// 分录id
        }
        // 匹配属性
        List<MatchMapping> matchMappings = matchRule.getMappings();
        List<BizProps> bizPropsLst = new ArrayList<>(10);
        for (MatchMapping matchMapping : matchMappings) {
            MatchPropType propType = matchMapping.getMatchPropType();
            // 去除分录前缀
            String bizProp = matchMapping.getBizProp().replace(String.format("%s.", matchRule.getMappingEntryNumber()), "");
            // 组装主要匹配属性
            List<BizProps> bizProps = assemblyBizInfo(bill, bizProp, propType, matchRule);
            if (bizProps != null) {
                bizPropsLst.addAll(bizProps);
            }

            // 去除分录前缀
            String assistBizProp = matchMapping.getAssistBizProp().replace(String.format("%s.", matchRule.getMappingEntryNumber()), "");
            // 组装辅助匹配属性
            List<BizProps> assistBizProps = assemblyBizInfo(bill, assistBizProp, propType, matchRule);
            if (assistBizProps != null) {
                bizPropsLst.addAll(assistBizProps);
            }
        }
        // 设置业务属性
        billBizInfo.setBizProps(bizPropsLst.stream().filter(Objects::nonNull).collect(Collectors.toList()));
        executeRecordBizAddParamDTO.setBillBizInfo(billBizInfo);
        // 设置业务操作名称
        executeRecordBizAddParamDTO.setBizOpName(opBizName);
        // 添加当前流程操作
        executeRecordBizAddParamDTO.setServiceType(serviceType);
        // 设置当前操作唯一编码
        executeRecordBizAddParamDTO.setUniqueId(UUID.randomUUID().toString());

        // The operation amount is set only when the first ControlTime has exactly one
        // ControlActTime for this bill whose release act times contain the operation name. That
        // name is the part of opBizName before the first "-", so "save-x" matches release time
        // "save". Zero or several matches leave the amount unset.
        if (EmptyUtil.isNoEmpty(controlTimes)) {
            String opName = opBizName.split("-")[0];
            List<ControlActTime> controlActTimes = controlTimes.get(0).getControlActTimeList().stream()
                    .filter(Objects::nonNull).filter(o -> o.getBizBill().equals(billName)).filter(o -> {
                        List<String> releaseActTimes = o.getReleaseActTime();
                        if (EmptyUtil.isNoEmpty(releaseActTimes) && releaseActTimes.contains(opName)) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
            if (controlActTimes != null && controlActTimes.size() == 1) {
                ControlActTime controlActTime = controlActTimes.get(0);
                String factBackAmtField = controlActTime.getFactBackAmtField();
                if (StringUtils.isNotEmpty(factBackAmtField)) {
                    // 处理下金额字段
                    factBackAmtField = factBackAmtField.replace(String.format("%s.", matchRule.getMappingEntryNumber()), "");
                    try {
                        BigDecimal backAmt = bill.getBigDecimal(factBackAmtField);
                        executeRecordBizAddParamDTO.setOpAmount(backAmt);
                    } catch (Exception e) {
                        // An unreadable amount field stops the whole build instead of leaving the
                        // amount unset.
                        throw new KDBizException(String.format("找不到属性标识为：%s 的字段，无法取值。", factBackAmtField));
                    }
                }
            }
        }

        return executeRecordBizAddParamDTO;
    }

}
