/*
 * Loads and saves the records of the "fpm_inoutcollect" entity, converting between platform
 * DynamicObject rows and the InoutCollect domain model through ConverterUtils. Reads use
 * BusinessDataServiceHelper.load with the InOutPlanCollectProp.SELECT_FIELDS list, filtered either
 * by primary key or by the related plan report id kept on entry rows. Saves convert each model
 * back to a DynamicObject and run the platform "save" operation on all of them in one call.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;

/**
 * <p>收支预测-收集表仓库实现</p>
 */
public class InoutCollectRepository implements IInoutCollectRepository {
    @Override
    public InoutCollect load(Long id) {
        // Wraps the single id in a one-element list and reuses the batch load; returns null when
        // no row matches, otherwise the first converted record.
        List<InoutCollect> load = load(Collections.singletonList(id));
        return CollectionUtils.isEmpty(load) ? null : load.get(0);
    }

    @Override
    public List<InoutCollect> load(List<Long> ids) {
        // Ids with no stored row are simply absent from the result, so the returned list can be
        // shorter than the input.
        DynamicObject[] load = BusinessDataServiceHelper.load("fpm_inoutcollect",
                InOutPlanCollectProp.SELECT_FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
        return ConverterUtils.convert(InoutCollect.class, Arrays.stream(load).collect(Collectors.toList()));
    }

    @Override
    public void save(List<InoutCollect> inoutCollectList) {
        // Every model is converted first so that all records go to the "save" operation as one
        // batch rather than one call each.
        List<DynamicObject> objectList = inoutCollectList.stream().map(inoutCollect ->
                ConverterUtils.convert(DynamicObject.class, inoutCollect)).collect(Collectors.toList());
        TmcOperateServiceHelper.execOperate("save", "fpm_inoutcollect",
                objectList.toArray(new DynamicObject[0]), OperateOption.create());
    }

    @Override
    public List<InoutCollect> loadByReportId(Set<Long> reportIds) {
        // The filter is on an entry-level field, so a collection record is returned when any of
        // its entry rows references one of the given report ids.
        DynamicObject[] load = BusinessDataServiceHelper.load("fpm_inoutcollect",
                InOutPlanCollectProp.SELECT_FIELDS, new QFilter[]{new QFilter("entryentity.entry_relateplanreportid", "in", reportIds)});
        return ConverterUtils.convert(InoutCollect.class, Arrays.stream(load).collect(Collectors.toList()));
    }
}
