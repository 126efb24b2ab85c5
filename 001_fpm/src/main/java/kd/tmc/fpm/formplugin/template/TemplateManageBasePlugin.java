/*
 * Drives a report-template editor built on the spreadsheet control "reportdata". It acts as the
 * view half of a controller pair: it passes form events (open, field changes, operations, closed
 * dialogs) to a controller created on first use, and it receives callbacks (updateBaseInfo,
 * updatePageDim, updateDimLayout, updateReport). Those callbacks write the controller's
 * ReportTemplate back into model fields, entry rows and the spreadsheet. Most requests first
 * rebuild a ReportTemplate from the current data entity through TemplateVOConverter, so the model
 * fields are the state shared between calls. The page cache keeps the last drawn Book as JSON, so
 * the next redraw can remove the old rows and columns first.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.controller.ITemplateManageController;
import kd.tmc.fpm.business.mvc.controller.impl.TemplateManageController;
import kd.tmc.fpm.business.mvc.converter.TemplateVOConverter;
import kd.tmc.fpm.business.mvc.view.ITemplateManageView;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.domain.TemplateBaseInfoReturnData;
import kd.tmc.fpm.formplugin.helper.DimMemberHelper;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.AreasStyle;

import org.apache.commons.lang3.StringUtils;

/**
 * Declared abstract and implements ITemplateManageView, so the controller built in
 * getOrCreateController can call back into this form to fill fields and draw the report.
 */
public abstract class TemplateManageBasePlugin extends AbstractSpreadPlugin implements ITemplateManageView {

	/**
	 * Created on first use by getOrCreateController and then reused for the life of this plugin
	 * instance; nothing else assigns it.
	 */
	private ITemplateManageController controller;

	@Override
	protected String getSpreadKey() {
		// Key of the spreadsheet control that the inherited AbstractSpreadPlugin commands act on.
		return "reportdata";
	}

	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		// Clicks on the member text field reach click(), which opens the member picker; toolbar
		// item clicks reach itemClick.
		this.addClickListeners("pagedimmembertext");
		this.addItemClickListeners(new String[]{"toolbar"});
		// Attaches the filter that limits the view report type F7 to the report types listed in
		// reporttypeentry.
		initViewReportTypeF7();

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The show status picks the path: ADDNEW builds a new or copied template, and EDIT loads
		// the template by id. Any other status skips both and goes straight to the shared setup
		// below.
		FormShowParameter sp = this.getView().getFormShowParameter();
		OperationStatus status = sp.getStatus();
		if(OperationStatus.ADDNEW.equals(status)){
			// 新增在这里创建
			createNewTemplate();
		}else if(OperationStatus.EDIT.equals(status)) {
			// The custom param is cast straight to Long, so in EDIT mode the caller must pass the
			// id as a Long.
			Long templateId = (Long) sp.getCustomParam("templateId");
			loadTemplate(templateId);
			// 检查，已发布的模板引用的编报类型是否可用，若禁用则提示
			if (getModel().getDataEntity(true).getBoolean("releasestatus")) {
				DynamicObject model = getModel().getDataEntity(true).getDynamicObject("model");
				DynamicObjectCollection modelReportTypeColl = model.getDynamicObjectCollection("applyrereportentry");
				// 取报表单元对应编报类型s
				DynamicObjectCollection reportTypeList = getModel().getDataEntity(true).getDynamicObjectCollection("reporttype");
				// Ids of the report types selected on the template, read from the multi-basedata
				// field.
				List<Long> reportPeriods = reportTypeList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
				// 模板引用且在体系中已禁用的编报类型
				List<DynamicObject> unEnableList = modelReportTypeColl.stream()
						.filter(item -> reportPeriods.contains(item.getLong("rerporttype.id")) && !"enable".equals(item.get("rereporttypestatus"))).collect(Collectors.toList());
				// Only a notification is raised; the form still opens and loading is not stopped.
				if (!CollectionUtils.isEmpty(unEnableList)) {
					this.getView().showErrorNotification(ResManager.loadKDString(
							"模板已发布且引用的编报类型已在体系%s中禁用，如需继续使用此模板请复制此模板后在模板基本信息中进行调整。",
							"TemplateManageBasePlugin_1", "tmc-fpm-formplugin", model.get("name")));
				}
			}
		}
		//初始化报表页签查看报表页对应的编报类型，默认选中第一条
		DynamicObjectCollection doc = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("reporttype");
		if (null != doc && doc.size() > 0){
			this.getView().getModel().setValue("viewreporttype", ((DynamicObject) doc.get(0)).get("fbasedataid.id"));
		}
		super.afterCreateNewData(e);
		// Runs only after the parent setup, and builds the toolbar and right-click menu items on
		// the spreadsheet through a command chain.
		new InitialToolbarAndRightKeyItemGenerator().generatorChain(this.getSpreadCommandInvoker()).execCommand();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change is read, so this handler expects single-value changes.
		Object newValue = changeSet[0].getNewValue();
		if("pagedimmembertext".equals(fieldKey)){
			// Clearing the member text also clears the member selection it was built from, so the
			// two fields stay in step.
			if(newValue == null ||  StringUtils.isEmpty(newValue.toString())){
				getModel().setValue("pagedimmember",null);
			}
		}else if("viewreporttype".equals(fieldKey)){
			// The template is rebuilt from the whole current data entity, and the controller
			// redraws it for the newly chosen report type. The id is null when the selector is
			// cleared.
			ReportTemplate reportTemplate = TemplateVOConverter.convertManageDataToTemplate(this.getModel().getDataEntity(true));
			//切换编报类型后从新绘制模板
			DynamicObject periodType = (DynamicObject) newValue;
			getOrCreateController().refreshReport(reportTemplate, periodType != null ? Long.valueOf(periodType.getPkValue().toString()) : null);
		}
	}

	@Override
	public void updatePageDim(List<TemplateLayout.LayoutInfo> layoutInfoList,List<TemplateDim> dimList) {
		// The page dimension entry is rebuilt from scratch. Hidden layout items are skipped, so it
		// holds rows only for visible dimensions.
		getModel().deleteEntryData("pagedimentry");
		for(TemplateLayout.LayoutInfo layoutInfo : layoutInfoList){
			if(!layoutInfo.isVisible()){
				continue;
			}
			int newEntryRow = getModel().createNewEntryRow("pagedimentry");
			getModel().setValue("pagedim",layoutInfo.getDimensionId(),newEntryRow);
			if(dimList != null && dimList.size() > 0){
				// The member scope is found by dimension id, and the first match is used. When no
				// dimension matches, the member fields stay empty.
				Optional<TemplateDim> first = dimList.stream().filter(e -> e.getDimensionId().equals(layoutInfo.getDimensionId())).findFirst();
				if(first.isPresent()){
					TemplateDim templateDim = first.get();
					List<Long> memberScope = templateDim.getMemberScope();
					if(memberScope != null){
						getModel().setValue("pagedimmember",memberScope.toArray(),newEntryRow);
						// After the ids are written, the resolved collection is read back to build
						// the display text. For example, members named A and B give "A,B".
						DynamicObjectCollection value = (DynamicObjectCollection) getModel().getValue("pagedimmember", newEntryRow);
						List<String> collect = value.stream().map(e -> e.getString("fbasedataid.name")).collect(Collectors.toList());
						getModel().setValue("pagedimmembertext",String.join(",",collect),newEntryRow);
					}
				}
			}
			DynamicObject dimObj = (DynamicObject) getModel().getValue("pagedim",newEntryRow);
			// For organisation and period dimensions, the text becomes the "confirm at compile
			// time" label and overwrites any names joined above.
			if(DimsionEnums.ORG.getNumber().equals(dimObj.get("basedata")) || DimsionEnums.PERIOD.getNumber().equals(dimObj.get("basedata")) ){
				getModel().setValue("pagedimmembertext", ResManager.loadKDString("编报时确认", "DimLayoutPlugin_0", "tmc-fpm-formplugin"),newEntryRow);
			}
		}
		// Pushes the batch of entry changes to the client in one refresh.
		getView().updateView("pagedimentry");
	}

	@Override
	public void updateDimLayout(List<TemplateLayout.LayoutInfo> layoutInfoList,ReportTemplate template) {
		// Rebuilds the layout entry with one row per layout item, hidden ones included; hidden
		// rows get dimhide set to true.
		getModel().deleteEntryData("layoutentry");
		for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoList) {
			int newEntryRow = getModel().createNewEntryRow("layoutentry");
			getModel().setValue("layoutdim", layoutInfo.getDimensionId(), newEntryRow);
			// The location enum is mapped to RowColType by name, so every location name must also
			// exist in RowColType, or valueOf throws IllegalArgumentException.
			getModel().setValue("dimtype", RowColType.valueOf(layoutInfo.getDimLocation().name()).getValue(), newEntryRow);
			getModel().setValue("dimlevel", layoutInfo.getLevel(), newEntryRow);
			getModel().setValue("isopen", layoutInfo.isExpand(), newEntryRow);
			getModel().setValue("iscontaintotal", layoutInfo.isIncludeSum(), newEntryRow);
			// Expand members are written only when the list is non-null; the new row otherwise
			// keeps its default.
			if(layoutInfo.getExpandMembers() != null) {
				getModel().setValue("expandmember", layoutInfo.getExpandMembers().toArray(), newEntryRow);
			}
			getModel().setValue("dimhide", !layoutInfo.isVisible(), newEntryRow);
			getModel().setValue("dimhide", !layoutInfo.isVisible(), newEntryRow);
		}
		getView().updateView("layoutentry");
	}

	@Override
	public void updateReport(Book book) {
		// With no book, only a tip is shown and the spreadsheet keeps what it last drew.
		if (null == book) {
			getView().showTipNotification(ResManager.loadKDString("当前没有定制模板数据，无法进行预览。",
					"TemplateManageBasePlugin_0", "tmc-fpm-formplugin"));
			return;
		}
		Sheet sheet = book.getSheet();
		List<Cell> cells = sheet.getCellList();
		// The previously drawn book comes back from its JSON copy in the page cache, or null on
		// the first draw.
		Book oldBook = Optional.ofNullable(
				getView().getPageCache().get("book_pagecache")).map(o -> (Book) SerializationUtils.fromJsonString(o, Book.class)).orElseGet(() -> null);
		if(null != oldBook && oldBook.getSheet() != null) {
			// The old rows and columns are deleted before the new ones are appended, so drawings
			// do not pile up.
			this.getSpreadCommandInvoker().deleteRowCol(oldBook.getSheet().getRows(), oldBook.getSheet().getCols());
		}
		// The new book is cached before drawing, so the next call knows which rows and columns to
		// remove.
		getView().getPageCache().put("book_pagecache",SerializationUtils.toJsonString(book));
		//绘制表格
		this.getSpreadCommandInvoker().appendRowCols(sheet.getRows().size(),sheet.getCols().size());
		//取值传值
		getSpreadCommandInvoker().updateCellValue2(sheet.getCellList());
		//合并
		List<Cell> spanCells = cells.stream().filter(Objects::nonNull).filter(o -> o.getColSpan() != 0 || o.getRowSpan() != 0).collect(Collectors.toList());
		// Cells with either span non-zero are merged. rowSpan-1 and colSpan-1 are passed as the
		// extra rows and columns beyond the cell's own.
		List<CellArea> spanCellAreas = spanCells.stream().filter(Objects::nonNull).map(o -> new CellArea(ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1))).collect(Collectors.toList());
		this.getSpreadCommandInvoker().setSpan(spanCellAreas);

		//样式
		List<Cell> lst = book.getSheet().getCellList().stream().filter(Objects::nonNull).filter(o -> Objects.nonNull(o.getStyleInfo())).collect(Collectors.toList());
		// Each styled cell becomes one AreasStyle with a single area, computed the same way as the
		// merged areas, so a style covers the whole merged block.
		List<AreasStyle> areasStyles = lst.stream().filter(Objects::nonNull).map(o -> {
			AreasStyle as = new AreasStyle();
			CellArea ca = new CellArea(ExcelUtils.converCoord(o.getCol(), o.getRow(), o.getRowSpan() - 1, o.getColSpan() - 1));
			as.setRange(Collections.singletonList(ca));
			as.setStyle(o.getStyleInfo());
			return as;
		}).collect(Collectors.toList());
		this.getSpreadCommandInvoker().setCellStyle(areasStyles);

		// 列宽行高自适应
		this.getSpreadCommandInvoker().setColsAutoFit(sheet.getCols());
		// Fits sizes to content only after values, merges and styles are applied, so the sizing
		// sees the final cells.
		this.getSpreadCommandInvoker().setRowsAutoFit(sheet.getRows());

		//锁定报表
		this.getSpreadCommandInvoker().lockSheets(Collections.singletonList("Sheet1"));
	}

	@Override
	public void updateBaseInfo(ReportTemplate template) {
		// Copies the template header into form fields. The template type and amount unit enums are
		// mapped to their form values by name.
		getModel().setValue("id", template.getId());
		getModel().setValue("model", template.getSystemId());
		getModel().setValue("number", template.getNumber());
		getModel().setValue("name", template.getName());
		getModel().setValue("templatetype", TemplateTypeEnum.valueOf(template.getTemplateType().name()).getValue());
		getModel().setValue("ismaintable", template.isMainTable());
		getModel().setValue("startcell", template.getStartLocation());
		getModel().setValue("maxnum", template.getMaxLineCount());
		getModel().setValue("amountunit", AmountUnitEnum.valueOf(template.getAmountUnit().name()).getValue());
		getModel().setValue("enable", template.isEnable());
		getModel().setValue("isincludesum", template.isDetailIncludeSum());
		getModel().setValue("comment", template.getDescription());
		getModel().setValue("creator", template.getCreatorId());
		getModel().setValue("releasestatus",template.isRelease());
		// For a new template, the creator set just above is replaced by the current user's id.
		if(OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())){
			// 新增时创建人取当前用户
			getModel().setValue("creator",RequestContext.get().getUserId());
		}

		List<TemplateReportType> reportTypeList = template.getReportTypeList();
		// The report type entry is always cleared, but rows are added only for a non-empty list.
		getModel().deleteEntryData("reporttypeentry");
		if (!CollectionUtils.isEmpty(reportTypeList)){
			for (TemplateReportType templateReportType : reportTypeList) {
				int newEntryRow = getModel().createNewEntryRow("reporttypeentry");
				getModel().setValue("e_reporttype", templateReportType.getReportTypeId(), newEntryRow);
				if (!CollectionUtils.isEmpty(templateReportType.getReferencePosTypeS())){
					// Numbers of the reference positions are stored as one comma-joined string.
					getModel().setValue("refrencepos", String.join(",", templateReportType.getReferencePosTypeS().stream().map(item -> item.getNumber()).collect(Collectors.toList())), newEntryRow);
				}
				getModel().setValue("e_refrenceorg", templateReportType.getReferenceReportTypeId(), newEntryRow);
				getModel().setValue("periodnum", templateReportType.getPeriodNum(), newEntryRow);
			}
			// The multi-basedata field mirrors the entry's report type ids. afterCreateNewData
			// reads this field for the released-template check and the default view type.
			List<Long> collect = reportTypeList.stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
			getModel().setValue("reporttype", collect.toArray());
		}
		TemplateSmartGetValSetType smartGetValSetType = template.getSmartGetValSetType();
		// The smart value setting and the user list are written only when present; otherwise the
		// earlier field values stay as they were.
		if (smartGetValSetType != null){
			getModel().setValue("smartgetvalset", smartGetValSetType.getNumber());
		}
		List<Long> userIdList = template.getUserIdList();
		if(!CollectionUtils.isEmpty(userIdList)){
			getModel().setValue("user",userIdList.toArray());
		}
	}

	@Override
	public void showErrMessage(List<String> errMessageList) {
		// An empty or null list shows nothing. Two or more messages go into one dialog, joined by
		// newlines; exactly one goes into an error notification.
		if(!CollectionUtils.isEmpty(errMessageList)) {
			if(errMessageList.size() > 1) {
				getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认","TemplateManageBasePlugin_2", "tmc-fpm-formplugin"),
						errMessageList.stream().reduce((a,b) -> a + '\n' + b).orElseGet(()-> ""), MessageTypes.Default);
			} else if(errMessageList.size() == 1) {
				getView().showErrorNotification(errMessageList.get(0));
			}
		}
	}

	@Override
	public void showSuccessMessage(String successMsg) {
		// A null message shows nothing.
		if(successMsg != null){
			getView().showSuccessNotification(successMsg);
		}
	}

	@Override
	public IPageCache getCache() {
		return getView().getPageCache();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Dispatches on the operation key. baseinfoop and dimlayoutop open modal editors whose
		// callbacks use the same keys. saveandview and releaseop pass the rebuilt template to the
		// controller.
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if("baseinfoop".equals(operateKey)){
			showTemplateBaseInfoPage();
		}else if("dimlayoutop".equals(operateKey)){
			showDimLayoutPage(TemplateVOConverter.convertToDimLayoutModel(this.getModel().getDataEntity()));
		} else if("saveandview".equals(operateKey)){
			ReportTemplate template = TemplateVOConverter.convertManageDataToTemplate(this.getModel().getDataEntity(true));
			getOrCreateController().saveTemplate(template);
		} else if ("releaseop".equals(operateKey)){
			ReportTemplate template = TemplateVOConverter.convertManageDataToTemplate(this.getModel().getDataEntity(true));
			getOrCreateController().releaseTemplate(template);
		} else if ("cancelrelease".equals(operateKey)) {
			long templateId = getModel().getDataEntity(true).getLong("id");
			// An id of 0 means the template was never saved, so there is nothing to take back.
			if (templateId == 0L) {
				this.getView().showTipNotification(ResManager.loadKDString("未发布的模板不能撤销发布。",
						"TemplateManageBasePlugin_3", "tmc_fpm_formplugin"));
			} else {
				// The stored template is loaded from fpm_template and the cancelrelease operation
				// runs on that record, not on the form data.
				DynamicObject dbData = TmcDataServiceHelper.loadSingle(templateId, MetadataServiceHelper.getDataEntityType("fpm_template"));
				OperationResult cancelrelease =  TmcOperateServiceHelper.execOperate("cancelrelease", "fpm_template", new DynamicObject[] {dbData}, OperateOption.create());
				// The local release flag is reset only when the operation succeeds; on failure the
				// form is left as it was.
				if (cancelrelease.isSuccess()) {
					// 撤销发布成功，修改状态
					getModel().setValue("releasestatus", "0");
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Action ids match the ones given to CloseCallBack in showTemplateBaseInfoPage and
		// showDimLayoutPage. A null return value is ignored.
		if("baseinfoop".equals(actionId) && closedCallBackEvent.getReturnData() != null){
			TemplateBaseInfoReturnData returnData = (TemplateBaseInfoReturnData) closedCallBackEvent.getReturnData();
			TemplateBaseInfo baseInfo = returnData.getTemplateBaseInfo();
			ReportTemplate reportTemplate = TemplateVOConverter.convertManageDataToTemplate(this.getModel().getDataEntity(true));
			getOrCreateController().updateBaseInfo(reportTemplate,baseInfo);
		}else if ("dimlayoutop".equals(actionId) && closedCallBackEvent.getReturnData() != null){
			TemplateLayout returnData = (TemplateLayout) closedCallBackEvent.getReturnData();
			ReportTemplate reportTemplate = TemplateVOConverter.convertManageDataToTemplate(this.getModel().getDataEntity(true));
			getOrCreateController().updateDimLayout(reportTemplate,returnData);
		}else if("pagedimmembertext".equals(actionId)){
			// This id is the callback id passed to DimMemberHelper in click(); a null return is
			// handled inside fillMemberInfo.
			TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) closedCallBackEvent.getReturnData();
			fillMemberInfo(returnData);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// The test button runs the same path as opening in ADDNEW mode, so it depends on the same
		// custom params.
		if("btnnewtest".equals(itemKey)){
			createNewTemplate();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Builds the member picker for the current page dimension row, preselecting the members
		// already chosen.
		if("pagedimmembertext".equals(key)){
			DynamicObject dimObj = (DynamicObject) getModel().getValue("pagedim");
			Object modelId = ((DynamicObject) getModel().getValue("model")).getPkValue();
			Object templateType = getModel().getValue("templatetype");
			DynamicObjectCollection memberColl = (DynamicObjectCollection) getModel().getValue("pagedimmember");
			List<Object> selectedIdList = memberColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
			DimsionEnums dimEnum = DimsionEnums.getDimsionByNumber(dimObj.getString("basedata"));
			TreeDataSelectedCascadeType treeDataSelectedCascadeType = null;
			TreeDataSelectedType treeDataSelectedType = TreeDataSelectedType.NOTREESTRU;
			// Subject dimensions in fixed templates get a tree with half-cascade to parent. Every
			// other case gets a flat list with no cascade.
			if (DimsionEnums.SUBJECT == dimEnum && TemplateTypeEnum.FIXED.getValue().equals(templateType)){
				treeDataSelectedCascadeType = TreeDataSelectedCascadeType.HALFCASCADE_TOPARENT;
				treeDataSelectedType = TreeDataSelectedType.DEFAULT;
			}
			DimMemberHelper.buildMemberTreeCustomF7(dimEnum, Long.valueOf(modelId.toString()), this, "pagedimmembertext",selectedIdList,treeDataSelectedCascadeType, treeDataSelectedType);
		}
	}

	/**
	 * A templateId param means copy that template; otherwise the base info param is required.
	 */
	protected void createNewTemplate(){
		ITemplateManageController contr = getOrCreateController();
		FormShowParameter sp = this.getView().getFormShowParameter();
		Object templateIdObj = sp.getCustomParam("templateId");
		if(templateIdObj != null){
			contr.copyTemplate((Long) templateIdObj);
			return;
		}else {
			JSONObject baseInfoJson = (JSONObject) sp.getCustomParam(TemplateBaseInfo.class.getName());
			if(baseInfoJson == null){
				// Without either param there is nothing to build from, so the call fails with
				// IllegalArgumentException.
				throw new IllegalArgumentException();
			}
			// A round-trip through a JSON string turns the generic JSONObject into a typed
			// TemplateBaseInfo.
			TemplateBaseInfo baseInfo = JSONObject.parseObject(JSON.toJSONString(baseInfoJson),TemplateBaseInfo.class);
			contr.newTemplate(baseInfo);
		}
	}
	protected void loadTemplate(Long templateId){
		getOrCreateController().loadTemplate(templateId);
	}

	/**
	 * Controller is created on first use.
	 */
	protected ITemplateManageController getOrCreateController(){
		if(controller == null){
			controller = new TemplateManageController(this);
		}
		return controller;
	}

	private void showTemplateBaseInfoPage(){
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("fpm_templatebaseinfo");
		showParameter.setAppId("fpm");
		showParameter.setStatus(OperationStatus.EDIT);
		// Tells the base info form which plugin opened it.
		showParameter.setCustomParam("source", TemplateManageBasePlugin.class.getName());
		// The base info is taken from the current data entity, so unsaved edits are what the
		// dialog shows.
		showParameter.setCustomParam(TemplateBaseInfo.class.getName(), TemplateVOConverter.convertToBaseInfoModel(this.getModel().getDataEntity(true)));
		showParameter.setCloseCallBack(new CloseCallBack(this, "baseinfoop"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	protected void showDimLayoutPage(TemplateLayout layout){
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("fpm_dimlayout");
		showParameter.setAppId("fpm");
		showParameter.setStatus(OperationStatus.EDIT);
		// The layout is passed as a JSON string, together with the model's primary key read from
		// the model field.
		showParameter.setCustomParam(TemplateLayout.class.getName(), JSON.toJSONString(layout));
		showParameter.setCustomParam("modelId", ((DynamicObject)(this.getModel().getValue("model"))).getPkValue());
		showParameter.setCloseCallBack(new CloseCallBack(this, "dimlayoutop"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}
	private void fillMemberInfo(TreeDataSelectedReturnData returnData) {
		if (returnData != null) {
			// Tree ids come back as strings and are parsed to Long; a non-numeric id throws
			// NumberFormatException.
			List<Long> selectedPkList = returnData.getRightTreeIdSet().stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
			getModel().setValue("pagedimmember", selectedPkList.toArray());
			// The resolved members are read back to build the comma-joined name text, as in
			// updatePageDim; the writes go to the current entry row.
			DynamicObjectCollection memberColl = (DynamicObjectCollection) getModel().getValue("pagedimmember");
			List<String> selectedNameList = memberColl.stream().map(i -> i.getString("fbasedataid.name")).collect(Collectors.toList());
			getModel().setValue("pagedimmembertext", String.join(",",selectedNameList));
			getView().updateView("pagedimentry");
		}
	}

	protected void initViewReportTypeF7(){
		BasedataEdit viewReportType = this.getControl("viewreporttype");
		// The filter is built when the F7 opens, so it reflects the entry rows at that moment
		// rather than at registration.
		viewReportType.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			DynamicObjectCollection reportType = (DynamicObjectCollection) getModel().getDataEntity(true).get("reporttypeentry");
			List<Long> idList = reportType.stream().map(o -> o.getDynamicObject("e_reporttype")).map(o -> o.getLong("id")).collect(Collectors.toList());
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", idList));
		});
	}
}
