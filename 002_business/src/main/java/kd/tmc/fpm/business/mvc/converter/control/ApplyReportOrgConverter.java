/*
 * Turns one row of the control strategy's applicable-org entry into an ApplyReportOrg, copying
 * only the primary key of the selected reporting org.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;

/**
 * 控制策略适用编报主体转换器：把控制策略 entryentity 的一行转换成 ApplyReportOrg
 */
public class ApplyReportOrgConverter implements Converter<ApplyReportOrg> {

    @Override
    public ApplyReportOrg convert(DynamicObject dynamicObject) {
        ApplyReportOrg applyReportOrg = new ApplyReportOrg();
        // 未选编报主体的行不对应任何主体，编报主体id留空
        DynamicObject reportOrg = dynamicObject.getDynamicObject("entry_reportorg");
        if (Objects.nonNull(reportOrg)) {
            // The cast assumes the org's primary key is a Long; any other key type would throw
            // ClassCastException here.
            applyReportOrg.setReportOrgId((Long) reportOrg.getPkValue());
        }
        return applyReportOrg;
    }
}
