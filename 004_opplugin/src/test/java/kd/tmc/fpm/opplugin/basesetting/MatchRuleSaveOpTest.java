/*
 * Saves match rules for the pay bill through the operation pipeline, then enables them and queries
 * pay bills by a rule's fields. A second test checks two refusals. Saving fails when a bill
 * field's data type differs from its dimension or plan field. Enabling fails when another usable
 * rule already exists for the same system and bill. Each test builds its own body system, and
 * rule() reads dimension ids from it.
 */
package kd.tmc.fpm.opplugin.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQParam;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQueryService;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;

/**
 * 匹配规则：经操作管道保存、启用付款处理的取数规则，再按规则的字段查询付款单；
 * 业务单据字段与维度数据类型不符时保存被拒，同体系同单据已有可用规则时启用被拒。
 */
public class MatchRuleSaveOpTest {

    /**
     * Body system created in setUp; rule() looks up the Org dimension and the plan-amount field
     * under this id.
     */
    private long systemId;

    @BeforeEach
    public void setUp() {
        systemId = BaseSettingFixture.newSystem();
        BaseSettingFixture.put("bos_entityobject", "{id:'cas_paybill',number:'cas_paybill',name:'付款处理'}");
        // 701 has org 100001 and 702 has no org, so a query that filters on org should return 701
        // alone.
        BaseSettingFixture.put("cas_paybill", "{id:701,billno:'FK-001',org:100001,actpayamt:1200}");
        BaseSettingFixture.put("cas_paybill", "{id:702,billno:'FK-002',actpayamt:800}");
    }

    @Test
    public void savedRuleIsEnabledAndItsFieldsQueryThePayBills() {
        OperationResult saved = BaseSettingFixture.save("fpm_matchrule", rule("MR-001", "actpayamt"));
        assertTrue(saved.isSuccess(), saved.getMessage());
        Object ruleId = saved.getSuccessPkIds().get(0);
        // Disabling before enabling puts the rule in a known disabled state, whatever status the
        // save gave it.
        BaseSettingFixture.operate("disable", "fpm_matchrule", ruleId);
        OperationResult enabled = BaseSettingFixture.operate("enable", "fpm_matchrule", ruleId);
        assertTrue(enabled.isSuccess(), enabled.getMessage());

        MatchRuleBizBillQParam param = new MatchRuleBizBillQParam();
        param.setEntityType("cas_paybill");
        // The org is matched by number, as the NUMBER prop type says, with org1 as the value to
        // look for.
        param.setBizPropNameAndVal(Map.of("org", List.of("org1")));
        param.setBizPropAndPropType(Map.of("org", MatchPropType.NUMBER));
        // Wrapped in an ArrayList, so the param holds a mutable list rather than the immutable one
        // List.of returns.
        param.setOtherQueryPropS(new ArrayList<>(List.of("actpayamt")));
        List<BillBizInfo> bills = new MatchRuleBizBillQueryService().queryBillBizInfoS(param);
        // Only 701 carries an org, so exactly one bill comes back.
        assertEquals(1, bills.size());
        assertEquals(701L, bills.get(0).getBillId());
    }

    @Test
    public void mismatchedFieldAndSecondEnabledRuleAreRefused() {
        // billno's data type differs from the plan amount's while actpayamt matches, so only this
        // save is refused, with the plan-amount message.
        OperationResult mismatched = BaseSettingFixture.save("fpm_matchrule", rule("MR-ERR", "billno"));
        assertFalse(mismatched.isSuccess());
        assertEquals("MR-ERR:保存失败，维度及明细计划字段对应的业务单据字段的数据类型需要保持一致，请检查【计划金额】对应的业务单据字段配置。",
                BaseSettingFixture.firstError(mismatched));

        Object first = BaseSettingFixture.save("fpm_matchrule", rule("MR-001", "actpayamt")).getSuccessPkIds().get(0);
        Object second = BaseSettingFixture.save("fpm_matchrule", rule("MR-002", "actpayamt")).getSuccessPkIds().get(0);
        // Both rules are disabled and then enabled in one call; each must have saved for get(0) to
        // return an id.
        BaseSettingFixture.operate("disable", "fpm_matchrule", first, second);
        OperationResult enabled = BaseSettingFixture.operate("enable", "fpm_matchrule", first, second);
        // MR-001 is enabled first, which makes it usable, so MR-002 in the same batch is refused
        // and the success list holds only first.
        assertEquals(List.of(first), enabled.getSuccessPkIds());
        assertEquals("MR-002:启用失败，系统已存在“可用”状态下的 付款处理 资金计划执行取数规则【MR-001 付款单执行取数】；请确认后再操作",
                BaseSettingFixture.firstError(enabled));
    }

    /**
     * 付款处理的执行取数规则：编报主体取付款人，计划金额取 amountField。
     */
    private String rule(String number, String amountField) {
        // Row one maps the Org dimension to the bill's org field, and row two maps the PLAN_AMOUNT
        // detail field to amountField.
        long org = BaseSettingFixture.idOf("fpm_dimension", "bodysystem", systemId, "number", "Org");
        long amount = BaseSettingFixture.idOf("fpm_detailplanfields", "bodysys", systemId, "detaildimtype", "PLAN_AMOUNT");
        // fetchpurpose ExecuteControl and businessbill cas_paybill are the same for every rule, so
        // any two rules from here compete for the same system and bill.
        return String.format("{number:'%s',name:'付款单执行取数',bodysys:%d,businessbill:'cas_paybill',fetchpurpose:'ExecuteControl',"
                + "entryentity:[{entry_dimensiontype:'fpm_dimension',entry_dimensiondetail:%d,entry_businessbillfield:'org'},"
                + "{entry_dimensiontype:'fpm_detailplanfields',entry_dimensiondetail:%d,entry_businessbillfield:'%s'}]}",
                number, systemId, org, amount, amountField);
    }
}
