/*
 * Save operation for match rules. It overrides only getBizOppValidator, supplying
 * MatchRuleSaveValidator, and leaves the business service as the base class provides it.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.basesetting.MatchRuleSaveValidator;

/**
 * @Description 匹配规则保存
 */
public class MatchRuleSaveOp extends TmcOperationServicePlugIn {


    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new MatchRuleSaveValidator();
    }

}
