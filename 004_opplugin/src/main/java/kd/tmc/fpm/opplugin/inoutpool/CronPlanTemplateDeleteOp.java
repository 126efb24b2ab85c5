/*
 * Blocks deleting an fpm_cronplanmaintain template while it is enabled or while any
 * fpm_inoutcollect bill refers to it through crontemplateid. The validator runs two batch queries
 * covering all selected templates and groups the referencing collection bills by template id. It
 * then reports at most one error per template.
 */
package kd.tmc.fpm.opplugin.inoutpool;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 计划收支模板删除
 */
public class CronPlanTemplateDeleteOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new AbstractTmcBizOppValidator() {

            @Override
            public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
                // These template ids are used twice: to find the collection bills that refer to a
                // template, and to read each template's enable flag.
                Set<Object> billIds = Arrays.stream(dataEntity).map(entity -> entity.getBillPkId()).collect(Collectors.toSet());
                String selectFields = String.join(",", "id", "crontemplateid");
                DynamicObject[] load = TmcDataServiceHelper.load("fpm_inoutcollect", selectFields, new QFilter[]{new QFilter("crontemplateid", "in", billIds)});
                // Grouping by template turns each check below into a map lookup.
                Map<Long, List<DynamicObject>> listMap = Arrays.stream(load).collect(Collectors.groupingBy(collect -> collect.getLong("crontemplateid")));
                String cronSelectFields = String.join(",", "id","enable");
                DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_cronplanmaintain", cronSelectFields, new QFilter[]{new QFilter("id", "in", billIds)});
                // Keyed by primary key so that each entry can be matched with getBillPkId below.
                Map<Object, DynamicObject> cronBillMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(DataEntityBase::getPkValue,Function.identity()));
                for (ExtendedDataEntity entity : dataEntity) {
                    DynamicObject dynamicObject = cronBillMap.get(entity.getBillPkId());
                    // An enabled template fails at once. The continue keeps it to one message,
                    // even if collection bills also refer to it.
                    if(dynamicObject.getBoolean("enable")){
                        String errorMessage = ResManager.loadKDString("【%s】：只能删除禁用的数据", "CronPlanTemplateDeleteOp_0", "tmc-fpm-opplugin", new Object[]{entity.getBillNo()});
                        addErrorMessage(entity,errorMessage);
                        continue;
                    }
                    List<DynamicObject> dynamicObjectList = listMap.get(entity.getBillPkId());
                    // A disabled template with no referencing collection bills passes without a
                    // message.
                    if(CollectionUtils.isEmpty(dynamicObjectList)){
                        continue;
                    }
                    String errorMessage = ResManager.loadKDString("单据【%s】存在关联的收支采集单，不可删除", "CronPlanTemplateDeleteOp_1", "tmc-fpm-opplugin", new Object[]{entity.getBillNo()});
                    addErrorMessage(entity,errorMessage);
                }
            }

            @Override
            public boolean isAddBillNoForContent() {
                return false;
            }
        };
    }
}
