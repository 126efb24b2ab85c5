/*
 * Checks a cancel-release request on report templates before it runs. Only one record may be
 * submitted, and it must already be released. A main-table template is blocked while any plan
 * report bound to it has the ineffective plan status. A sub-table template is blocked while any
 * released template lists it as a sub-template in its subject entry. Apart from the batch-size
 * check, which throws, failures are attached to the record as error messages.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * 撤销发布校验器
 */
public class TemplateCancelReleaseValidator  extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the two flags that validate reads to the fields the base selector loads, so the
        // data entities carry them.
        List<String> selectors = super.getSelector();
        selectors.add("releasestatus");
        selectors.add("ismaintable");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Two or more records stop the whole operation with an exception; an empty array passes,
        // and the loop below then does nothing.
        if(extendedDataEntities.length > 1){
            throw new KDBizException(ResManager.loadKDString("请选择一条记录执行撤销发布操作。","TemplateCancelReleaseValidator_0","tmc_fpm_business",new Object[0]));
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // An unreleased record gets this error but still runs through the usage checks below,
            // so it can collect more than one message.
            if(!dataEntity.getBoolean("releasestatus")){
                this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("未发布的模板不能撤销发布。","TemplateCancelReleaseValidator_1","tmc_fpm_business",new Object[0]));
            }
            if(dataEntity.getBoolean("ismaintable")){
                // 模板为主表类型
                boolean existsUnData = QueryServiceHelper.exists("fpm_report",
                        new QFilter[]{
                                new QFilter("template.id","=",dataEntity.getLong("id"))
                                ,new QFilter("planstatus","=", ReportPlanStatusEnum.INEFFECTIVE.getValue())});
                if(existsUnData){
                    this.addErrorMessage(extendedDataEntity,ResManager.loadKDString(
                            "当前模板所关联的计划编制单据存在非“生效”状态，暂不允许撤销发布，请确认。","TemplateCancelReleaseValidator_2","tmc_fpm_business",new Object[0]));
                }
            }else{
                // 模板为子表类型
                DynamicObjectCollection mainTableColl = QueryServiceHelper.query("fpm_template",
                        "id,name,number", new QFilter[]{new QFilter("subjecttentry.subtemplate.id","=",dataEntity.getLong("id")),
                                new QFilter("releasestatus", "=", "1")});
                if(!CollectionUtils.isEmpty(mainTableColl)){
                    // Each released main template is shown as number(name), e.g.
                    // "T01(Cash);T02(Bank)" after the join. Distinct drops repeats when one main
                    // template references this sub-template in several entry rows.
                    List<String> numberList = mainTableColl.stream().map(item -> item.getString("number") + "(" + item.getString("name") + ")")
                            .distinct().collect(Collectors.toList());
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                            "当前模板所关联的主表【%s】为发布状态，暂不允许撤销发布，请确认。"
                            ,"TemplateCancelReleaseValidator_3","tmc_fpm_business", String.join(";", numberList)));
                }
            }
        }

    }
}
