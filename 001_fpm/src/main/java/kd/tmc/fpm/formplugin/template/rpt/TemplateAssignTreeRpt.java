/*
 * Builds the navigation tree for the template-assignment report. A root "All" node keyed
 * "<type>-0" is always first. When the filter type is type_org, the tree lists enabled
 * organization members of fpm_member, each linked to its parent's key; otherwise it lists
 * published main templates flat under the root. Every key has the form "<type>-<id>", the form
 * TemplateAssignDataListRpt splits on "-". A chosen system, or else the user's authorized models,
 * restricts both branches.
 */
package kd.tmc.fpm.formplugin.template.rpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;

public class TemplateAssignTreeRpt extends AbstractReportTreeDataPlugin {
    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String arg) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        String type = filter.getString("type"); //type_org=组织维度，其他=模板
        DynamicObject system = filter.getDynamicObject("system");//体系
        // 根据数据权限过滤
        DynamicObject[] authModelData = ModelHelper.getAuthModelData();
        // The authorized ids are loaded up front but used only when no system is chosen.
        List<Long> authModelIdList = Arrays.stream(authModelData).map(item -> item.getLong("id")).collect(Collectors.toList());
        List<TreeNode> rootNodeList = new ArrayList<>(16);
        //加一个全部根节点
        TreeNode rootNode = new TreeNode("", String.format("%s%s0", type,"-"), ResManager.loadKDString("全部", "TemplateAssignTreeRpt_0", "bos-org-formplugin"));
        rootNode.setIsOpened(true);
        rootNodeList.add(rootNode);
        if(type.equals("type_org")){
            //组织
            List<QFilter> qfilters = new ArrayList<>(3);
            qfilters.add(new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber()));
            qfilters.add(new QFilter("enable", "=", "1"));
            if (null != system) {
                qfilters.add(new QFilter("bodysystem", "=", system.getPkValue()));
            }else{
                qfilters.add(new QFilter("bodysystem", "in", authModelIdList));
            }
            DynamicObject[] members = TmcDataServiceHelper.load("fpm_member", String.join(",", "parent", "id", "name"), qfilters.toArray(new QFilter[qfilters.size()]));

            for(DynamicObject member : members){
                DynamicObject parent = member.getDynamicObject("parent");
                // Example: member 200 with parent 100 gets key "type_org-200" under
                // "type_org-100"; a member with no parent gets "type_org-0", the root.
                String parentId = String.format("%s%s%s", type,"-",parent==null?"0":parent.getString("id"));
                TreeNode treeNode = new TreeNode(parentId, String.format("%s%s%s", type,"-",member.getString("id")), member.getString("name"));
                treeNode.setExpend(true);
                rootNodeList.add(treeNode);
            }
        }else{
            //模板
            List<QFilter> qFilterList = new ArrayList<>(4);
            qFilterList.add(new QFilter("ismaintable", "=", "1"));//主模板
            qFilterList.add(new QFilter("releasestatus", "=", "1"));//发布状态
            // These are the same main, published and non-empty-organization conditions the data
            // list applies.
            qFilterList.add(new QFilter("user.fbasedataid", "!=", 0));//排除组织为空的数据
            if (null != system) {
                qFilterList.add(new QFilter("model", "=", system.getPkValue()));
            }else{
                qFilterList.add(new QFilter("model", "in", authModelIdList));
            }
            DynamicObject[] templates = TmcDataServiceHelper.load("fpm_template", String.join(",", "id", "name","number","reporttype"), qFilterList.toArray(new QFilter[0]));
            // With no matching templates, only the root node is returned.
            if(templates.length>0){
                for(DynamicObject template : templates){
                    // Caption is number and name separated by two spaces, e.g. "T01  Plan".
                    TreeNode treeNode = new TreeNode(String.format("%s%s0", type,"-") ,String.format("%s%s%s", type,"-",template.getString("id")),String.format("%s  %s",template.getString("number"),template.getString("name")));
                    rootNodeList.add(treeNode);
                }
            }
        }
        return rootNodeList;
    }
}
