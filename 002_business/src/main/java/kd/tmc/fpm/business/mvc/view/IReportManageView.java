/*
 * Declares the view operations for the report management form: redrawing the whole spreadsheet or
 * single cells, refreshing page dimensions and page controls, and reaching the page cache.
 */
package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 报表管理接口类
 */
public interface IReportManageView extends IFpmFormView {

	/**
	 * 刷新报表组件
	 */
	void refreshBook(Book book);


	void updateCell(List<Cell> cells);

	IPageCache getCache();

	/**
	 * The lack flag and template are passed with the calculated values so the view can redraw page
	 * dimensions.
	 */
	void refreshPageDim(List<ReportCalcVal> calcVals, boolean lack, ReportTemplate template);

	void refreshPageControl();

}
