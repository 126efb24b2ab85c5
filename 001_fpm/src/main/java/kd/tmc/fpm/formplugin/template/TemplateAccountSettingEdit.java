/*
 * Backs the form for editing a report template's account settings: each row of the "entry" grid
 * pairs an account member with an input way, an optional formula and an optional child template.
 * The template arrives as JSON in the form's custom params and is parsed again by
 * getReportTemplate on each call. afterCreateNewData fills the grid through batchCreateEntrys and
 * locks it when the template is released or the user is not its creator. The formula cell opens a
 * modal editor whose result comes back through closedCallBack, and the template F7 is narrowed by
 * createTemplateQFilter. A successful "confirm" sends the rows to the parent view as JSON and
 * closes this form.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

public class TemplateAccountSettingEdit extends AbstractFormPlugin
		implements HyperLinkClickListener {

	private static final String BTNOK = "btnok";

	/**
	 * Hooks up the number hyperlink on the grid, the OK button, the template F7 filter and the
	 * formula click. click() and hyperLinkClick() only react because of these registrations.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid control = this.getView().getControl("entry");
		control.addHyperClickListener(this);
		Button prevBtn = this.getControl("btnok");
		prevBtn.addClickListener(this);
		initControlEvi();
		addClickListeners("formula");
	}

	/**
	 * Each time the template F7 opens, the child-template list is restricted to templates that fit
	 * the account on the row being edited. The picker is set to single selection because a row
	 * holds one child template.
	 */
	private void initControlEvi() {
		BasedataEdit templateF7 = this.getView().getControl("template");
		templateF7.addBeforeF7SelectListener((evt) -> {
			ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> templateQFilters = createTemplateQFilter(evt.getRow());
			sp.getListFilterParameter().setQFilters(templateQFilters);
			sp.setMultiSelect(false);
		});
	}

	/**
	 * The child-template column is shown only for a main-table template. The rows are built before
	 * the parent model is read, so the released/creator check below greys out the data that was
	 * just loaded.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		ReportTemplate reportTemplate = getReportTemplate();
		boolean mainTable = reportTemplate.isMainTable();
		this.getView().setVisible(mainTable, "template");
		batchCreateEntrys();
		IDataModel model = this.getView().getParentView().getModel();
		String userId = RequestContext.get().getUserId();
		Object value = model.getValue("creator");
		Boolean releaseFlag = (Boolean) model.getValue("releasestatus");
		// 当前用户不是模板创建人，或者模板已发布的，所有数据置灰
		if (releaseFlag || (value != null && !userId.equals(((DynamicObject) value).getPkValue().toString()))) {
			this.getView().setEnable(false, "entry");
			this.getView().setVisible(false, BTNOK);
		}
	}

	/**
	 * Only the "formula" control is handled, and only for a row whose way is the formula input
	 * type. Any other row returns without opening the editor.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if ("formula".equals(key)) {
			int rowIndex = getModel().getEntryCurrentRowIndex("entry");
			DynamicObject entry = getModel().getEntryRowEntity("entry", rowIndex);
			String ways = entry.getString("ways");
			// 如果不是公式输入项,直接返回不弹出公式编辑页面
			if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
				return;
			}
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("fpm_subjectformula");
			// The "formula" cell holds the display text and "formuladesc" the id-based expression.
			// The editor therefore receives them as expressDesc and express respectively, and
			// closedCallBack writes them back in the same pairing.
			String expressdesc = entry.getString("formula"); //科目拼接
			String express = entry.getString("formuladesc");  //公式拼接
			DynamicObject subject = entry.getDynamicObject("account");
			Map<String, Object> params = new HashMap<>();
			params.put("id", subject.getPkValue());
			params.put("express", express);
			params.put("expressDesc", expressdesc);
			params.put("model", subject.getDynamicObject("bodysystem").getPkValue());
			//可编辑的账户成员
			DynamicObjectCollection entrys = getModel().getEntryEntity("entry");
			// Every account on the grid is sent as an editable id, including the row's own
			// account.
			List<Long> asList = entrys.stream().map(v -> v.getDynamicObject("account").getLong("id"))
					.collect(Collectors.toList());
			params.put("enableIds", JSON.toJSONString(asList));
			// filter内缓存的科目列表
			List<DynamicObject> cacheSubjectList = entrys.stream().filter(item ->
					WaysEnum.FORMULA_TERM.getValue().equals(item.getString("ways")) && !subject.getPkValue().equals(item.getDynamicObject("account").getPkValue())
							|| WaysEnum.SUMMARY_ITEM.getValue().equals(item.getString("ways")))
					.collect(Collectors.toList());
			Map<Long, Object> cacheSubjectMap = new HashMap<>(10);
			// One fpm_member load per cached row, to get the member's parent id. The map is keyed
			// by member id, so two rows with the same account keep only the last one written.
			for (DynamicObject cacheSubject : cacheSubjectList) {
				DynamicObject cacheAccount = BusinessDataServiceHelper.loadSingle(cacheSubject.getDynamicObject("account").getPkValue(), "fpm_member");
				Map<String, Object> subjectMap = new HashMap<>();
				subjectMap.put("parent.id", cacheAccount.getLong("parent.id"));
				subjectMap.put("ways", cacheSubject.getString("ways"));
				subjectMap.put("formulavalue", cacheSubject.getString("formuladesc"));
				cacheSubjectMap.put(cacheAccount.getLong("id"), subjectMap);
			}
			params.put("cachesubject", JSON.toJSONString(cacheSubjectMap));
			parameter.setCustomParams(params);
			parameter.setCloseCallBack(new CloseCallBack(this, "close_formulaedit"));
			getView().showForm(parameter);
		}
	}

	/**
	 * Each operation on this form receives the main-table flag as the "ismaintable" option
	 * variable, so server-side validation of the confirm can tell which kind of template is being
	 * edited.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// 传递标记进入点击确定的事件
		boolean mainTable = getReportTemplate().isMainTable();
		operate.getOption().setVariableValue("ismaintable", String.valueOf(mainTable));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		// The result is written to the current row index, which assumes the grid selection has not
		// moved while the modal editor was open.
		if ("close_formulaedit".equals(actionId) && event.getReturnData() != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> expressions = (HashMap<String, String>) event.getReturnData();
			int rowIndex = getModel().getEntryCurrentRowIndex("entry");
			getModel().setValue("formula", expressions.get("expressiondesc"), rowIndex);
			getModel().setValue("formuladesc", expressions.get("expression"), rowIndex);
		}
	}

	/**
	 * Only a successful "confirm" builds the result. Each row becomes a TemplateAccountSetting
	 * carrying its stored setting id, the account id, the id-based formula from formuladesc, the
	 * input way and a child template when one is chosen. The list is serialized to JSON, returned
	 * to the parent and the form closes.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String operateKey = eventArgs.getOperateKey();
		if ("confirm".equals(operateKey)) {
			if (eventArgs.getOperationResult().isSuccess()) {
				DynamicObjectCollection entrys = getModel().getEntryEntity("entry");
				List<TemplateAccountSetting> settings = new ArrayList<>(entrys.size());
				for (DynamicObject entry : entrys) {
					TemplateAccountSetting setting = new TemplateAccountSetting();
					setting.setId(entry.getLong("settingid"));
					setting.setAccountMemId(entry.getDynamicObject("account").getLong("id"));
					setting.setFormula(entry.getString("formuladesc"));
					DynamicObject sonTemplate = entry.getDynamicObject("template");
					if (null != sonTemplate) {
						setting.setChildTemplateId(sonTemplate.getLong("id"));
					}
					String ways = entry.getString("ways");
					ReportInputType reportInputType = ReportInputType.getByNumber(ways);
					setting.setInputType(reportInputType);
					settings.add(setting);
				}
				getView().returnDataToParent(JSON.toJSONString(settings));
				getView().close();
			}
		}
	}

	/**
	 * Clicking a member number opens that row's account in the fpm_member_subject form, read-only,
	 * as a 600 by 446 modal.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		// 成员编码
		if ("number".equals(fieldName)) {
			int rowIndex = event.getRowIndex();
			DynamicObject entryRow = getModel().getEntryRowEntity("entry", rowIndex);
			Object accountId = (entryRow.getDynamicObject("account")).getPkValue();
			BillShowParameter sp = new BillShowParameter();
			sp.setPkId(accountId);
			sp.setBillStatus(BillOperationStatus.VIEW);
			sp.setStatus(OperationStatus.VIEW);
			sp.setFormId("fpm_member_subject");
			sp.setCaption(ResManager.loadKDString("维度成员模板", "TemplateAccountSettingEdit_0", "tmc-fpm-formplugin"));
			sp.getOpenStyle().setShowType(ShowType.Modal);
			StyleCss css = new StyleCss();
			css.setWidth("600");
			css.setHeight("446");
			sp.getOpenStyle().setInlineStyleCss(css);
			getView().showForm(sp);
		}
	}

	/**
	 * Only a change to "ways" is handled, and the row is taken from the grid's current row index
	 * rather than from the event.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String changePrpName = e.getProperty().getName();
		IDataModel model = this.getModel();
		switch (changePrpName) {
			case "ways":
				int rowIndex = model.getEntryCurrentRowIndex("entry");
				DynamicObject entryRowEntity = model.getEntryRowEntity("entry", rowIndex);
				String ways = entryRowEntity.getString("ways");
				// 非公式输入项清空公式并置灰
				if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
					model.setValue("formula", null, rowIndex);
					model.setValue("formuladesc", null, rowIndex);
					this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"formula"});
				} else {
					this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"formula"});
				}
				// 明细输入为选择模板，非明细录入置灰
				if (ReportInputType.DETAIL_INPUT.getNumber().equals(ways)) {
					this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"template"});
				} else {
					model.setValue("template", null, rowIndex);
					this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"template"});
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 根据当前科目，过滤可选的子模板
	 * 分为固定维度模板和计划维度模板分别处理
	 *
	 */
	private List<QFilter> createTemplateQFilter(int currRowIndex) {
		// A child template is accepted only if it passes, in order: base query, layout-dimension
		// check, account membership, currency, hidden-dimension type and period checks. Only the
		// ids of templates that pass all of these reach the returned filter.
		ReportTemplate reportTemplate = getReportTemplate();
		// 报表期间
		List<Long> reportPeriods = reportTemplate.getReportPeriods();
		// 维度设置
		List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
		List<Long> visibleDimIds = allTemplateDim.stream().filter(TemplateDim::isVisible).map(TemplateDim::getId).collect(Collectors.toList());
		DynamicObject[] dimensions = TmcDataServiceHelper.load(
				visibleDimIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_dimension"));
		// These are the basedata types of the parent's visible dimensions. Later, each candidate's
		// hidden dimensions must cover all of them.
		Set<String> mainTableDimTypes = Arrays.stream(dimensions).map(v -> v.getString("basedata")).collect(Collectors.toSet());
		// 可选过滤条件
		List<QFilter> qFilters = Arrays.asList(
				new QFilter("ismaintable", "=", "0"), // 分录只能是子模板
				new QFilter("model.id", "=", reportTemplate.getSystemId()), // 和父模板同体系
				new QFilter("releasestatus", "=", "1"), //正式模板
				new QFilter("enable", "=", "1") // 启用的模板
		);
		DynamicObject subject = (DynamicObject) getModel().getValue("account", currRowIndex);
		DynamicObject[] templates = TmcDataServiceHelper.load("fpm_template", "id", qFilters.toArray(new QFilter[qFilters.size()]));
		// When no template passes the base query, the same id = 0 filter is returned as when
		// nothing passes the later checks.
		if (templates.length == 0) {
			return Collections.singletonList(new QFilter("id", "=", 0));
		}
		List<Object> ids = Arrays.stream(templates).map(item -> item.get("id")).collect(Collectors.toList());
		// The first load fetched only ids, so the templates are loaded again in full to read their
		// entry collections.
		templates = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
		List<Long> templateIds = new ArrayList<>();
		for (DynamicObject template : templates) {
			boolean isLegal = false;
			// 子模板维度隐藏设置过滤
			DynamicObjectCollection dimSetEntry = template.getDynamicObjectCollection("layoutentry");
			// These are the child's shown (not hidden) layout dimensions. For example, a parent
			// showing {A, B} accepts a child showing {A, B, C}, but skips a child showing only
			// {A}.
			List<Long> subDimIdList = dimSetEntry.stream().filter(item -> !item.getBoolean("dimhide")).map(item -> item.getLong("layoutdim.id")).collect(Collectors.toList());
			// 获取当前模板的维度布局
			TemplateLayout dimLayout = reportTemplate.getDimLayout();
			List<TemplateLayout.LayoutInfo> dimLayoutInfoList = dimLayout.getDimLayoutInfoList();
			List<Long> currDimIdList = dimLayoutInfoList.stream().filter(item -> item.isVisible()).map(item -> item.getDimensionId()).collect(Collectors.toList());
			// The template is skipped when it shows fewer dimensions than the current layout, or
			// when any visible layout dimension is left after removing the child's shown ones.
			// currDimIdList is rebuilt on each pass.
			if (subDimIdList.size() < currDimIdList.size() || !subDimIdList.containsAll(currDimIdList)) {
				// 不合法
				continue;
			}
			// 按模板类型取科目成员
			List<String> subjectIds = null;
			// A fixed template lists its accounts directly in subjecttentry. Any other type keeps
			// them as plan members on the dimension-setting row whose basedata is the subject
			// dimension, and a template without such a row is skipped.
			if (template.getString("templatetype").equals(TemplateTypeEnum.FIXED.getValue())) {
				DynamicObjectCollection subjectEntrys = template.getDynamicObjectCollection("subjecttentry");
				subjectIds = subjectEntrys.stream().map(v -> v.getDynamicObject("subject").getString("id")).collect(Collectors.toList());
			} else {
				dimSetEntry = template.getDynamicObjectCollection("dimsettingentry");
				// 获取科目维度设置分录
				Optional<DynamicObject> first = dimSetEntry.stream()
						.filter(item -> TemplateDimBDTypeEnum.DIM.getValue().equals(item.getString("dimbdtype"))
								&& DimsionEnums.SUBJECT.getNumber().equals(item.get("dimbd.basedata")))
						.findFirst();
				if (!first.isPresent()) {
					continue;
				}
				DynamicObject subjectDimEntry = first.get();
				DynamicObjectCollection subjectMember = subjectDimEntry.getDynamicObjectCollection("plantemplatemember");
				subjectIds = subjectMember.stream().map(item -> item.getString("fbasedataid.id")).collect(Collectors.toList());
			}
			// The comparison uses string ids, matching the string account ids gathered above.
			isLegal = subjectIds.contains(subject.getString("id"));
			if (isLegal) {
				// 币种过滤,
				List<Long> currencyIds = reportTemplate.getCurrencyMemberIdList();
				DynamicObjectCollection currencys = template.getDynamicObjectCollection("currencymember");
				List<Long> currencyFromDBIds = currencys.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				// When the parent lists no currencies, the currency check passes; otherwise the
				// child must include every parent currency.
				isLegal = CollectionUtils.isEmpty(currencyIds) ? true : currencyFromDBIds.containsAll(currencyIds);
				if (isLegal) {
					// 维度过滤，被隐藏的维度类型（子模板）提供方包含了显示的维度类型（父模板）提供方
					DynamicObjectCollection layoutEntrys = template.getDynamicObjectCollection("layoutentry");
					Set<String> sonTabledimTypes = layoutEntrys.stream()
							.filter(v -> v.getBoolean("dimhide"))
							.map(v -> v.getDynamicObject("layoutdim").getString("basedata"))
							.collect(Collectors.toSet());
					isLegal = sonTabledimTypes.containsAll(mainTableDimTypes);
					if (isLegal) {
						// 期间过滤
						DynamicObjectCollection reporttypes = template.getDynamicObjectCollection("reporttype");
						List<Long> reporttypeFromDBIds = reporttypes.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
						// The child's report types must include every period of the parent
						// template.
						isLegal = reporttypeFromDBIds.containsAll(reportPeriods);
						if (isLegal) {
							templateIds.add(template.getLong("id"));
						}
					}
				}
			}
		}
		// Either an "in" filter on the qualifying ids or the id = 0 filter, so the F7 list is
		// always given exactly one filter.
		if (!CollectionUtils.isEmpty(templateIds)) {
			return Collections.singletonList(new QFilter("id", "in", templateIds.toArray()));
		} else {
			return Collections.singletonList(new QFilter("id", "=", 0));
		}
	}

	/**
	 * Rebuilds the grid from the template's account settings. Old rows are deleted, then all rows
	 * are created in one batch, and afterwards each row's enablement, parent link and way lock are
	 * set.
	 */
	private void batchCreateEntrys() {
		ReportTemplate reportTemplate = getReportTemplate();
		List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();
		boolean mainTable = reportTemplate.isMainTable();
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();
		// The addRow arrays below must follow this field order: account, ways, formula text,
		// id-based formula, template, setting id.
		TableValueSetter vs = new TableValueSetter();
		vs.addField("account");
		vs.addField("ways");
		// formula为公式文本
		vs.addField("formula");
		// formuladesc 为公式替换成 id 的变量
		vs.addField("formuladesc");
		vs.addField("template");
		vs.addField("settingid");
		model.deleteEntryData("entry");
		model.beginInit();
		List<Long> accountMemIds = accountSettings.stream().map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
		DynamicObject[] accountMems = TmcDataServiceHelper.load(accountMemIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
		// If the same member id is loaded twice, the first copy is kept.
		HashMap<Long, DynamicObject> accountMemsMap = Arrays.stream(accountMems).collect(Collectors.toMap(v -> v.getLong("id"), v -> v, (o1, o2) -> o1, HashMap::new));
		List<String> inputTypes = Arrays.asList(ReportInputType.SUMMARY.getNumber(), ReportInputType.FORMULA.getNumber());
		int len = accountSettings.size();
		for (int i = 0; i < len; i++) {
			TemplateAccountSetting templateAccountSetting = accountSettings.get(i);
			String inputType = templateAccountSetting.getInputType().getNumber();
			String formula = templateAccountSetting.getFormula();
			// 去掉公式中不在当前账户设置内的科目
			formula = filterNotExistSubject(formula, accountMemIds);
			//公式转换显示
			String formulaExpressDesc = EmptyUtil.isEmpty(formula) ? "": initExpressDesc(getSubjectIdByFormula(formula), formula);
			vs.addRow(new Object[]{templateAccountSetting.getAccountMemId(), inputType, formulaExpressDesc,
					formula, templateAccountSetting.getChildTemplateId(), templateAccountSetting.getId()});
		}
		model.batchCreateNewEntryRow("entry", vs);
		DynamicObjectCollection entrys = getModel().getDataEntity().getDynamicObjectCollection("entry");
		int rowIndex = 0;
		for (DynamicObject entry : entrys) {
			String ways = entry.getString("ways");
			// 非公式输入项清空公式并置灰
			if (!ReportInputType.FORMULA.getNumber().equals(ways)) {
				model.setValue("formula", null, rowIndex);
				this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"formula"});
			} else {
				this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"formula"});
			}
			// 明细输入为选择模板，非明细录入置灰
			if (ReportInputType.DETAIL_INPUT.getNumber().equals(ways)) {
				this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"template"});
			} else {
				model.setValue("template", null, rowIndex);
				this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"template"});
			}
			// 获取表内父成员
			DynamicObject accountObj = entry.getDynamicObject("account");
			// This assumes each row's account was among the members loaded above; the map is keyed
			// by member id.
			DynamicObject accountMemFromDB = accountMemsMap.get(accountObj.getPkValue());
			Object parentId = accountMemFromDB.get(String.join(".", "parent", "id"));
			if (parentId != null) {
				// The parent row is the first grid row whose account is this member's parent, and
				// its row id is stored in pid. A member whose parent is not on the grid gets no
				// pid.
				Optional<DynamicObject> first = entrys.stream().filter(item -> item.getString(String.join(".", "account", "id")).equals(parentId.toString())).findFirst();
				if (first.isPresent()) {
					DynamicObject parent = first.get();
					model.setValue("pid", parent.get("id"), rowIndex);
				}
			}
			rowIndex++;
		}
		rowIndex = 0;
		// A row that is the pid of any other row is a parent on the grid, and its input way is
		// locked so summary parents keep their way.
		for (DynamicObject entry : entrys) {
			Optional<DynamicObject> first = entrys.stream().filter(item -> item.get("pid").equals(entry.get("id"))).findFirst();
			if (first.isPresent()) {
				this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"ways"});
			}
			rowIndex++;
		}
	}

	/**
	 * Removes each bracketed id that is not in accountIds, together with one adjacent + or -. For
	 * example, with 5 and 9 present but 7 absent, "[5]+[7]-[9]" loses "+[7]" and becomes
	 * "[5]-[9]". The leading-operator forms are tried first, so "[7]+[5]" is matched only by
	 * "[7]+" and yields "[5]".
	 */
	private String filterNotExistSubject(String formula, List<Long> accountIds) {
		String newFormula = formula;
		if (EmptyUtil.isEmpty(formula)) {
			return "";
		}
		Set<String> subjectIds = getSubjectIdByFormula(formula);
		for (String subjectId : subjectIds) {
			if (!accountIds.contains(Long.valueOf(subjectId))) {
				// 过滤-[5]
				newFormula = newFormula.replace(String.format("-[%s]", subjectId), "");
				// 过滤+[5]
				newFormula = newFormula.replace(String.format("+[%s]", subjectId), "");
				// 过滤[5]+
				newFormula = newFormula.replace(String.format("[%s]+", subjectId), "");
				// 过滤[5]-
				newFormula = newFormula.replace(String.format("[%s]-", subjectId), "");
				// 过滤[5]
				newFormula = newFormula.replace(String.format("[%s]", subjectId), "");
			}
		}
		return newFormula;
	}

	/**
	 * Splits the formula on + and -, skips pure-digit units (including the empty unit from a
	 * leading sign) and keeps units that are exactly a bracketed number. For example,
	 * "[12]+3-[40]" gives {"12", "40"}. A unit such as "[5]*2" is not picked up.
	 */
	private Set<String> getSubjectIdByFormula(String formula) {
		Set<String> subjectIds = new HashSet<>();
		String isDigitalRegex = "^[0-9]*$";
		String isDoubleBracketRegex = "^(\\[)[0-9]*(\\])$";
		String regex = "\\+|\\-";
		String[] expressUnits = formula.split(regex);
		for (String expressUnit : expressUnits) {
			// 判断是否是纯数字
			boolean isDigit = expressUnit.matches(isDigitalRegex);
			if (isDigit) {
				continue;
			}
			boolean isDoubleBracket = expressUnit.matches(isDoubleBracketRegex);
			// 仅保留被[]包裹的数字
			if (isDoubleBracket) {
				subjectIds.add(Optional.ofNullable(expressUnit).map((o) -> {
					return o.replaceAll("\\[|]", "");
				}).orElseGet(() -> {
					return "";
				}));
			}
		}
		return subjectIds;
	}

	/**
	 * Turns the id-based formula into display text by replacing each member id with its name, so
	 * "[12]+[40]" becomes "[name12]+[name40]" with the brackets kept. The replacement is a plain
	 * substring replace done once per queried member.
	 */
	private String initExpressDesc(Set<String> ids, String express) {
		DynamicObjectCollection datas = null;
		if (!express.isEmpty()) {
			List<Long> collect = ids.stream().map((item) -> {
				return Long.valueOf(item);
			}).collect(Collectors.toList());
			datas = QueryServiceHelper.query("fpm_member", "id,name", new QFilter[]{new QFilter("id", "in", collect)});
			for (DynamicObject data : datas) {
				String id = data.getString("id");
				String name = data.getString("name");
				express = express.replace(id, name);
			}
		}
		return express;
	}

	/**
	 * Nothing is cached: every call parses the JSON stored under the ReportTemplate class name
	 * again. Changes to a returned object are therefore not seen by later calls.
	 */
	private ReportTemplate getReportTemplate() {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		String reportTemplateStr = (String) customParams.get(ReportTemplate.class.getName());
		ReportTemplate reportTemplate = JSON.parseObject(reportTemplateStr, new TypeReference<ReportTemplate>() {},
				new Feature[0]);
		return reportTemplate;
	}
}
