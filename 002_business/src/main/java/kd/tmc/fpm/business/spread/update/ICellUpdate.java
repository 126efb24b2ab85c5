package kd.tmc.fpm.business.spread.update;

import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;

/**
 * @Description 单元格更新接口：校验表格中录入的新值，并构建更新后的单元格
 */
public interface ICellUpdate {

    /**
     * 单元格更新
     *
     * @return 更新结果：更新后的单元格、是否清空及错误信息；缺少更新事件或原单元格时为 null
     * @throws Exception 值处理失败
     */
    CellUpdateResult update() throws Exception;
}
