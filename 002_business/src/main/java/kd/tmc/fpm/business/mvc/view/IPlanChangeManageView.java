package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 计划调整单管理界面接口
 */
public interface IPlanChangeManageView extends IFpmFormView {

    /**
     * 刷新报表组件
     */
    void refreshBook(Book book);

    /**
     * 只更新给定的单元格
     */
    void updateCell(List<Cell> cells);

    /**
     * 页面缓存（存放序列化后的报表数据管理器）
     */
    IPageCache getCache();

    /**
     * 按计算值、是否变更标志及模板刷新页面维度
     */
    void refreshPageDim(List<ReportCalcVal> calcVals, boolean isChange, ReportTemplate template);

    /**
     * 界面选择的参考指标（调整单表头）
     */
    PlanChangeHeader getReferIndex();
}
