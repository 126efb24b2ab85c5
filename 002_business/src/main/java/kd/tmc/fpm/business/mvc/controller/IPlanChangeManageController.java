package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Controller for the adjustment bill spreadsheet. It covers loading, saving, cell edits, copy, row
 * deletion and releasing the report data manager the implementation keeps between calls.
 */
public interface IPlanChangeManageController {

    /**
     * 加载调整单
     * @param id
     * @param reportId
     * @param pageId
     */
    void load(Long id, Long reportId, String pageId);

    /**
     * 加载调整单
     * @param id
     * @param reportId
     * @param pageDimS
     * @param pageId
     */
    void load(Long id, Long reportId, List<Long> pageDimS, String pageId);

    /**
     * 保存调整单
     * @param planChangeRecord
     */
    void save(PlanChangeRecord planChangeRecord);

    /**
     * 更新单元格
     * @param cells
     */
    void update(List<Cell> cells);

    /**
     * 释放资源
     */
    void release();

    /**
     * 复制
     * @param cells
     */
    void copy(List<Cell> cells);

    /**
     * 删除行
     * @param rows
     */
    void deleteRows(List<Integer> rows);

}
