/*
 * Rejects enabling a report preparation record when another record for the same body system and
 * report type is already enabled. Each entity is checked against stored enabled
 * fpm_reportpreparation records. A map also holds the entities accepted earlier in the same batch,
 * so two records enabled together also conflict. getSelector loads the fields that the check
 * reads.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description 验证编报准备启用时，同一体系+编报类型下不能已有启用的记录
 *
 */
public class ReportPreparationEnableValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        List<String> selector  = super.getSelector();
        selector.add("bodysysmanage");
        selector.add("orgreporttype");
        selector.add("enable");
        selector.add("number");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[]  dataEntity) throws KDBizException {
        // 本批已通过校验的记录（体系+编报类型 -> 编码），同批启用的记录之间也不能重复
        Map<String, String> enabledInBatch = new HashMap<>();
        for (ExtendedDataEntity entity: dataEntity) {
            DynamicObject dyObj = entity.getDataEntity();
            String enable = dyObj.getString("enable");
            // Entities whose enable value is already 1 are skipped, so only records being switched
            // on are checked.
            if(!StringUtils.equals(enable,"1")){
                //当前记录未启用
                Object id =dyObj.get("id");
                DynamicObject bodySys = dyObj.getDynamicObject("bodysysmanage");
                DynamicObject orgReportType = dyObj.getDynamicObject("orgreporttype");
                //查询同一体系+编报类型下已启用的记录
                QFilter qFilter1 = new QFilter("bodysysmanage", "=", bodySys.getPkValue());
                QFilter qFilter2 = new QFilter("orgreporttype", "=", orgReportType.getPkValue());
                QFilter qFilter3 = new QFilter("enable", "=", "1");
                DynamicObject[] reportPreparation = TmcDataServiceHelper.load("fpm_reportpreparation", "id,number", new QFilter[]{qFilter1, qFilter2, qFilter3});
                // One enabled record, stored or passed earlier in this batch, is enough to reject
                // the enable.
                String key = bodySys.getPkValue() + "_" + orgReportType.getPkValue();
                // A stored enabled record takes precedence, and its number is reported. Otherwise
                // the map supplies the number of an earlier accepted entity with the same key, or
                // null if there is none.
                String enabledNumber = reportPreparation != null && reportPreparation.length > 0
                        ? reportPreparation[0].getString("number") : enabledInBatch.get(key);
                if(enabledNumber != null){
                    addErrorMessage(entity, ResManager.loadKDString("启用失败，同一个体系+编报类型下的编报准备记录仅可以有一条，而编码%s记录已启用，请确认后再操作",
                            "ReportPreparationEnableValidator_0",
                            "tmc-fpm-business",
                            enabledNumber));
                } else {
                    // Only accepted entities enter the map, so a rejected entity never blocks
                    // later ones, and the first of two same-key entities in a batch wins.
                    enabledInBatch.put(key, dyObj.getString("number"));
                }
            }
        }
    }
}
