/*
 * Checks a disable request on report templates. Non-main templates are looked up in one batch
 * query among enabled templates that name them as a sub-template, and a hit blocks the disable
 * with the referencing template's name. Each record is then checked against plan reports. A report
 * that uses the template, belongs to one of its report types and is not in audited bill status
 * blocks the disable, and the message lists the affected report type and period names. Both checks
 * can add messages to the same record.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class TemplateInfoDisableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("ismaintable");
        selector.add("reporttype");
        selector.add("id");
        return selector;
    }


    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // Only records whose ismaintable flag is false are treated as sub-templates, so only their
        // primary keys go into the batch query.
        List<Object> idList = Stream.of(extendedDataEntities)
                .filter(e -> !e.getDataEntity().getBoolean("ismaintable"))
                .map(e -> e.getBillPkId())
                .collect(Collectors.toList());

        // A single query covers the whole batch instead of one query per record; enable "1" limits
        // the referencing templates to enabled ones.
        DynamicObject[] subTemplateColl = TmcDataServiceHelper.load("fpm_template", "id,name,subjecttentry.subtemplate", new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("subjecttentry.subtemplate.id", "in", idList)
        });
        // The key is the sub-template id of each entry row and the value is the referencing
        // template. When several templates reference the same sub-template, the last one put wins,
        // so the message names only one of them.
        Map<Object, DynamicObject> subTemplateMap = new HashMap<>(1);
        if (subTemplateColl.length > 0) {
            for (DynamicObject subTemplate : subTemplateColl) {
                DynamicObjectCollection subjectEntry = subTemplate.getDynamicObjectCollection("subjecttentry");
                for (DynamicObject subjectDY : subjectEntry) {
                    subTemplateMap.put(subjectDY.get("subtemplate.id"), subTemplate);
                }
            }
        }

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Object billPkId = extendedDataEntity.getBillPkId();
            extendedDataEntity.getValue("ismaintable");
            // 非主表
            if (!Boolean.TRUE.equals(extendedDataEntity.getValue("ismaintable")) &&
                    subTemplateMap != null && subTemplateMap.get(billPkId) != null) {
                // 判断是否存在子表占用
                DynamicObject relMainDY = subTemplateMap.get(billPkId);
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("禁用失败，请先解除当前模板与%s模板的主子表关联关系后再操作。",
                        "TemplateInfoDisableValidate_0",
                        "tmc-fpm-business",
                        relMainDY.get("name")));
            }
            // Each row of this multi-select field holds the referenced report type under
            // fbasedataid, and those ids feed the report query.
            DynamicObjectCollection reportType = (DynamicObjectCollection) extendedDataEntity.getValue("reporttype");
            List<Long> reportTypeIdS = reportType.stream().map(reportTypeItem -> {
                return reportTypeItem.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList());
            QFilter qFilter = new QFilter("reportperiod.reporttype.id", "in", reportTypeIdS);
            // Audited reports do not block. For example, a template with report types A and B that
            // has one unaudited report of type A in period P1 and one audited report of type B
            // gets a single message naming A and P1.
            qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
            qFilter.and(new QFilter("template", "=", dataEntity.getPkValue()));
            DynamicObject[] reportArr = TmcDataServiceHelper.load("fpm_report",
                    "id,name,reportperiod",
                    new QFilter[]{qFilter});
            if (reportArr.length > 0) {
                // The sets drop repeated names when several reports share a period or type;
                // HashSet gives the joined text no fixed order.
                Set<String> reportTypeNames = new HashSet<>(reportArr.length);
                Set<String> reportPeriodNames = new HashSet<>(reportArr.length);
                Arrays.stream(reportArr).forEach(reportItem -> {
                    DynamicObject reportperiod = reportItem.getDynamicObject("reportperiod");
                    reportPeriodNames.add(reportperiod.getString("name"));
                    DynamicObject reporttype = reportperiod.getDynamicObject("reporttype");
                    reportTypeNames.add(reporttype.getString("name"));
                });
                String reportTypeName = reportTypeNames.stream().collect(Collectors.joining(","));
                String reportPeriodName = reportPeriodNames.stream().collect(Collectors.joining(","));
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("禁用失败，%s模板所关联的 %s 编报类型，"
                                        + " 在编报期间 %s处于申报状态，暂不可进行禁用操作。",
                                "TemplateInfoDisableValidate_1",
                                "tmc-fpm-business",
                                dataEntity.get("name"), reportTypeName, reportPeriodName));
            }
        }
    }
}
