/*
 * Blocks disabling a report type while an enabled body system still references it through an entry
 * whose status is enable. For each entity it queries fpm_bodysysmanage for matching system ids,
 * then loads those systems to read their names. It adds one error per entity that names all
 * referencing systems and the report type.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 停用校验机构编报类型是否被体系管理中已启用的体系所引用
 *
 */
public class OrgReportTypeDisableValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        // Adds name to the fields loaded for each entity being disabled, because the error message
        // reads it.
        List<String> selector  = super.getSelector();
        selector.add("name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity [] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity entity: extendedDataEntities) {
            DynamicObject dyObj = entity.getDataEntity();
            Object id = dyObj.get("id");
            //(1)、 判断是否有使用中的体系被选择
            List<QFilter> qFilterList = new ArrayList<>();
            // All three filters must hold: the system itself is enabled, and one of its entries
            // points at this report type with status enable.
            qFilterList.add(new QFilter("enable", "=", '1'));
            qFilterList.add(new QFilter("applyrereportentry.rerporttype.id", "=", id));
            qFilterList.add(new QFilter("applyrereportentry.rereporttypestatus", "=", "enable"));
            DynamicObject[] load = TmcDataServiceHelper.load("fpm_bodysysmanage", "id", qFilterList.toArray(new QFilter[0]));
            if (load.length > 0){
                // The first load fetched only ids, so the full system objects are loaded from
                // those ids to read their names.
                List<Object> idList = Stream.of(load).map(e -> {
                    return e.get("id");
                }).collect(Collectors.toList());

                //查询体系详情
                DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(),
                        EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
                List<String> reportTypeNameList = Stream.of(dbDataArr).map(e -> {
                    return e.getString("name");
                }).collect(Collectors.toList());

                // One error is added per entity however many systems match; for example, systems
                // named A and B fill the first placeholder as "A,B", and the report type's name
                // fills the second.
                addErrorMessage(entity,ResManager.loadKDString("禁用失败，请先在体系管理功能中对%s内的所引用的%s进行禁用处理后，方可在编报类型中进行禁用处理",
                        "OrgReportTypeDisableValidator_0",
                        "tmc-fpm-business",
                        String.join(",", reportTypeNameList),
                        dyObj.get("name")));
            }
        }
    }
}
