package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * 体系模板管理界面层接口
 */
public interface ITemplateManageView extends IFpmFormView {

	/**
	 * 展示页维
	 * @param layoutInfos
	 * @param pageDims
	 */
	void updatePageDim(List<TemplateLayout.LayoutInfo> layoutInfos, List<TemplateDim> pageDims);

	/**
	 * 展示行维
	 * @param layoutInfos
	 * @param rowDims
	 */
	void updateRowDim(List<TemplateLayout.LayoutInfo> layoutInfos, List<TemplateDim> rowDims);

	/**
	 * 展示列维
	 * @param layoutInfos
	 * @param colDims
	 */
	void updateColDim(List<TemplateLayout.LayoutInfo> layoutInfos, List<TemplateDim> colDims);

	/**
	 * 展示维度布局
	 * @param layoutInfoList
	 * @param template
	 */
	void updateDimLayout(List<TemplateLayout.LayoutInfo> layoutInfoList, ReportTemplate template);

	/**
	 * 展示模板报表
	 * @param book
	 */
	void updateReport(Book book);

	/**
	 * 展示科目体系设置
	 * @param template
	 */
	void updateAccountSetting(ReportTemplate template);

	/**
	 * Shows the template's basic information.
	 */
	void updateBaseInfo(ReportTemplate template);

	/**
	 * Page cache of the template form, used to keep state between calls.
	 */
	IPageCache getCache();

}
