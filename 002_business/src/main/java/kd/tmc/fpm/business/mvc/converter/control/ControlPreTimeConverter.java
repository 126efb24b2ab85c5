/*
 * Maps one row of the pre-occupation execution-time entry into a ControlPreTime. It also holds the
 * shared splitter that turns a comma-separated operation-code field into a list, which
 * ControlActTimeConverter calls as well.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;

/**
 * 预占执行时机转换器：把执行时机（fpm_executetime）entryentity 的一行转换成 ControlPreTime
 */
public class ControlPreTimeConverter implements Converter<ControlPreTime> {

    @Override
    public ControlPreTime convert(DynamicObject dynamicObject) {
        ControlPreTime controlPreTime = new ControlPreTime();
        // 业务单据的主键即单据标识，与执行时机校验时传入的单据编码比较
        DynamicObject businessBill = dynamicObject.getDynamicObject("entry_businessbill");
        if (Objects.nonNull(businessBill)) {
            controlPreTime.setBizBill(String.valueOf(businessBill.getPkValue()));
        }
        // 预占
        controlPreTime.setPreTime(splitOperationCodes(dynamicObject.getString("entry_preemptedtimecode")));
        // 取消预占
        controlPreTime.setCancelPreTime(splitOperationCodes(dynamicObject.getString("entry_unpreemptedcode")));
        // 预占释放
        controlPreTime.setReleasePreTime(splitOperationCodes(dynamicObject.getString("entry_releasecode")));
        return controlPreTime;
    }

    /**
     * 操作编码字段以逗号分隔多个操作，如 "submit,audit" 得到 [submit, audit]；空串得到空列表
     */
    static List<String> splitOperationCodes(String codes) {
        // A fresh mutable list is returned on every call, including the empty case, so callers may
        // add to it and never receive null.
        List<String> codeList = new ArrayList<>(4);
        if (StringUtils.isEmpty(codes)) {
            return codeList;
        }
        // split(",") on "submit,,audit," gives [submit, "", audit], because trailing empty strings
        // are dropped. The blank middle item is skipped below, which leaves [submit, audit].
        for (String code : codes.split(",")) {
            // Trimming lets " submit , audit" match operation keys exactly; a piece made only of
            // spaces becomes empty and is dropped.
            String trimCode = code.trim();
            if (!trimCode.isEmpty()) {
                codeList.add(trimCode);
            }
        }
        return codeList;
    }
}
