/*
 * Rejects deleting a report type while any body system references it through its
 * applyrereportentry rows.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @描述: 编报类型删除校验器，被体系引用时不允许删除
 */
public class OrgReportTypeDeleteValidator extends AbstractTmcBizOppValidator {
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Object id = dataEntity.get("id");
            Object reportName = dataEntity.get("name");
            // Runs one query per entity and loads every fpm_bodysysmanage record whose entry
            // references this type's id. A non-empty result fails the deletion with an Error-level
            // message that names all referencing systems, comma-separated.
            DynamicObject[] modelArr = TmcDataServiceHelper.load("fpm_bodysysmanage", "id,name", new QFilter[]{new QFilter("applyrereportentry.rerporttype", "=", id)});
            if (modelArr.length > 0) {
                List<String> nameList = Stream.of(modelArr).map(e -> e.getString("name")).collect(Collectors.toList());
                addMessage(extendedDataEntity, ResManager.loadKDString("%s已被体系'%s'引用，暂不允许删除。", "OrgReportTypeDeleteValidator_0", "tmc-fpm-business", reportName, String.join(",", nameList)), ErrorLevel.Error);
            }
        }
    }
}
