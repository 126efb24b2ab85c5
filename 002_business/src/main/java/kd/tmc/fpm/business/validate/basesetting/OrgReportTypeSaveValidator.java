/*
 * Rejects saving a report type when a stored fpm_orgreporttype record already has the same report
 * cycle and detail period type. Each entity is checked only against stored records, not against
 * other entities in the same batch, and a record that matches only itself passes.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;

/**
 * @Description 机构编报类型保存时，对同一个编报周期+明细期间类型下不能存在两条记录进行验证
 *
 */
public class OrgReportTypeSaveValidator extends AbstractTmcBizOppValidator{
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dyObj = extendedDataEntity.getDataEntity();
            String cycle = dyObj.getString("orgreportcycle");
            String type = dyObj.getString("orgreporttype");
            //1、查询是否存在相同编报周期和明细期间类型的记录
            List<QFilter> qFilterList = new ArrayList<>(2);
            qFilterList.add(new QFilter("orgreportcycle", "=", cycle));
            // For a null type, the filter compares against a single-space value rather than
            // dropping the type condition.
            if(type == null) {
                qFilterList.add(new QFilter("orgreporttype", "=", " "));
            }else {
                qFilterList.add(new QFilter("orgreporttype", "=", type));
            }
            DynamicObject[] dbDataArr = TmcDataServiceHelper.load("fpm_orgreporttype", "id,number",qFilterList.toArray(new QFilter[0]));
            if (dbDataArr.length > 0) {
                //判断主键能否一致，若一致则无需报错，否则报错提示不通过
                DynamicObject dbData = dbDataArr[0];
                // Only the first stored match is compared. A new entity with no id fails whenever
                // a match exists. For example, editing record 100 that matches itself passes,
                // while record 200 matching record 100 fails.
                if (dyObj.get("id") == null || !dyObj.get("id").equals(dbData.get("id"))) {
                    // When the type has no enum name, including a null type, the localized word
                    // for empty is shown in the message instead.
                    String typeName = OrgReportTypeEnum.getName(type) == null ? ResManager.loadKDString("空", "OrgReportTypeSaveValidator_1", "tmc-fpm-business") : OrgReportTypeEnum.getName(type);
                    addMessage(extendedDataEntity, ResManager.loadKDString("保存失败，系统已存在编报周期为“%s”，且明细期间类型为“%s”的编报类型，对应编码为%s，请确认再保存",
                            "OrgReportTypeSaveValidator_0", "tmc-fpm-business", OrgReportTypeCycleEnum.getName(cycle), typeName, dbData.get("number")), ErrorLevel.Error);
                }
            }
        }
    }
}
