/*
 * Operation plugin that pairs StartIntelligentGatherValidator with StartIntelligentGatherService.
 * The service is built with the scheme id that the caller passes in through the operation's
 * options.
 */
package kd.tmc.fpm.opplugin.basesetting;

import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.opservice.basesetting.StartIntelligentGatherService;
import kd.tmc.fpm.business.validate.basesetting.StartIntelligentGatherValidator;

/**
 * 
 * <h3>采集方案自定义启动智能采集单据</h3>
 * @see kd.tmc.fpm.business.opservice.basesetting.StartIntelligentGatherService
 * @see kd.tmc.fpm.business.validate.basesetting.StartIntelligentGatherValidator
 */
public class StartIntelligentGatherOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        // 数据采集方案的id
        String schemeId = this.getOption().getVariableValue("schemeId", null);
        // The id is read from the operation options under the key schemeId, with null as the
        // default argument. It is handed to the service constructor, so each call builds a service
        // bound to the scheme named in that call's options.
        return new StartIntelligentGatherService(schemeId);
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        // The validator is built without the scheme id. Any check it makes works only from the
        // entities it is given.
        return new StartIntelligentGatherValidator();
    }
}
