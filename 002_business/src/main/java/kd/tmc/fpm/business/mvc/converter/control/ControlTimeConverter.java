/*
 * Copies the id, enable flag and bodysys system id from a control-time DynamicObject. Its two
 * entry collections are converted through ConverterUtils, entryentity into ControlPreTime items
 * and entryentity_actual into ControlActTime items.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

public class ControlTimeConverter implements Converter<ControlTime> {
    @Override
    public ControlTime convert(DynamicObject dynamicObject) {
        ControlTime controlTime = new ControlTime();
        controlTime.setId((Long)dynamicObject.getPkValue());
        controlTime.setEnable(dynamicObject.getBoolean("enable"));
        // The bodysys reference must be present, since its primary key is read without a null
        // check.
        controlTime.setSystemId((Long)dynamicObject.getDynamicObject("bodysys").getPkValue());
        controlTime.setControlPreTimeList(ConverterUtils.convert(ControlPreTime.class, dynamicObject.getDynamicObjectCollection("entryentity")));
        controlTime.setControlActTimeList(ConverterUtils.convert(ControlActTime.class, dynamicObject.getDynamicObjectCollection("entryentity_actual")));
        return controlTime;
    }
}
