/*
 * 财资公共库操作插件基类 TmcOperationServicePlugIn 的替身：把子类给的校验器加进操作、
 * 把校验器和服务要读的字段加进操作，并在事务开始时运行子类给的服务（提交前再调它的 beforeCommit）。
 * Stand-in for the treasury library's operation plug-in base: adds the subclass's validator and
 * the fields it and the service read, runs the subclass's service when the transaction begins and
 * calls its beforeCommit before the commit.
 */
package kd.tmc.fbp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 财资操作插件基类。
 */
public class TmcOperationServicePlugIn extends AbstractOperationServicePlugIn {

    private ITmcBizOppService bizOppService;

    /**
     * 操作的业务服务；没有时返回 null。
     */
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    /**
     * 操作的校验器；没有时返回 null。
     */
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return null;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        AbstractTmcBizOppValidator validator = getBizOppValidator();
        if (validator != null) {
            e.getFieldKeys().addAll(validator.getSelector());
        }
        ITmcBizOppService service = getBizOppService();
        if (service != null) {
            e.getFieldKeys().addAll(service.getSelector());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        AbstractTmcBizOppValidator validator = getBizOppValidator();
        if (validator != null) {
            e.getValidators().add(validator);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 服务在校验之后取，这样它能读到校验器放进操作选项的变量
        bizOppService = getBizOppService();
        if (bizOppService != null) {
            bizOppService.setOperationResult(getOperationResult());
            bizOppService.setOperationVariable(getOption().getVariables());
            bizOppService.process(e.getDataEntities());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if (bizOppService != null) {
            bizOppService.beforeCommit(e.getDataEntities());
        }
    }
}
