package kd.tmc.fpm.common.param;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 查询关联下级的打开参数：决定在 fpm_linksubreport 容器中打开的页签标题，以及是否先展示列表
 */
public interface LinkSearchSubParam {

    /**
     * 取打开单据页签的标题
     * @param rowObj 列表界面选中的数据行
     * @return 标题，数据行为空时返回空串
     */
    String getFormCaption(DynamicObject rowObj);

    /**
     * 是否展示列表界面
     * @param rowCount 查询关联到的数据行数
     * @return true 先展示列表，false 直接打开单据
     */
    boolean showFormList(int rowCount);
}
