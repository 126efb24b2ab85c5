/*
 * Builds operation business rule data objects from execution-time rules without saving them; the
 * caller saves the returned list. For each rule it derives a number and looks up an existing rule
 * with that number. It then either reloads that rule in full or creates a new object, and
 * overwrites the same fields either way.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;

/**
 * 执行时机规则转换器：把体系执行时机规则转换成操作业务规则（bos_opbizruleset）数据包。
 * 每条规则对应“业务单据 + 操作编码 + 执行操作类型”，编码由体系id和这三者拼成，
 * 同一编码的规则已存在时在原数据上更新，重复保存不会产生重复规则
 */
public class ControlExecTimeConverter {

    private static final String ENTITY_NAME = "bos_opbizruleset";

    /**
     * 规则编码前缀
     */
    private static final String NUMBER_PREFIX = "FPM";

    /**
     * 转换成操作业务规则数据包，顺序与入参一致
     */
    public static List<DynamicObject> converterToDO(List<ControlExecTimeRule> controlExecTimeRules) {
        List<DynamicObject> ruleList = new ArrayList<>(controlExecTimeRules.size());
        for (ControlExecTimeRule rule : controlExecTimeRules) {
            String number = getRuleNumber(rule);
            // This first lookup loads only the id, to test whether the rule exists. The full
            // reload below makes the returned object the stored record updated in place rather
            // than a new one with the same number. Each rule costs one or two queries.
            DynamicObject ruleDy = TmcDataServiceHelper.loadSingle(ENTITY_NAME, "id",
                    new QFilter[]{new QFilter("number", "=", number)});
            if (Objects.isNull(ruleDy)) {
                ruleDy = TmcDataServiceHelper.newDynamicObject(ENTITY_NAME);
            } else {
                ruleDy = TmcDataServiceHelper.loadSingle(ruleDy.getPkValue(), ENTITY_NAME);
            }
            ruleDy.set("number", number);
            ruleDy.set("name", number);
            ruleDy.set("entitynumber", rule.getBizBill());
            ruleDy.set("opkey", rule.getOpKey());
            ruleDy.set("bodysysid", rule.getSystemId());
            ruleDy.set("exectype", Objects.isNull(rule.getPlanExecuteOpType()) ? null : rule.getPlanExecuteOpType().getValue());
            ruleDy.set("enable", "1");
            ruleList.add(ruleDy);
        }
        return ruleList;
    }

    /**
     * 例如体系 100、单据 cas_paybill、操作 submit、执行类型 A 得到 "FPM_100_cas_paybill_submit_A"
     */
    private static String getRuleNumber(ControlExecTimeRule rule) {
        // With no execution operation type the last part is empty. System 100, bill cas_paybill
        // and operation submit then give FPM_100_cas_paybill_submit_, with a trailing underscore.
        return String.join("_", NUMBER_PREFIX, String.valueOf(rule.getSystemId()), rule.getBizBill(), rule.getOpKey(),
                Objects.isNull(rule.getPlanExecuteOpType()) ? "" : rule.getPlanExecuteOpType().getValue());
    }
}
