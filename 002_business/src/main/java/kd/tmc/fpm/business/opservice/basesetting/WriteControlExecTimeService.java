/*
 * Save-operation service that reads the execution-time settings of each saved record and turns
 * every configured operation code into one execution-time rule. Each record is converted to a
 * ControlTime. For every actual and pre-occupation row, three code lists each map to a fixed
 * PlanExecuteOpType, and each non-blank code becomes a rule carrying the system id and bill. All
 * rules from the whole batch are collected first and then written in one repository call.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;

/**
 * 执行时间保存服务：把体系执行时机中每个业务单据配置的操作写成执行时机规则（操作业务规则）
 * <p>实占分录：实占时机为写入、实占撤销为删除、实占释放为释放；
 * 预占分录：预占时机为预占写入、预占删除为预占删除、预占释放为预占释放。</p>
 */
public class WriteControlExecTimeService extends AbstractTmcBizOppService {

    /**
     * One repository instance exists per service object; it is created at construction and used
     * only for the final write.
     */
    private IControlRepository controlRepository = new ControlRepository();

    @Override
    public List<String> getSelector() {
        // The extra fields must be in the selector so that the loaded records carry both entry
        // lists and the header fields the converter reads.
        List<String> selector = super.getSelector();
        selector.add("enable");
        selector.add("bodysys");
        selector.add("entryentity");
        selector.add("entryentity_actual");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<ControlExecTimeRule> rules = new ArrayList<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            // For example, one actual row whose act-time codes are [submit, audit] yields two
            // WRITE rules for that bill and system.
            ControlTime controlTime = ConverterUtils.convert(ControlTime.class, dataEntity);
            Long systemId = controlTime.getSystemId();
            for (ControlActTime actTime : controlTime.getControlActTimeList()) {
                addRules(rules, systemId, actTime.getBizBill(), actTime.getActTime(), PlanExecuteOpType.WRITE);
                addRules(rules, systemId, actTime.getBizBill(), actTime.getCancelActTime(), PlanExecuteOpType.CANCEL);
                addRules(rules, systemId, actTime.getBizBill(), actTime.getReleaseActTime(), PlanExecuteOpType.RELEASE);
            }
            for (ControlPreTime preTime : controlTime.getControlPreTimeList()) {
                addRules(rules, systemId, preTime.getBizBill(), preTime.getPreTime(), PlanExecuteOpType.PRE_OCCUPY_WRITE);
                addRules(rules, systemId, preTime.getBizBill(), preTime.getCancelPreTime(), PlanExecuteOpType.PRE_OCCUPY_DELETE);
                addRules(rules, systemId, preTime.getBizBill(), preTime.getReleasePreTime(), PlanExecuteOpType.PRE_OCCUPY_RELEASE);
            }
        }
        // An empty batch skips the repository call entirely.
        if (!rules.isEmpty()) {
            controlRepository.writeControlExecTimeService(rules);
        }
    }

    /**
     * 一个业务单据的一组操作编码，每个编码一条规则
     */
    private static void addRules(List<ControlExecTimeRule> rules, Long systemId, String bizBill, List<String> opKeys, PlanExecuteOpType opType) {
        // A null list adds no rules instead of failing the loop.
        if (opKeys == null) {
            return;
        }
        for (String opKey : opKeys) {
            // Blank or null codes are skipped, so a stray entry never produces a rule with an
            // empty operation key.
            if (opKey == null || opKey.trim().isEmpty()) {
                continue;
            }
            ControlExecTimeRule rule = new ControlExecTimeRule();
            rule.setSystemId(systemId);
            rule.setBizBill(bizBill);
            // The key is stored trimmed, so " audit " and "audit" give the same rule key.
            rule.setOpKey(opKey.trim());
            rule.setPlanExecuteOpType(opType);
            rules.add(rule);
        }
    }
}
