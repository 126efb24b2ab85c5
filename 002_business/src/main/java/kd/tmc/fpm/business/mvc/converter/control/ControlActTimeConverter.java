/*
 * Maps one row of the actual-occupation execution-time entry into a ControlActTime. It keeps the
 * business bill key as text, splits three comma-separated operation-code fields into lists through
 * ControlPreTimeConverter.splitOperationCodes, and copies the name of the field that supplies the
 * returned amount.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;

/**
 * 实占执行时机转换器：把执行时机（fpm_executetime）entryentity_actual 的一行转换成 ControlActTime
 */
public class ControlActTimeConverter implements Converter<ControlActTime> {

    @Override
    public ControlActTime convert(DynamicObject dynamicObject) {
        ControlActTime controlActTime = new ControlActTime();
        // 业务单据的主键即单据标识，与执行时机校验时传入的单据编码比较
        DynamicObject businessBill = dynamicObject.getDynamicObject("entry_aclbusinessbill");
        if (Objects.nonNull(businessBill)) {
            // When no bill is selected, bizBill stays unset, but the operation lists below are
            // still filled.
            controlActTime.setBizBill(String.valueOf(businessBill.getPkValue()));
        }
        // 实占（实际扣减）
        controlActTime.setActTime(ControlPreTimeConverter.splitOperationCodes(dynamicObject.getString("entry_acldeductioncode")));
        // 实占撤销
        controlActTime.setCancelActTime(ControlPreTimeConverter.splitOperationCodes(dynamicObject.getString("entry_unacldeductioncode")));
        // 实占释放
        controlActTime.setReleaseActTime(ControlPreTimeConverter.splitOperationCodes(dynamicObject.getString("entry_releaseacltimecode")));
        // 实占返还（释放）金额取值字段
        controlActTime.setFactBackAmtField(dynamicObject.getString("entry_factbackamountfield"));
        return controlActTime;
    }
}
