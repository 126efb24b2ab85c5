/*
 * Declares the view operations for the data analysis report form: redrawing its spreadsheet and
 * reaching its page cache.
 */
package kd.tmc.fpm.business.mvc.view;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 数据分析报表 接口类
 */

public interface IAnalysisReportManageView extends IFpmFormView{
    /**
     * 刷新电子表格
     * @param book
     */
    void refreshBook(Book book);

    IPageCache getCache();
}
