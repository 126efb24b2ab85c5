/*
 * Supplies the rows of the template-assignment report list: published main templates from
 * fpm_template, returning the organization from the template's user field and the template id. The
 * arg string has the form "prefix-id", like the node keys TemplateAssignTreeRpt builds, and
 * narrows rows to one template or one organization. The report filter then adds company, enable
 * and system conditions. When no system is chosen, templates are limited to the models that
 * ModelHelper reports as authorized.
 */
package kd.tmc.fpm.formplugin.template.rpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.helper.ModelHelper;

public class TemplateAssignDataListRpt extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object arg) throws Throwable {

        // A null or empty arg becomes "", so transQueryParam adds no tree-node condition.
        List<QFilter> transQueryParam = transQueryParam(queryParam, EmptyUtil.isEmpty(arg) ? "" : arg.toString());
        // All conditions go to the query together, and rows come back with higher template ids
        // first.
        DataSet templateSet = QueryServiceHelper.queryDataSet("templateQuery", "fpm_template", getSelectFields(), transQueryParam.toArray(new QFilter[transQueryParam.size()]), "id desc");

         return templateSet;
    }

    private String getSelectFields() {
        // The aliases are the column names of the returned DataSet; templatenumber holds the
        // template id, not its number.
        String selectFields = "user.fbasedataid as org,id as templatenumber";
        return selectFields;
    }

    private List<QFilter> transQueryParam(ReportQueryParam queryParam, String arg) {
        List<QFilter> qfilters = new ArrayList<>();
        if(!EmptyUtil.isEmpty(arg)){
            // Example: "type_template-1001" filters id = 1001, "type_org-55" filters the
            // organization to 55, and a second part of "0" (the "All" root key) adds nothing.
            String[] args = arg.split("-");
            if(!args[1].equals("0")){
                if(args[0].equals("type_template")){
                    qfilters.add(new QFilter("id","=",Long.valueOf(args[1])));
                }else{
                    // Any prefix other than type_template is treated as an organization id.
                    qfilters.add(new QFilter("user.fbasedataid","in",Long.valueOf(args[1])));
                }
            }
        }
        FilterInfo filter = queryParam.getFilter();
        //企业集团
        FilterItemInfo companyFilterItem = filter.getFilterItem("company");
        Object companyValue = companyFilterItem.getValue();
        // The company condition applies only when companies are selected; their primary keys form
        // the in-list.
        if (null != companyValue){
            DynamicObjectCollection companys = (DynamicObjectCollection)companyValue;
            List<Object> companyIds = companys.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qfilters.add(new QFilter("user.fbasedataid", "in", companyIds));
        }
        //是否启用
        FilterItemInfo enableFilterItem = filter.getFilterItem("enable");
        String enable = (String)enableFilterItem.getValue();
        // "-1" means any enable state; any other value must match exactly.
        if (!enable.equals("-1")) {
            qfilters.add(new QFilter("enable", "=", enable));
        }
        //是否主模板
        qfilters.add(new QFilter("ismaintable", "=", "1"));
        //发布状态
        qfilters.add(new QFilter("releasestatus", "=", "1"));
        //组织为空的不要
        qfilters.add(new QFilter("user.fbasedataid", "!=", 0));
        //体系
        FilterItemInfo filterItem = filter.getFilterItem("system");
        // A chosen system pins the model; otherwise the authorized model ids are used.
        DynamicObject system = null == filterItem.getValue() ?
                null : (DynamicObject)filterItem.getValue();
        if (null != system) {
            qfilters.add(new QFilter("model", "=", system.getLong("id")));
        }else{
            // 根据数据权限过滤
            DynamicObject[] authModelData = ModelHelper.getAuthModelData();
            List<Long> authModelIdList = Arrays.stream(authModelData).map(item -> item.getLong("id")).collect(Collectors.toList());
            qfilters.add(new QFilter("model", "in", authModelIdList));
        }
        return qfilters;
    }


}
