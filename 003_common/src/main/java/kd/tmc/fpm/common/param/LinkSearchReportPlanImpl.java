package kd.tmc.fpm.common.param;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询关联计划编制报表（fpm_report）的参数：标题为“报表名称(单据编号)”，多于一行时先展示列表
 */
public class LinkSearchReportPlanImpl extends DefaultLinkSearchSubParamImpl {

    @Override
    public String getFormCaption(DynamicObject rowObj) {
        if (Objects.isNull(rowObj)) {
            return "";
        }
        // Caption is "name(billno)". For example, name "A" and billno "R01" give "A(R01)".
        return rowObj.getString("name") + "(" + rowObj.getString("billno") + ")";
    }
}
