/*
 * Builds a ReportType from a reporting-type record. It copies the id and number and, when the code
 * is set, resolves the detail period type through PeriodType.getByNumber.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.control.ReportType;

/**
 * 编报类型转换器：把编报类型（fpm_orgreporttype）转换成控制策略使用的 ReportType
 */
public class ReportTypeConverter implements Converter<ReportType> {

    @Override
    public ReportType convert(DynamicObject dynamicObject) {
        ReportType reportType = new ReportType();
        // The primary key is cast to Long; any other key type throws ClassCastException.
        reportType.setId((Long) dynamicObject.getPkValue());
        reportType.setNumber(dynamicObject.getString("number"));
        // 明细编报类型为空时表示该编报类型没有明细期间
        String detailType = dynamicObject.getString("orgreporttype");
        if (!EmptyUtil.isEmpty(detailType)) {
            // Only a non-empty code reaches PeriodType.getByNumber, so blank values never go
            // through the lookup.
            reportType.setDetailPeriodType(PeriodType.getByNumber(detailType));
        }
        return reportType;
    }
}
