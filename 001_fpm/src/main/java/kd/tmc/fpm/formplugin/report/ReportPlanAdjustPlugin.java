/*
 * Runs the plan adjustment bill form, whose body is a spreadsheet showing one of the bill's
 * original budget reports at a time. When data is bound, the ids in originalreportids fill a card
 * entry with the main report first and selected, and a lazily created controller loads that
 * report's adjustment data, then calls back into this view through refreshPageDim, refreshBook and
 * updateCell. Spreadsheet edits are checked against the Book buffered in the page cache and
 * written back through the controller. Submit and audit are stopped for a confirm dialog and run
 * again from confirmCallBack. Page cache keys carry state between requests: the selected report, a
 * first-selection flag, column markers, table extent, the page-dimension mapping and data waiting
 * for a confirm.
 */
package kd.tmc.fpm.formplugin.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportChangeCheckHelper;
import kd.tmc.fpm.business.mvc.controller.IPlanChangeManageController;
import kd.tmc.fpm.business.mvc.controller.impl.PlanChangeManageController;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.generator.InitialToolbarAndRightKeyItemGenerator;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.command.generator.UpdateCellInfoGenerator;
import kd.tmc.fpm.business.spread.update.CellValueUpdateFactory;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.cache.impl.PageBookCacheImpl;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.helper.FpmPageCacheHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.helper.ReportShowHelper;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.plugin.AbstractSpreadPlugin;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 预算调整单
 */
public class ReportPlanAdjustPlugin extends AbstractSpreadPlugin implements IPlanChangeManageView {
	private static final String MAIN_REPORT_NUMBER = "MAIN_REPORT_NUMBER";
	/**
	 * Page cache key set to "Y" when the card entry is rebuilt, so the row click that selecting
	 * the first card triggers only resets the menus and does not load the report again; that click
	 * sets it back to "N".
	 */
	private static final String INIT_REPORT_FIRST = "INIT_REPORT_FIRST";
	/**
	 * Page cache key holding the card report id last read by getReportId;
	 * switchParamLoadChangeReport compares against it to skip reloading when the same card is
	 * clicked again.
	 */
	private static final String OLD_REPORT_ID = "OLD_REPORT_ID";



	/**
	 * Key of the spreadsheet control; spreadF7LookUpData also sends setLookupData to this control.
	 */
	protected String getSpreadKey() {
		return "spreadap";
	}

	/**
	 * Two or more messages are joined with newlines into one dialog, and a single message becomes
	 * an error notification. A null or empty list shows nothing.
	 */
	public void showErrMessage(List<String> errMessageList) {
		if (!CollectionUtils.isEmpty(errMessageList)) {
			if (errMessageList.size() > 1) {
				getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认", "ReportPlanPlugin_1", "tmc-fpm-formplugin", new Object[0]),
						errMessageList.stream().reduce((a, b) -> a + '\n' + b).orElseGet(() -> ""), MessageTypes.Default);
			} else if (errMessageList.size() == 1) {
				this.getView().showErrorNotification(errMessageList.get(0));
			}
		}
	}

	/**
	 * A null message is ignored here and in showWarnMessage.
	 */
	public void showSuccessMessage(String successMessage) {
		if (null != successMessage) {
			this.getView().showSuccessNotification(successMessage);
		}
	}

	public void showWarnMessage(String warnMessage) {
		if (null != warnMessage) {
			this.getView().showTipNotification(warnMessage);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{"refreshreport", "refreshimg"});
		addCardEntryListener();
		// The page-dimension mapping and body system id are cached by refreshPageDim, so these F7
		// filters are only attached on requests after a report has been loaded into the page.
		String mapperInfoStr = getView().getPageCache().get("page_dim_mapping_cache");
		String sysId = getView().getPageCache().get("system_id_cache");
		Map<String, TemplateDim> mapperInfo = FpmSerializeUtil.deserialize(mapperInfoStr, Map.class);

		// The loop runs only when a mapping was cached. Each listener captures its own map entry,
		// so every page-dimension field filters by its own template dimension.
		if (EmptyUtil.isNoEmpty(mapperInfo)) {
			Set<Map.Entry<String, TemplateDim>> entries = mapperInfo.entrySet();
			for (Map.Entry<String, TemplateDim> entry : entries) {
				final BasedataEdit pageDim = this.getControl(entry.getKey());
				pageDim.addBeforeF7SelectListener(beforeF7SelectEvent -> {
					TemplateDim templateDim = entry.getValue();
					ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
					// The list shows only members of the cached body system (0 when no id is
					// cached), of the dimension's type and inside the template's member scope.
					QFilter filter = new QFilter("bodysystem", "=", Optional.ofNullable(sysId).map(Long::valueOf).orElseGet(() -> 0L));
					filter.and("dimtype", "=", templateDim.getDimType().getNumber());
					filter.and("id", "in", templateDim.getMemberScope());
					showParameter.getListFilterParameter().setFilter(filter);
					showParameter.setShowTitle(false);
					showParameter.setCaption(ResManager.loadKDString("%s成员",
							"DimensionManagerList_3", "tmc-fpm-formplugin", templateDim.getDimensionName()));
				});
			}
		}

		BasedataEdit detailPeriod = this.getControl("detailperiod");
		// The detail period list is limited to enabled periods of the bill's body system and
		// report type whose parent is the bill's report period. bodysys, reportperiod and
		// reporttype must be filled in when the list opens.
		detailPeriod.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			DynamicObject system = this.getModel().getDataEntity().getDynamicObject("bodysys");
			QFilter filter = new QFilter("bodysystem", "=", system.getPkValue());
			DynamicObject reportPeriodDy = this.getModel().getDataEntity().getDynamicObject("reportperiod");
			filter.and(new QFilter("parent", "=", reportPeriodDy.getPkValue()));
			DynamicObject reportType = this.getModel().getDataEntity().getDynamicObject("reporttype");
			filter.and("reporttype", "=", reportType.getPkValue());
			filter.and("enable", "=", "1");
			showParameter.getListFilterParameter().setFilter(filter);
			showParameter.setShowTitle(false);
		});
		addClickListeners(new String[]{"reportplanadjustbill"});
	}

	/**
	 * A row click switches the spreadsheet to the clicked report. A hyperlink click opens that
	 * report read-only in a modal window.
	 */
	private void addCardEntryListener() {
		CardEntry cardEntry = this.getControl("card_entryentity");
		cardEntry.addRowClickListener(new RowClickEventListener() {
			public void entryRowClick(RowClickEvent evt) {
				int row = evt.getRow();
				int[] selectRows = cardEntry.getSelectRows();
				// If the click leaves more than one card selected, the selection is reset to the
				// clicked card and nothing is loaded on this click.
				if (selectRows.length != 1) {
					// 取消选择多条
					cardEntry.clearEntryState();
					cardEntry.selectCard(row);
					return;
				}
				final DynamicObjectCollection entryEntity = ReportPlanAdjustPlugin.this.getModel().getEntryEntity("card_entryentity");
				Long reportId = ((DynamicObject) entryEntity.get(row)).getLong("cardreportid");
				// The full report is loaded to read its template type, which decides the extra
				// right-click menu items.
				DynamicObject report = TmcDataServiceHelper.loadSingle(reportId, EntityMetadataCache.getDataEntityType("fpm_report"));
				// 从主表变为附表时需要重新设置菜单
				initSpreadJSComponent(report);
				// The first row click after initCardEntryEntityAndGetDefaultReport selects card 0
				// is consumed here. Its callers, afterBindData and updateCardView, load the report
				// themselves, so only the menus are reset.
				if (Objects.equals(ReportPlanAdjustPlugin.this.getPageCache().get(INIT_REPORT_FIRST), "Y")) {
					ReportPlanAdjustPlugin.this.getPageCache().put(INIT_REPORT_FIRST, "N");
					return;
				}

				// The "reportname" option releases the controller and loads the newly selected
				// report without page-dimension members. It does nothing when the card's report id
				// equals the one cached under OLD_REPORT_ID.
				ReportPlanAdjustPlugin.this.switchParamLoadChangeReport("reportname", false);
			}
		});
		cardEntry.addHyperClickListener(hyperLinkClickEvent -> {
			int rowIndex = hyperLinkClickEvent.getRowIndex();
			int[] selectRows = cardEntry.getSelectRows();
			// 取消选择多行
			if (selectRows.length > 1) {
				cardEntry.clearEntryState();
				cardEntry.selectCard(rowIndex);
			}

			DynamicObjectCollection entryEntity1 = getModel().getEntryEntity("card_entryentity");
			DynamicObject dynamicObject = entryEntity1.get(rowIndex);
			Long reportId = dynamicObject.getLong("cardreportid");

			// 设置预算表单显示
			FormShowParameter showParameter = new FormShowParameter();
			// Opens fpm_reportplan in view status in a modal window and passes the card's report
			// id as the report_id custom parameter.
			showParameter.setAppId("fpm");
			showParameter.setStatus(OperationStatus.VIEW);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setFormId("fpm_reportplan");
			showParameter.setCustomParam("report_id", reportId);
			showParameter.setHasRight(true);
			this.getView().showForm(showParameter);
		});
	}

	/**
	 * Submit is always cancelled here and, after a yes, run again from confirmCallBack under the
	 * key "submit". Audit is cancelled only when the available-amount check fails. A page cache
	 * flag lets the repeated audit pass this check.
	 */
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();
		switch (key) {
			case "submitadjustplan":
				String adjustReason = (String) this.getModel().getValue("adjustreason");
				// An empty reason cancels with a tip. Otherwise a confirm with callback id
				// "submit" is shown and the operation is still cancelled, so submitting happens
				// only from the callback.
				if (StringUtils.isEmpty(adjustReason)) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写调整原因",
							"ReportPlanAdjustPlugin_2", "tmc-fpm-formplugin", new Object[0]));
					args.setCancel(true);
				} else {
					String notifyMessage = ResManager.loadKDString("提交前请确认主附表中所需调整的资金计划科目均已调整，是否继续提交？", "ReportPlanAdjustPlugin_2",
							"tmc-fpm-formplugin", new Object[0]);
					this.getView().showConfirm("", notifyMessage, MessageBoxOptions.YesNo,
							ConfirmTypes.Default, new ConfirmCallBackListener("submit", this));
					args.setCancel(true);
				}
				break;
			case "audit":
				// "1" means the user already confirmed the warning in confirmCallBack. The flag is
				// reset to "0" and the check is skipped, so the repeated audit does not raise the
				// same confirm again.
				String confirmAudit = getView().getPageCache().get("confirmAudit");
				if("1".equals(confirmAudit)){
					getView().getPageCache().put("confirmAudit","0");
					break;
				}
				// Reloads this bill by its id for the check. A false left value means an adjusted
				// available amount needs attention, and the right value is the text shown before
				// the "continue?" question.
				DynamicObject[] ids = TmcDataServiceHelper.load(new Object[]{this.getModel().getValue("id")}, MetadataServiceHelper.getDataEntityType("fpm_reportplan_adjust"));
				Pair<Boolean, String> checkResult = ReportChangeCheckHelper.checkAdjustedAvailableAmt(Arrays.asList(ids));
				if (!checkResult.getLeft()) {
					String msg = checkResult.getRight() + ResManager.loadKDString("是否继续？", "ReportPlanAdjustPlugin_3",
							"tmc-fpm-formplugin", new Object[0]);
					this.getView().showConfirm("", msg, MessageBoxOptions.YesNo,
							ConfirmTypes.Default, new ConfirmCallBackListener("audit", this));
					args.setCancel(true);
				}
				break;
			default:
				break;
		}
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// 操作成功后按操作标识执行保存或查看主表
		if (operationResult != null && operationResult.isSuccess()) {
			switch (operateKey) {
				case "saveadjustplan":
					convertHeadAndDoSave();
					break;
				case "upsearch":
					trackUp();
					break;
				default:
					break;
			}
		}
	}


	@Override
	public void afterBindData(EventObject e) {
		// initAdjustParamInfo must run first: it builds the card entry and selects card 0, which
		// getReportId reads next. When no card is selected getReportId returns "0", which still
		// parses.
		super.afterBindData(e);
		// 初始化UI界面上参数控件的内容
		initAdjustParamInfo();
		// 加载调整单数据
		Long adjustId = Optional.ofNullable(this.getModel().getDataEntity().getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
		// 加载预算数据
		Long reportId = Long.parseLong(getReportId());// 预算表id
		this.getOrCreateReportController().load(adjustId, reportId, this.getView().getPageId());

		String originalReportIds = (String) this.getModel().getValue("originalreportids");
		// Fills reportplanadjustbill with the bill numbers of the original reports joined by ";".
		// For example, ids "11,12" whose reports have numbers A and B give "A;B", in the order the
		// load returns them.
		if (StringUtils.isNotBlank(originalReportIds)) {
			Object[] originalReportIdArr = Arrays.stream(originalReportIds.split(",")).map(Long::valueOf).toArray();
			DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_report"
					, String.join(",", "id", "billno")
					, new QFilter[]{new QFilter("id", "in", originalReportIdArr)});
			this.getModel().setValue("reportplanadjustbill", Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getString("billno")).collect(Collectors.joining(";")));
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
			case "refreshreport":
			// Both refresh controls run the same save-then-reload path.
			case "refreshimg":
				// 暂存状态下先保存，再刷新报表
				saveAndRefresh();
				break;
			default:
				break;
		}
	}

	/**
	 * The header is saved only while the bill is in staged status. The reload always runs, with
	 * the current page-dimension members, even when the selected report has not changed.
	 */
	private void saveAndRefresh() {
		if (checkRequire()) {
			convertHeadAndDoSave();
		}
		switchParamLoadChangeReport("", true);
	}

	/**
	 * True only when billstatus equals the staged status number.
	 */
	private boolean checkRequire() {
		String status = this.getModel().getDataEntity().getString("billstatus");
		if (!Objects.equals(status, BillStatus.STAGE.getNumber())) {
			return false;
		}
		return true;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String changeKey = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first change in the set is read; the form handles one value per event for these
		// fields.
		Object newValue = changeData[0].getNewValue();
		changeData[0].getOldValue();
		switch (changeKey) {
			case "adjustreference":
				// A null value becomes "", and splitting it gives a one-element set holding "",
				// which matches no refer index.
				String newVal = Optional.ofNullable(newValue).map(o -> o.toString()).orElseGet(() -> "");
				Set<String> newSets = Arrays.stream(newVal.split(",")).collect(Collectors.toSet());
				// Choosing adjusted available amount also adds lock amount and real amount. For
				// example, a selection holding only that value becomes a set of three values,
				// joined by "," in the set's iteration order, not the order picked.
				if (EmptyUtil.isNoEmpty(newSets) && newSets.contains(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue())) {
					newSets.add(PlanChangeReferIndex.LOCKAMT.getValue());
					newSets.add(PlanChangeReferIndex.REALAMT.getValue());
					this.getModel().setValue("adjustreference", newSets.stream().collect(Collectors.joining(",")));
				}
				// The refer selection and the display-only fields below reset the data-changed
				// flag, so editing them does not mark the bill as modified.
				getModel().setDataChanged(false);
				break;
			case "custompagemember1":
			case "custompagemember2":
			case "reportplanadjustbill":
			case "detailperiod":
			case "amountunit":
			case "cardreportname":
			case "cardreportnumber":
			case "cardreportid":
				getModel().setDataChanged(false);
				break;
			default:
				break;
		}
	}

	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		if (Objects.isNull(formShowParameter)) {
			return;
		}
		Long recordId = (Long) formShowParameter.getCustomParam("report_id");
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(recordId, "fpm_reportplan_adjust");
		String originalReportIds = dynamicObject.getString("originalreportids");
		if (StringUtils.isNotBlank(originalReportIds)) {
			Object[] originalReportIdArr = Arrays.stream(originalReportIds.split(",")).map(Long::valueOf).toArray();
			DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_report"
					, String.join(",", "id", "billno")
					, new QFilter[]{new QFilter("id", "in", originalReportIdArr)});
			dynamicObject.set("reportplanadjustbill", Arrays.stream(dynamicObjects).map(dy -> dy.getString("billno")).collect(Collectors.joining(";")));
		}
		e.setDataEntity(dynamicObject);
	}


	/**
	 * 接口实现方法起始
	 */
	public void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate) {
		Map<String, TemplateDim> mapper = new HashMap<>(16);
		List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
		for (int i = 0; i < pageDimList.size(); i++) {
			// Index 0 maps to custompagemember1 and index 1 to custompagemember2.
			String pageDimSign = String.format("custompagemember%s", i + 1);
			final TemplateDim templateDim = pageDimList.get(i);
			mapper.put(pageDimSign, templateDim);
		}
		this.getView().setVisible(false, new String[]{"custompagemember1", "custompagemember2"});
		for (ReportCalcVal reportCalcVal : reportCalcVals) {
			Long id = Long.valueOf(reportCalcVal.getValue().toString());
			Set<Map.Entry<String, TemplateDim>> entrys = mapper.entrySet();
			for (Map.Entry<String, TemplateDim> entry : entrys) {
				final String sign = entry.getKey();
				List<Long> ids = entry.getValue().getMemberScope();
				DynamicObject reportorg = (DynamicObject) getModel().getValue("reportorg");
				if (ids.contains(id)) {
					// A member equal to the reporting org stays hidden but its value is still set.
					// For example, with org id 100 and value 100 in scope, bool is true, so the
					// field is hidden.
					boolean bool = id.compareTo(Long.valueOf(reportorg.getPkValue().toString())) == 0;
					this.getView().setVisible(!bool, new String[]{sign});
					BasedataEdit control = this.getControl(sign);
					control.setCaption(new LocaleString(entry.getValue().getDimensionName()));
					if (isChange) {
						TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), sign, id);
					} else {
						this.getView().getModel().setValue(sign, id);
					}
					// Page-member values come from the report, so the bill is not marked as
					// changed.
					this.getModel().setDataChanged(false);
					break;
				}
			}
		}
		getView().getPageCache().put("page_dim_mapping_cache", FpmSerializeUtil.serialize(mapper));
		getView().getPageCache().put("system_id_cache", reportTemplate.getSystemId().toString());
	}

	/**
	 * The three fixed columns always come first, then the selected refer indexes in stored order
	 * with blanks skipped. For example, "A, ,B" yields current plan, adjust, after-adjust, A, B.
	 * Detail periods are read from the multi-select field's base data ids.
	 */
	public PlanChangeHeader getReferIndex() {
		List<PlanChangeReferIndex> referIndexs = new ArrayList<>();
		referIndexs.add(PlanChangeReferIndex.CURRENTPLANAMT);// 当前预算金额
		referIndexs.add(PlanChangeReferIndex.ADJUSTAMT); // 调整金额
		referIndexs.add(PlanChangeReferIndex.AFTERADJUSTAMT);// 调整后金额
		PlanChangeHeader changeHeader = new PlanChangeHeader();
		Object adjustRefer = this.getModel().getValue("adjustreference");
		if (EmptyUtil.isNoEmpty(adjustRefer)) {
			String[] refers = adjustRefer.toString().split(",");
			for (String refer : refers) {
				if (EmptyUtil.isNoEmpty(refer.trim())) {
					referIndexs.add(PlanChangeReferIndex.findRefer(refer.trim()));
				}
			}
		}
		changeHeader.setReferIndexS(referIndexs);
		DynamicObjectCollection detailPeriods = this.getModel().getDataEntity().getDynamicObjectCollection("detailperiod");
		if (EmptyUtil.isNoEmpty(detailPeriods)) {
			List<Long> detailPeriodIds = detailPeriods.stream().filter(Objects::nonNull)
					.map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
			changeHeader.setDetailPeriods(detailPeriodIds);
		}
		return changeHeader;
	}


	/**
	 * Lets the controller use this page's cache.
	 */
	public IPageCache getCache() {
		return this.getView().getPageCache();
	}

	/**
	 * A null book shows an error and leaves the spreadsheet and cache unchanged.
	 */
	public void refreshBook(Book book) {
		if (null == book) {
			String msg = ResManager.loadKDString("当前计划调节表没有数据，无法进行加载预览。", "ReportPlanAdjustPlugin_0", "tmc-fpm-formplugin",
					new Object[0]);
			showErrMessage(Collections.singletonList(msg));
			return;
		}
		// The column markers must be cached before dealCellStyle, which reads them back from the
		// page cache.
		markFlagOfCol(book);
		// The extent of the table last shown on this page, 0 when none, is passed to the
		// initialization generator.
		int maxRow = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "currenttable_maxrow_cache", Integer.class)).map(o -> o).orElseGet(() -> 0);
		int maxCol = Optional.ofNullable(FpmPageCacheHelper.getCacheData(this.getView(), "currenttable_maxcol_cache", Integer.class)).map(o -> o).orElseGet(() -> 0);
		List<Integer> maxRows = Sheet.generateIntegerNumByScope(maxRow);
		List<Integer> maxCols = Sheet.generateIntegerNumByScope(maxCol);
		// 处理cell的样式
		dealCellStyle(book.getSheet().getCellList());
		ISpreadCommand spreadCommand = new ReportInitializationGenerator(maxRows, maxCols)
				.generatorChain(getSpreadCommandInvoker(), book);
		spreadCommand.execCommand();
		// 报表初始化的时候，更新单元格中当前表格的最大行与最大列
		FpmPageCacheHelper.setCacheData(this.getView(), "currenttable_maxrow_cache", book.getSheet().getRows().stream().max(Integer::compareTo).get());
		FpmPageCacheHelper.setCacheData(this.getView(), "currenttable_maxcol_cache", book.getSheet().getCols().stream().max(Integer::compareTo).get() );
		// 缓存book数据
		PageBookCacheImpl bookCache = createBookCache("refreshBook-method");
		bookCache.bufferBook(book);
	}

	/**
	 * Cells coming from the controller take their type from the cached cell at the same position,
	 * so every such cell must already exist in the cached book. The cache is updated before
	 * styling and before pushing the cells to the spreadsheet.
	 */
	public void updateCell(List<Cell> cells) {
		// 获取页面缓存中的book
		PageBookCacheImpl bookCache = createBookCache("updateCell");
		for (Cell cell : cells) {
			Cell originCell = bookCache.getCellByRowAndCol(cell.getRow(), cell.getCol());
			// 更新单元格时单元格类型不会变化, 所以可作此赋值操作(且只能在此处赋值)
			cell.setCellType(originCell.getCellType());
		}
		bookCache.updateBook(cells);
		dealCellStyle(cells);
		ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, true)
				.generatorChain(getSpreadCommandInvoker(), cells);
		spreadCommand.execCommand();
	}

	/**
	 * Runs in two passes. Edits on existing F7, dropdown or multi-type cells are copied through
	 * the controller with their new values. All other existing, non-summary cells are updated
	 * against the cached cell. Edits outside the cached book only widen the recorded table extent.
	 */
	public void cellValueUpdate(List<CellValueEvent> events) {
		super.cellValueUpdate(events);
		// 获取页面缓存中的book
		PageBookCacheImpl bookCache = createBookCache("cellValueUpdate");
		List<Cell> copyDataBaseCellSources = events.stream().filter(Objects::nonNull)
				.filter(o -> {
					Cell originCell = bookCache.getCellByRowAndCol(o.getCell().getRow(), o.getCell().getCol());
					// 只处理已存在的F7、下拉框、多类型控件单元格
					if (EmptyUtil.isEmpty(originCell)) {
						return false;
					}
					CellTypeEnum cellType = originCell.getCellType();
					return cellType == CellTypeEnum.F7WIDGET || CellTypeEnum.DOWNBOXWIDGET == cellType || CellTypeEnum.MUTITYPEWIDGET == cellType;

				}).map(o -> new Cell(o.getCell().getRow(), o.getCell().getCol(), o.getNewValue())).collect(Collectors.toList());
		if (EmptyUtil.isNoEmpty(copyDataBaseCellSources)) {
			this.getOrCreateReportController().copy(copyDataBaseCellSources);
		}

		// 原始单元格不存在时，按其行列更新缓存中的最大行与最大列
		int maxRow = FpmPageCacheHelper.getCacheData(this.getView(), "currenttable_maxrow_cache", Integer.class);
		int maxCol = FpmPageCacheHelper.getCacheData(this.getView(), "currenttable_maxcol_cache", Integer.class);
		List<CellUpdateResult> cellUpdateResults = new ArrayList<>(events.size());
		for (CellValueEvent event : events) {
			Cell originCell = bookCache.getCellByRowAndCol(event.getCell().getRow(), event.getCell().getCol());
			if (EmptyUtil.isEmpty(originCell)) {
				// For example, with cached maxRow 20, an edit at row 25 outside the book raises
				// maxRow to 25, while one at row 10 leaves it at 20.
				maxRow = event.getCell().getRow() < maxRow ? maxRow : event.getCell().getRow();
				maxCol = event.getCell().getCol() < maxCol ? maxCol : event.getCell().getCol();
				continue;
			}
			CellTypeEnum cellType = originCell.getCellType();
			// 控件类单元格与汇总单元格不做值更新
			if (cellType == CellTypeEnum.F7WIDGET || CellTypeEnum.DOWNBOXWIDGET == cellType || CellTypeEnum.MUTITYPEWIDGET == cellType || originCell.isSummary()) {
				continue;
			}
			try {
				CellUpdateResult updateCellInfo = null;
				// 前端SpreadJS控件视图已经改变，缓存Book视图未改变;
				updateCellInfo = CellValueUpdateFactory
						.createCellValueUpdateInstance(event, originCell).update();
				cellUpdateResults.add(updateCellInfo);
			} catch (Exception e) {
				throw new KDBizException(e.getMessage());
			}
		}


		// Only results carrying an error message are shown to the user.
		List<String> failureMsgs = cellUpdateResults.stream()
				.filter(Objects::nonNull)
				.filter(o -> EmptyUtil.isNoEmpty(o.getErrMsg()))
				.map(CellUpdateResult::getErrMsg)
				.collect(Collectors.toList());

		// 展示错误提示信息
		this.showErrMessage(failureMsgs);
		// 将已经成功更新被缓存的单元格更新至数据库中
		List<Cell> updateCells = cellUpdateResults.stream()
				.filter(Objects::nonNull)
				.map(CellUpdateResult::getCell)
				.collect(Collectors.toList());
		// 数据库更新
		if (EmptyUtil.isNoEmpty(updateCells)) {
			// The list keeps every non-null result's cell, so a result is written whenever the
			// update returned one.
			this.getOrCreateReportController().update(updateCells);
		}
		// The extent is stored after the writes, including rows and columns from edits outside the
		// book.
		FpmPageCacheHelper.setCacheData(this.getView(), "currenttable_maxrow_cache", maxRow);
		FpmPageCacheHelper.setCacheData(this.getView(), "currenttable_maxcol_cache", maxCol);
	}

	public void pageRelease(EventObject e) {
		// Lets the controller release what it holds for this page when the page closes.
		super.pageRelease(e);
		this.getOrCreateReportController().release();
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String key = event.getActionId();
		// Handles the list opened by spreadF7Click. Only the first selected row is used. The cell
		// comes from the page cache written there, and its widget value names the entity the id
		// belongs to.
		if ("spreadjs_f7winclose_callback".equals(key)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
			if (returnData == null || returnData.size() == 0) {
				return;
			}
			Long id = (Long) returnData.getPrimaryKeyValues()[0];
			Cell cell = FpmSerializeUtil.deserialize(this.getPageCache().get("cell_pagecache"), Cell.class);
			DynamicObject selectDataDy = BusinessDataServiceHelper.loadSingle(id, cell.getWidgetValue().toString(),
					"id,name");
			// The name is shown in the cell, while the id is kept as both value and new value
			// before saving.
			cell.setDisplayValue(selectDataDy.getString("name"));
			cell.setNewValue(id); // 将选中数据的id更新至缓存中
			cell.setValue(id);
			this.getOrCreateReportController().update(Collections.singletonList(cell));
		}
	}

	/**
	 * The whole event is cached because the user's answer arrives in a later request. Rows are
	 * shown 1-based, so rows [0, 2] read "1,3".
	 */
	public void deleteRows(AskExecuteEvent event) {
		super.deleteRows(event);
		List<Integer> rows = (List<Integer>) event.getParams();
		this.getView().getPageCache().put("deleteRows", FpmSerializeUtil.serialize(event));
		this.getView()
				.showConfirm("", ResManager.loadKDString("确定删除%s行(标头行不删除)吗?",
						"ReportPlanPlugin_7", "tmc-fpm-formplugin", rows.stream().map(o -> String.format("%s", o + 1)).collect(Collectors.joining(","))), MessageBoxOptions.YesNo,
						ConfirmTypes.Default, new ConfirmCallBackListener("deleteRows", this));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		MessageBoxResult result = event.getResult();
		// Rows are deleted only on yes, using the event cached by deleteRows.
		if ("deleteRows".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
			AskExecuteEvent askEvent = (AskExecuteEvent) FpmSerializeUtil
					.deserialize(this.getView().getPageCache().get("deleteRows"), AskExecuteEvent.class);
			this.getOrCreateReportController().deleteRows((List<Integer>) askEvent.getParams());
		}
		// The header is saved before submit so the submitted bill carries the current header. The
		// key "submit" differs from "submitadjustplan", so beforeDoOperation does not ask again.
		// The cards and report are then rebuilt.
		if (Objects.equals(callBackId, "submit") && MessageBoxResult.Yes.equals(result)) {
			convertHeadAndDoSave();
			getView().invokeOperation("submit");
			updateCardView();
		}
		if (Objects.equals(callBackId, "audit") && MessageBoxResult.Yes.equals(result)) {
			// The flag lets the repeated audit skip the available-amount check in
			// beforeDoOperation.
			getView().getPageCache().put("confirmAudit","1");
			getView().invokeOperation("audit");
			updateCardView();
		}
	}

	/**
	 * 提交或审核后刷新卡片分录与报表
	 */
	private void updateCardView() {
		// Without originalreportids nothing is refreshed.
		Optional<String> originReportIdsOP = Optional.ofNullable(this.getModel().getDataEntity().getString("originalreportids"));
		if (!originReportIdsOP.isPresent()) {
			return;
		}
		String reportIds = originReportIdsOP.get();
		List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList()
				: Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());

		final DynamicObject[] reports = TmcDataServiceHelper.load(originalReportIdList.toArray(new Long[]{}),
				EntityMetadataCache.getDataEntityType("fpm_report"));
		// Rebuilding the cards marks the next row click as the first one, and the reload below
		// uses the page-dimension members and runs even for the same report.
		initCardEntryEntityAndGetDefaultReport(reports);
		switchParamLoadChangeReport("", true);
	}


	/**
	 * Opens a list of the entity named by the cell's widget value and adds the controller's
	 * filters for that cell, with no search text. The cast holds because
	 * getOrCreateReportController only creates PlanChangeManageController. Cells without a widget
	 * value open nothing.
	 */
	public void spreadF7Click(int row, int col) {
		Cell cell = createBookCache("spreadF7Click").getCellByRowAndCol(row, col);
		if (cell == null) {
			return;
		}
		final String billSign = Optional.ofNullable(cell.getWidgetValue())
				.map(o -> o.toString())
				.orElseGet(() -> null);
		if (EmptyUtil.isEmpty(billSign)) {
			return;
		}

		ListShowParameter spreadJSF7ListForm = ShowFormHelper.createShowListForm(billSign, false);
		String spreadJSCloseKey = "spreadjs_f7winclose_callback";
		CloseCallBack callBack = new CloseCallBack(this, spreadJSCloseKey);
		spreadJSF7ListForm.setCloseCallBack(callBack);
		List<QFilter> filters = spreadJSF7ListForm.getListFilterParameter().getQFilters();
		// 追加单元格对应的F7过滤条件
		List<QFilter> f7Filters = ((PlanChangeManageController) this.getOrCreateReportController()).getF7Filter(row, col, null);
		filters.addAll(f7Filters);
		this.getView().showForm(spreadJSF7ListForm);
		// The cell is cached so closedCallBack, in a later request, knows which cell to fill.
		this.getPageCache().put("cell_pagecache", FpmSerializeUtil.serialize(cell));
	}

	// 处理弹出F7数据，控件选择跳转展示，下拉框、多选 单值选择
	public void spreadF7LookUpData(LookUpDataArgs args) {
		Cell cell = createBookCache("spreadF7LookUpData").getCellByRowAndCol(args.getR(), args.getC());
		if (cell == null) {
			return;
		}
		CellTypeEnum cellType = cell.getCellType();
		List<Object> params = null;
		if (cellType == CellTypeEnum.F7WIDGET) {
			Object billSign = cell.getWidgetValue();
			if (billSign == null || billSign.toString().isEmpty()) {
				return;
			}
			List<QFilter> f7Filters = ((PlanChangeManageController) this.getOrCreateReportController()).getF7Filter(args.getR(), args.getC(), args.getValue().trim());
			DynamicObjectCollection elements = QueryServiceHelper.query(billSign.toString(), "id,number,name"
					, f7Filters.toArray(new QFilter[0]));
			params = new ArrayList<>(elements.size());
			for (DynamicObject element : elements) {
				List<Object> param = new ArrayList<>();
				param.add(element.getString("id"));
				param.add(element.getString("number"));
				param.add(element.getString("name"));
				params.add(param);
			}
		} else if (cellType == CellTypeEnum.DOWNBOXWIDGET || cellType == CellTypeEnum.MUTITYPEWIDGET) {
			Map<String, Object> comboxValues = (Map<String, Object>) cell.getWidgetValue();
			// 数据是一个键值对，所以定义一个value作为参数传递给widget控件
			Set<Map.Entry<String, Object>> entries = comboxValues.entrySet();
			params = new ArrayList<>(comboxValues.size());
			for (Map.Entry<String, Object> entry : entries) {
				List<Object> param = new ArrayList<>();
				param.add(entry.getValue());
				param.add(entry.getValue());
				param.add(entry.getKey());
				params.add(param);
			}
		}
		Map<String, Object> f7Params = new HashMap<>();
		f7Params.put("data", params);
		f7Params.put("r", args.getR());
		f7Params.put("c", args.getC());
		IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
		// The rows go to the client with the cell's row and column so the lookup list appears on
		// the right cell.
		iClientViewProxy.invokeControlMethod(getSpreadKey(), "setLookupData", new Object[]{f7Params});
	}

	// F7前端回填选择信息
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		if (EmptyUtil.isEmpty(arg.getName()) && EmptyUtil.isEmpty(arg.getNumber())) {
			return;
		}
		Cell cell = new Cell();
		cell.setRowAndCol(arg.getR(), arg.getC());
		cell.setDisplayValue(arg.getName());
		Object value = arg.getId();
		// An id of 0 means no record id, so the number is stored instead. For example, id "0" and
		// number "N1" store "N1", while id "57" stores 57.
		value = !Long.valueOf(value.toString()).equals(Long.valueOf(0L)) ? value
				: arg.getNumber();
		cell.setNewValue(value); // 将选中的Id或编码也更新至缓存中
		cell.setValue(value);
		// The cell is saved through the controller first, then its display is refreshed in the
		// spreadsheet.
		this.getOrCreateReportController().update(Collections.singletonList(cell));
		// 更新单元格显示样式
		ISpreadCommand spreadCommand = new UpdateCellInfoGenerator(false, true, 0, 0, false)
				.generatorChain(getSpreadCommandInvoker(), Collections.singletonList(cell));
		spreadCommand.execCommand();
	}


	/**
	 * Created on first use and kept for this plugin instance, holding this view.
	 */
	private IPlanChangeManageController planChangeManageController;

	protected IPlanChangeManageController getOrCreateReportController() {
		if (null == planChangeManageController) {
			planChangeManageController = new PlanChangeManageController(this);
		}
		return planChangeManageController;
	}

	// 私有方法起始================================================================

	private void initAdjustParamInfo() {
		DynamicObject defaultReportDy = null;

		Optional<String> originReportIdsOP = Optional.ofNullable(this.getModel().getDataEntity().getString("originalreportids"));

		if (!originReportIdsOP.isPresent()) {
			this.getView().showErrorNotification(ResManager.loadKDString("没有默认的主表",
					"ReportPlanAdjustPlugin_3", "tmc-fpm-formplugin", new Object[0]));
			return;
		}

		String reportIds = originReportIdsOP.get();
		List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList()
				: Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());

		final DynamicObject[] reports = TmcDataServiceHelper.load(originalReportIdList.toArray(new Long[]{}),
				EntityMetadataCache.getDataEntityType("fpm_report"));
		defaultReportDy = initCardEntryEntityAndGetDefaultReport(reports);

		// 设置可见和可编辑
		this.getView().setVisible(false, new String[]{"detailperiod"});// 细分期间
		DynamicObject reportType = (DynamicObject) this.getModel().getValue("reporttype");
		// 报表类型的来源是否详细编制
		String detailReportType = reportType.getString("orgreporttype");
		if (EmptyUtil.isNoEmpty(detailReportType.trim())) {
			this.getView().setVisible(true, new String[]{"detailperiod"});
		}

		// Amount unit comes from the default report's template, is locked, and is set without
		// marking the bill changed.
		DynamicObject template = defaultReportDy.getDynamicObject("template");
		String amount = template.getString("amountunit");
		this.getView().setEnable(false, new String[]{"amountunit"});
		TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "amountunit", amount);

		// 初始化调整参考指标
		ComboEdit referIndex = this.getView().getControl("adjustreference");
		List<ComboItem> referIndexItems = new ArrayList<>(16);
		String status = this.getModel().getDataEntity().getString("billstatus");
		// Offers every choosable refer index, except that an audited bill offers only plan amount.
		for (PlanChangeReferIndex refer : PlanChangeReferIndex.getIsChoiceReferIndex()) {
			if (BillStatusEnum.AUDIT.getValue().equals(status)) {
				if (refer != PlanChangeReferIndex.PLANAMT) {
					continue;
				}
			}

			ComboItem comboItem = new ComboItem(new LocaleString(refer.getName()), refer.getValue());
			referIndexItems.add(comboItem);
		}
		referIndex.setComboItems(referIndexItems);
		this.initSpreadJSComponent(defaultReportDy);
	}

	/**
	 * Rebuilds the cards with the main report first. The sort is stable, so other reports keep
	 * their loaded order. The data-changed flag is saved and restored so the rebuild does not
	 * dirty the bill. At least one report is needed, since the first one is returned as the
	 * default.
	 */
	private DynamicObject initCardEntryEntityAndGetDefaultReport(DynamicObject[] reports) {
		DynamicObjectCollection cardEntryEntity = getModel().getDataEntity().getDynamicObjectCollection("card_entryentity");
		cardEntryEntity.clear();
		List<DynamicObject> reportList = Arrays.stream(reports)
				.sorted(Comparator.comparing(this::getReportScore)).collect(Collectors.toList());
		boolean dataChanged = getModel().getDataChanged();
		for (int i = 0; i < reportList.size(); i++) {
			DynamicObject report = reportList.get(i);
			DynamicObject dynamicObject = cardEntryEntity.addNew();
			dynamicObject.set("cardreportname", report.getString("name"));
			dynamicObject.set("cardreportnumber", report.getString("billno"));
			dynamicObject.set("cardreportid", report.getString("id"));
		}
		getModel().setDataChanged(dataChanged);
		DynamicObject defaultReportDy = reportList.get(0);
		this.getView().updateView("card_entryentity");
		CardEntry cardEntry = this.getControl("card_entryentity");
		// 标记首次初始化，行点击事件中跳过报表加载
		this.getPageCache().put(INIT_REPORT_FIRST, "Y");
		cardEntry.selectCard(0);
		return defaultReportDy;
	}

	/**
	 * Sort key: 0 for the report whose id equals mainreportid, 1 for every other report.
	 */
	private int getReportScore(DynamicObject report) {
		if (Objects.equals(report.getString("id"), this.getModel().getDataEntity().getString("mainreportid"))) {
			return 0;
		}
		return 1;
	}

	/**
	 * 加载调整单当前选中预算表的调整数据
	 */
	public void switchParamLoadChangeReport(String option, boolean sameReportIdNeedRefresh) {
		// 调整单id
		Long adjustId = Optional.ofNullable(this.getModel().getValue("id")).map(o -> Long.valueOf(o.toString()))
				.orElseGet(() -> 0L);
		// Read before getReportId, which overwrites OLD_REPORT_ID, so the comparison uses the
		// previously selected report.
		String oldReportId = getPageCache().get(OLD_REPORT_ID);
		Object reportIdStr = getReportId();
		// Skips when reloading is not forced and the selection has not changed. "0", returned when
		// nothing is selected, is not empty and still loads.
		if (!sameReportIdNeedRefresh && Objects.equals(reportIdStr, oldReportId)) {
			return;
		}
		if (EmptyUtil.isEmpty(reportIdStr.toString())) {
			return;
		}
		Long reportId = Optional.ofNullable(reportIdStr).map(o -> Long.valueOf(o.toString()))
				.orElseGet(() -> 0L);// 当前选中的预算表id
		// A report switch drops the old page members and loads without them. Other callers load
		// with the current page-dimension members.
		if (option.equals("reportname")) {
			this.getOrCreateReportController().release();
			this.getOrCreateReportController().load(adjustId, reportId, this.getView().getPageId());
		} else {
			this.getOrCreateReportController().load(adjustId, reportId, this.getPageDimMemberIds(), this.getView().getPageId());
		}
	}

	/**
	 * Returns the first selected card's report id, or "0" when none is selected. It also records
	 * that id under OLD_REPORT_ID.
	 */
	private String getReportId() {
		final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("card_entryentity");
		final CardEntry cardEntry = this.getControl("card_entryentity");
		final int[] selectRows = cardEntry.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			// 未选中时返回0
			return "0";
		}
		final String reportId = ((DynamicObject) entryEntity.get(selectRows[0])).getString("cardreportid");
		final String currentReportId = getPageCache().get(OLD_REPORT_ID);
		if (!Objects.equals(reportId, currentReportId)) {
			getPageCache().put(OLD_REPORT_ID, reportId);
		}
		return reportId;
	}


	/**
	 * A new cache accessor per call, built from the page id, a label combining "ReportPlanPlugin"
	 * with the caller's name, and the current page-dimension members.
	 */
	private PageBookCacheImpl createBookCache(String methodName) {
		return new PageBookCacheImpl(this.getView().getPageId()
				, String.format("%s-%s", "ReportPlanPlugin", methodName)
				, methodName
				, this.getPageDimMemberIds());
	}

	/**
	 * Returns up to two ids in field order, leaving out unset fields. For example, only
	 * custompagemember2 set gives [its id].
	 */
	private List<Long> getPageDimMemberIds() {
		// 获取可能存在的页面维度成员id
		List<Long> pageDimS = new ArrayList<>(2);
		// 页面维度1
		Long pageMember1 =
				Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("custompagemember1"))
						.map(o -> Long.valueOf(o.getPkValue().toString()))
						.orElseGet(() -> null);
		if (EmptyUtil.isNoEmpty(pageMember1)) {
			pageDimS.add(pageMember1);
		}
		// 页面维度2
		Long pageMember2 =
				Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("custompagemember2"))
						.map(o -> Long.valueOf(o.getPkValue().toString()))
						.orElseGet(() -> null);
		if (EmptyUtil.isNoEmpty(pageMember2)) {
			pageDimS.add(pageMember2);
		}
		return pageDimS;
	}

	/**
	 * Copies the header into a record for the controller's save: the current user as creator, and
	 * originalreportids parsed as comma-separated longs. The bill must have a Long primary key and
	 * non-empty originalreportids.
	 */
	private void convertHeadAndDoSave() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		PlanChangeRecord planChangeRecord = new PlanChangeRecord();
		planChangeRecord.setId((Long) dataEntity.getPkValue());
		planChangeRecord.setAdjustType(ITypeEnum.getByNumber(dataEntity.getString("adjusttype"),
				AdjustType.class));
		planChangeRecord.setCreatorId(String.valueOf(RequestContext.get().getCurrUserId()));
		planChangeRecord.setApplyDate(dataEntity.getDate("applydate"));
		planChangeRecord.setOriginalReportIdList(Arrays.stream(dataEntity.getString("originalreportids").split(",")).map(Long::valueOf).collect(Collectors.toList()));
		planChangeRecord.setAdjustReason(dataEntity.getString("adjustreason"));
		planChangeRecord.setAmountUnit(AmountUnit.getByNumber(dataEntity.getString("amountunit")));
		this.getOrCreateReportController().save(planChangeRecord);
	}

	/**
	 * 查看主表
	 */
	private void trackUp() {
		// Opens the report whose id is in mainreportid, through the helper.
		Object reportId = this.getModel().getValue("mainreportid");
		ReportShowHelper.showReportPlanView(this.getView(), reportId, false);
	}

	/**
	 * spreadJS组件 默认显示当前报表 右键菜单与工具条
	 */
	private void initSpreadJSComponent(DynamicObject report) {
		List<ContextMenuItemsEnum> extraMenuItems = new ArrayList<>(1);
		DynamicObject templateDy = report.getDynamicObject("template");
		String templateType = templateDy.getString("templatetype");
		if (EmptyUtil.isNoEmpty(templateType) && templateType.equals(TemplateTypeEnum.DETAIL.getValue())) {
			extraMenuItems.add(ContextMenuItemsEnum.DELETEROWS);
			extraMenuItems.add(ContextMenuItemsEnum.DELETECOMMENT);
			extraMenuItems.add(ContextMenuItemsEnum.EDITCOMMENT);
		}

		ISpreadCommand spreadCommand = new InitialToolbarAndRightKeyItemGenerator(extraMenuItems).generatorChain(getSpreadCommandInvoker());
		spreadCommand.execCommand();
	}


	/**
	 * Styles only data-area amount cells, using the column markers cached by markFlagOfCol. Empty
	 * or zero values get gray text. A nonzero value in an adjust-amount column gets a light blue
	 * background and black text, and a negative value in an adjusted-available column gets red
	 * text. For example, -5 there gets #ef4136.
	 */
	private void dealCellStyle(List<Cell> cells) {
		Map<String, Set<Integer>> markColMap = markFlagOfCol(null);
		Set<Integer> adjustCols = markColMap.get(PlanChangeReferIndex.ADJUSTAMT.getValue());
		Set<Integer> adjustedAvaAmtCols = markColMap.get(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue());
		Set<Integer> afterAdjAmtCols = markColMap.get(PlanChangeReferIndex.AFTERADJUSTAMT.getValue());
		// 数据部分
		cells = cells.stream().filter(Objects::nonNull)
				.filter(cell1 -> cell1.getCellDimType() == CellDimTypeEnum.DATADIMS)
				.collect(Collectors.toList());
		for (Cell cell : cells) {
			final CellStyleInfo styleInfo = cell.getStyleInfo();
			int col = cell.getCol();
			// 只处理金额单元格的颜色
			if (cell.getCellType() != CellTypeEnum.AMOUNT) {
				continue;
			}
			Object value = cell.getValue();
			// Values must be numeric strings for BigDecimal.
			if (EmptyUtil.isEmpty(value) || new BigDecimal(value.toString()).compareTo(BigDecimal.ZERO) == 0) {
				// 值为空或者值为0的金额为灰色
				styleInfo.setFrc("#999999");
				continue;

			}
			if (adjustCols.contains(col)) {
				if (EmptyUtil.isNoEmpty(value.toString())) {
					String color = "#000000";
					final BigDecimal val = new BigDecimal(value.toString());
					if (val.compareTo(BigDecimal.ZERO) == 0) {
						color = "#999999";
					} else {
						// 浅蓝色背景
						styleInfo.setBkc("#DFE6FA");
					}
					styleInfo.setFrc(color);
				}
			} else if (adjustedAvaAmtCols.contains(col)) {
				if (EmptyUtil.isNoEmpty(value.toString())) {
					final BigDecimal val = new BigDecimal(value.toString());
					if (val.compareTo(BigDecimal.ZERO) < 0) {
						styleInfo.setFrc("#ef4136");
					}
				}

			}
		}
	}

	/**
	 * With a book, it finds column-header cells whose trimmed text equals the name of adjust
	 * amount, adjusted available amount or after-adjust amount. It maps each index's value to its
	 * columns and caches the map. For example, a header "adjust" name at column 5 yields ADJUSTAMT
	 * → {5}. With null it reads the cached map back.
	 */
	private Map<String, Set<Integer>> markFlagOfCol(Book book) {
		Map<String, Set<Integer>> markMap = null;
		if (EmptyUtil.isNoEmpty(book)) {
			markMap = new HashMap<>(16);
			List<Cell> colDimsLst = book.getSheet().getCellList().stream().filter(Objects::nonNull)
					.filter(cell -> cell.getCellDimType() == CellDimTypeEnum.COLDIMS)
					.collect(Collectors.toList());
			Set<Integer> adjustAmtCols = colDimsLst.stream().filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.ADJUSTAMT.getName()))
					.map(Cell::getCol).collect(Collectors.toSet());
			markMap.put(PlanChangeReferIndex.ADJUSTAMT.getValue(), adjustAmtCols);
			Set<Integer> adjustedAvaAmtCols = colDimsLst.stream().filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getName()))
					.map(Cell::getCol).collect(Collectors.toSet());
			markMap.put(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue(), adjustedAvaAmtCols);
			Set<Integer> afterAdjAmtCols = colDimsLst.stream().filter(cell -> cell.getDisplayValue().toString().trim().equals(PlanChangeReferIndex.AFTERADJUSTAMT.getName()))
					.map(Cell::getCol).collect(Collectors.toSet());
			markMap.put(PlanChangeReferIndex.AFTERADJUSTAMT.getValue(), afterAdjAmtCols);
			// 标记完之后，需要存入到页面缓存中
			final IPageCache pageCache = this.getView().getPageCache();
			pageCache.put("cellColMarkInfo", FpmSerializeUtil.serialize(markMap));
		} else {
			markMap = FpmSerializeUtil.deserialize(this.getView().getPageCache().get("cellColMarkInfo"), Map.class);
		}
		return markMap;
	}

}
