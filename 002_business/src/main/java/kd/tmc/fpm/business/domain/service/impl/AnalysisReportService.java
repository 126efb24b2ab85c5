/*
 * Builds templates for three kinds of fund-plan analysis report and turns report rows into the
 * figures they display. generateAnalysisTemplate dispatches by report type to a builder that adds
 * a virtual flow-direction dimension (plus an amount-measure one for execution analysis) and a
 * report-currency member, then places each main dimension on page, row or column with a scope from
 * the header. generateAnalysisReport clones a template and fixes its period and org scopes;
 * calculateAnalysisReport collapses page dimensions, rescales units, converts currency and rolls
 * periods and orgs up to parents. Builders store the report-currency id and the flow and amount
 * maps in the header for calculateAnalysisReport.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout.LayoutInfo;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportService;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.enums.AmtEnum;
import kd.tmc.fpm.common.enums.FlowEnum;

import org.apache.commons.collections.CollectionUtils;

public class AnalysisReportService implements IAnalysisReportService {

	
	/**
	 * Factor per amount unit: an amount in ones multiplied by the factor gives the amount in that
	 * unit, and dividing by it goes back to ones. For example 50000 × 0.0001 = 5 ten-thousands,
	 * and 3 thousands / 0.001 = 3000 ones. Each factor is a power of ten, so BigDecimal.divide
	 * without a scale stays exact. A unit missing from the map yields null, and dividing by null
	 * throws a NullPointerException.
	 */
	private Map<AmountUnit,BigDecimal> AMOUNTUNIT =new HashMap<AmountUnit,BigDecimal>(){

		// Needed because the double-brace initializer makes an anonymous subclass of the
		// serializable HashMap.
		private static final long serialVersionUID = 1L;
	
		{
			put(AmountUnit.ONE, BigDecimal.valueOf(1));
			put(AmountUnit.THOUSAND, BigDecimal.valueOf(0.001));
			put(AmountUnit.TEN_THOUSAND, BigDecimal.valueOf(0.0001));
			put(AmountUnit.MILLION, BigDecimal.valueOf(0.000001));
			put(AmountUnit.HUNDRED_MILLION, BigDecimal.valueOf(0.00000001));
		}
	};

	/**
	 * Chooses the builder by report type; any other type, including null, still returns success
	 * with an empty ReportTemplate. Each builder also changes the system (its dimension list and
	 * currency members) and the header, not only the returned template.
	 */
	@Override
	public FpmOperateResult<ReportTemplate> generateAnalysisTemplate(FundPlanSystem system, AnalysisReportType type,
			AnalysisHeader headerInfo) {

		ReportTemplate reportTemplate = new ReportTemplate();

		if (AnalysisReportType.MULTI == type) {

			buildMulitReportTemplate(system, reportTemplate, headerInfo);

		} else if (AnalysisReportType.POSITION == type) {

			buildPositionReportTemplate(system, reportTemplate, headerInfo);

		} else if (AnalysisReportType.PLANEXECANALYS == type) {
			buildPlanExecAnalysReportTemplate(system, reportTemplate, headerInfo);
		}

		return FpmOperateResult.success(reportTemplate);
	}

	/**
	 * 根据分析报表头过滤体系信息
	 */
	@Override
	public FpmOperateResult<Void> rebuildSystemInfo(FundPlanSystem system, AnalysisReportType type,
			AnalysisHeader headerInfo) {

		// Multi-dimension report: keeps only the selected org members, points each at its nearest
		// kept ancestor, renumbers levels from the new roots and stores the level-1 members as the
		// org dimension's member list.
		if (AnalysisReportType.MULTI == type) {
			// 过滤组织
			Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
			List<DimMember> dimMemberList = orgDim.getAllDimMemberList();
			List<Long> orgList = headerInfo.getOrg();
			// 仅取选择的组织节点
			if (CollectionUtils.isNotEmpty(orgList)) {
				dimMemberList = dimMemberList.stream().filter(item -> orgList.contains(item.getId()))
						.collect(Collectors.toList());
			}
			// 重新构建层级关系
			List<DimMember> finalDimMemberList = new ArrayList<>(dimMemberList.size());
			finalDimMemberList.addAll(dimMemberList);
			for (DimMember dimMember : dimMemberList) {
				DimMember newParent = getCurrOrgParent(dimMember, finalDimMemberList);
				dimMember.setParent(newParent);
				dimMember.setParentId(newParent == null ? null : newParent.getId());
			}

			// 根节点
			List<DimMember> needRebuildLevelList = dimMemberList.stream().filter(item -> item.getParent() == null)
					.collect(Collectors.toList());
			// 重新构建层级属性
			rebuildMemberLevel(needRebuildLevelList, 1);
			orgDim.setMemberList(dimMemberList.stream().filter(item -> item.getLevel() == 1).collect(Collectors.toList()));
		} else if (AnalysisReportType.POSITION == type) {
			// 过滤科目
			Dimension accountDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
			List<DimMember> dimMemberList = accountDim.getAllDimMemberList();
			List<Long> subjects = headerInfo.getSubjects();
			// Selected subjects (all subjects when none is selected) grouped by flow type; every
			// member is cast to AccountMember, so a subject member of another class throws
			// ClassCastException.
			Map<FlowType, List<DimMember>> accountMap = dimMemberList.stream().filter(item -> CollectionUtils.isEmpty(subjects) || subjects.contains(item.getId())).collect(Collectors.groupingBy(item -> (((AccountMember) item).getFlowType())));

			Iterator<Entry<FlowType, List<DimMember>>> iterator = accountMap.entrySet().iterator();
			while (iterator.hasNext()) {

				Entry<FlowType, List<DimMember>> next = iterator.next();
				List<DimMember> flowAccountMemList = next.getValue();
				// Within one flow group, each member loses any descendant outside the group and is
				// relinked to its nearest ancestor that has the same flow type and is in the
				// group, so each flow forms its own tree.
				for (DimMember dimMember : flowAccountMemList) {

					// 移除不存在于当前流向科目成员列表中的孩子节点
					List<DimMember> allChildMember = dimMember.getAllChildMember();
					// The child lists are changed in place on the system's member objects, so the
					// pruning is visible to anything else holding the system.
					List<DimMember> notExistMember = allChildMember.stream().filter(item -> !flowAccountMemList.contains(item)).collect(Collectors.toList());
					removeChildMember(dimMember, notExistMember);
					DimMember newParent = getCurrFlowTypeParent((AccountMember) dimMember, flowAccountMemList, ((AccountMember) dimMember).getFlowType());
					dimMember.setParent(newParent);
					dimMember.setParentId(newParent == null ? null : newParent.getId());
				}
				// 重新构建层级属性
				List<DimMember> parentList = flowAccountMemList.stream().filter(item -> item.getParent() == null).collect(Collectors.toList());
				rebuildMemberLevel(parentList, 1);
			}
			
			// The selection test is applied again because level 1 alone would also match members
			// outside the selected subjects.
			accountDim.setMemberList(dimMemberList.stream().filter(item -> item.getLevel() == 1 && (CollectionUtils.isEmpty(subjects) || subjects.contains(item.getId()))).collect(Collectors.toList()));
		}
		return FpmOperateResult.success();
	}

	/**
	 * Multi-dimension layout: currency, flow direction and period on columns at levels 1, 2 and 3;
	 * org and the header-chosen dimension type on rows; subjects and remaining dimensions on the
	 * page.
	 */
	private void buildMulitReportTemplate(FundPlanSystem system, ReportTemplate reportTemplate,
			AnalysisHeader headerInfo) {
		// 分解科目模板
		reportTemplate.setDistSubject(false);
		// The system's own dimension list, so the virtual flow dimension added below becomes part
		// of the system.
		List<Dimension> dimList = system.getDimList();
		// 获取本位币维度
		createReportCurrency(headerInfo, dimList);
		Dimension viAccountDim = createViAccountDim(headerInfo, dimList);
		dimList.add(viAccountDim);
		reportTemplate.setTemplateType(TemplateType.FIXED);
		// 设置金额单位
		reportTemplate.setAmountUnit(headerInfo.getAmountUnit());
		TemplateLayout templateLayout = new TemplateLayout();
		templateLayout.setTemplateType(reportTemplate.getTemplateType());
		List<TemplateDim> pageDimList = new ArrayList<>(0);
		List<TemplateDim> allDimList = new ArrayList<>(0);
		List<LayoutInfo> layoutInfoList = new ArrayList<>(4);
		List<Dimension> mainDimList = system.getMainDimList();
		// The sequence uses the loop index, so skipped dimensions leave gaps: if the dimension at
		// index 0 has no members, the next one still gets sequence 2.
		for (int i = 0; i < mainDimList.size(); i++) {

			Dimension dimension = mainDimList.get(i);
			// A dimension with no members gets neither a layout entry nor a template dimension.
			if (dimension.getAllDimMemberList().size() < 1) {
				continue;
			}
			LayoutInfo layoutInfo = new LayoutInfo();
			TemplateDim templateDim = new TemplateDim();
			layoutInfo.setDimensionId(dimension.getId());
			templateDim.setDimensionId(dimension.getId());
			// 模板序号从1开始
			templateDim.setSequence(i + 1);
			templateDim.setDimensionName(dimension.getName());
			DimensionType dimType = dimension.getDimType();
			// 除自定义维度 默认可见
			if (!isCustomDim(dimType)) {
				layoutInfo.setVisible(true);
				templateDim.setVisible(true);
			}
			if (DimensionType.CURRENCY == dimType) {
				// 本位币图纸放到列
				layoutInfo.setDimLocation(DimLocation.COL);
				layoutInfo.setLevel(1);
				// 本位币范围为报告币
				templateDim.setMemberScope(headerInfo.getCurrency());
			} else if (DimensionType.ACCOUNTTYPE == dimType) {
				// 科目流向放到列
				layoutInfo.setDimLocation(DimLocation.COL);
				layoutInfo.setLevel(2);
				List<DimMember> memberList = viAccountDim.getMemberList();
				List<Long> idList = null;
				// A specific flow value keeps only the flow member with that number; the unlimited
				// value keeps the inflow, outflow and net-inflow members. A flow value that
				// matches no member leaves the scope empty, which the fallback below widens to all
				// members.
				if (!FlowEnum.NONLIMIT.getValue().equals(headerInfo.getFlow())) {
					idList = memberList.stream().filter(item -> item.getNumber().equals(headerInfo.getFlow())).map(DimMember::getId).collect(Collectors.toList());
				} else {
					idList = memberList.stream().filter(item -> (item.getNumber().equals(FlowEnum.INFLOW.getValue())
							|| item.getNumber().equals(FlowEnum.OUTFLOW.getValue())
							|| item.getNumber().equals(FlowEnum.NETINFLOW.getValue()))).map(DimMember::getId)
							.collect(Collectors.toList());
				}
				templateDim.setMemberScope(idList);
			} else if (DimensionType.SUBJECTS == dimType) {
				// 科目默认放到页面
				if (!reportTemplate.isDistSubject()) {
					layoutInfo.setDimLocation(DimLocation.PAGE);
				} else {
					layoutInfo.setDimLocation(DimLocation.COL);
				}
				layoutInfo.setLevel(2);
				templateDim.setMemberScope(headerInfo.getSubjects());
			} else if (DimensionType.PERIOD == dimType) {
				// 期间默认放到列
				layoutInfo.setDimLocation(DimLocation.COL);
				layoutInfo.setLevel(3);
				templateDim.setMemberScope(headerInfo.getPeriodId());
				// 相同维度 可以设置一个合计
				templateDim.setIncludeSum(true);
				
				// With detail report types the period gets subtotals; otherwise the detail level
				// is hidden by cutting children from the period tree instead.
				if(headerInfo.isContainDetailReportType()) {
					templateDim.setIncludeSubSum(true);
				}else {
					ReportPeriodType reportPeriodType=system.getPeriodTypeByPeriodTypeId(headerInfo.getReportTypeId());

					dimension.getMemberList().stream().map(v->(PeriodMember)v).forEach(tMember->{
						// Only period members whose period type id equals the header's report type
						// are pruned.
						if(headerInfo.getReportTypeId().compareTo(tMember.getPeriodTypeId())==0) {
						
							//隐藏期间明细项
							  tMember.getAllChildMember().forEach(item->{
								  PeriodMember tAllChildMember= ((PeriodMember)item);
								  // Only the first child is checked: if its period type is the
								  // report type's detail period type, the whole child list is
								  // cleared, so detail periods disappear from the display tree.
								  if(tAllChildMember.getChildren().stream().map(v->(PeriodMember)v).findFirst().filter(v->v.getPeriodType()==reportPeriodType.getDetailPeriodType()).isPresent()) {
									  tAllChildMember.setChildren(null);
								  }
							  });
							
						 }
					});
					
				}
			} else if (DimensionType.ORG == dimType) {
				// 组织默认放到行
				layoutInfo.setDimLocation(DimLocation.ROW);
				layoutInfo.setLevel(2);
				templateDim.setMemberScope(headerInfo.getOrg());
				// The org total is added only when the header's chosen row dimension is not the
				// org dimension itself.
				if(!dimType.getNumber().equals(headerInfo.getDimType())) {
				// 相同维度 可以设置一个合计
				templateDim.setIncludeSum(true);
			}
			} else if (dimType.getNumber().equals(headerInfo.getDimType())) {
				// 默认行维度
				layoutInfo.setDimLocation(DimLocation.ROW);
				layoutInfo.setLevel(1);
				if (DimensionType.COMPANY == dimType) {
					templateDim.setMemberScope(headerInfo.getCompany());
				} else {
					templateDim.setMemberScope(headerInfo.getSettlementMethod());
				}
			} else {
				// 默认放到页面
				layoutInfo.setLevel(1);
				layoutInfo.setDimLocation(DimLocation.PAGE);
				if (DimensionType.COMPANY == dimType) {
					templateDim.setMemberScope(headerInfo.getCompany());
				} else {
					templateDim.setMemberScope(headerInfo.getSettlementMethod());
				}
			}

			// A null or empty scope means no selection, so every member of the dimension is put in
			// scope.
			if (templateDim.getMemberScope() == null || templateDim.getMemberScope().size() < 1) {
				templateDim.setMemberScope(
						dimension.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
			}

			templateDim.setDimType(dimType);
			templateDim.setLocation(layoutInfo.getDimLocation());
			templateDim.setLevel(layoutInfo.getLevel());
			layoutInfoList.add(layoutInfo);
			allDimList.add(templateDim);
			if (DimLocation.PAGE == templateDim.getLocation()) {
				pageDimList.add(templateDim);
			}
		}

		templateLayout.setDimLayoutInfoList(layoutInfoList);
		// 分析报表的筛选
		reportTemplate.setPageDimList(pageDimList);
		reportTemplate.setDimLayout(templateLayout);
		// Column and row lists are sorted by level; the sort is stable, so dimensions with equal
		// levels keep their main-list order.
		reportTemplate.setColDimList(allDimList.stream().filter(v -> DimLocation.COL == v.getLocation())
				.sorted(Comparator.comparing(TemplateDim::getLevel)).collect(Collectors.toList()));
		reportTemplate.setRowDimList(allDimList.stream().filter(v -> DimLocation.ROW == v.getLocation())
				.sorted(Comparator.comparing(TemplateDim::getLevel)).collect(Collectors.toList()));

	}

	/**
	 * Position layout: currency on columns at level 1 and period at level 2 with a total; flow
	 * direction on rows at level 1 and subjects at level 2 with a total; every other dimension on
	 * the page.
	 */
	private void buildPositionReportTemplate(FundPlanSystem system, ReportTemplate reportTemplate,
			AnalysisHeader headerInfo) {
		// 分解科目模板
		reportTemplate.setDistSubject(true);
		List<Dimension> dimList = system.getDimList();
		// 获取本位币维度
		createReportCurrency(headerInfo, dimList);
		Dimension viAccountDim = createViAccountDim(headerInfo, dimList);
		dimList.add(viAccountDim);
		List<Dimension> mainDimList = system.getMainDimList();
		reportTemplate.setTemplateType(TemplateType.FIXED);
		// 设置金额单位
		reportTemplate.setAmountUnit(headerInfo.getAmountUnit());
		TemplateLayout templateLayout = new TemplateLayout();
		templateLayout.setTemplateType(reportTemplate.getTemplateType());
		List<LayoutInfo> layoutInfoList = new ArrayList<>(16);
		List<TemplateDim> pageDimList = new ArrayList<>(0);
		List<TemplateDim> allDimList = new ArrayList<>(0);

		for (int i = 0; i < mainDimList.size(); i++) {

			Dimension dimension = mainDimList.get(i);
			if (dimension.getAllDimMemberList().size() < 1) {
				continue;
			}
			LayoutInfo layoutInfo = new LayoutInfo();
			TemplateDim templateDim = new TemplateDim();
			layoutInfo.setDimensionId(dimension.getId());
			templateDim.setDimensionId(dimension.getId());
			// 模板序号从1开始
			templateDim.setSequence(i + 1);
			templateDim.setDimensionName(dimension.getName());
			DimensionType dimType = dimension.getDimType();
			// 除自定义维度 默认可见
			if (!isCustomDim(dimType)) {
				layoutInfo.setVisible(true);
				templateDim.setVisible(true);
			}
			if (DimensionType.CURRENCY == dimType) {
				// 本位币图纸放到列
				layoutInfo.setDimLocation(DimLocation.COL);
				layoutInfo.setLevel(1);
				// 本位币范围为报告币
				templateDim.setMemberScope(headerInfo.getCurrency());
			} else if (DimensionType.ACCOUNTTYPE == dimType) {
				// 科目流向放到行
				layoutInfo.setDimLocation(DimLocation.ROW);
				layoutInfo.setLevel(1);
				List<DimMember> memberList = viAccountDim.getMemberList();
				// 部位表须根据过滤的流向来影响最终的显示
				List<String> flowEnumList = new ArrayList<>(2);
				// Empty or "D" flow shows inflow and outflow, each dropped again when no selected
				// subject has that flow type; "B" keeps inflow and "C" outflow. Any other value
				// leaves the list empty, so the fallback below puts every flow member in scope.
				if (StringUtils.isEmpty(headerInfo.getFlow()) || headerInfo.getFlow().equals("D")) {
					flowEnumList.add(FlowEnum.INFLOW.getValue());
					flowEnumList.add(FlowEnum.OUTFLOW.getValue());
					// 仅取选择的科目节点在流入/流出/合计
					List<Long> subjects = headerInfo.getSubjects();
					if (CollectionUtils.isNotEmpty(subjects)) {
						Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
						List<DimMember> allDimMemberList = subjectDim.getAllDimMemberList();
						List<DimMember> selectedSubjectList = allDimMemberList.stream()
								.filter(item -> subjects.contains(item.getId())).collect(Collectors.toList());
						Map<FlowType, List<DimMember>> collect = selectedSubjectList.stream()
								.collect(Collectors.groupingBy(item -> (((AccountMember) item).getFlowType())));
						// A missing group means none of the selected subjects has that flow type.
						if (collect.get(FlowType.IN) == null) {
							flowEnumList.remove(FlowEnum.INFLOW.getValue());
						}
						if (collect.get(FlowType.OUT) == null) {
							flowEnumList.remove(FlowEnum.OUTFLOW.getValue());
						}
					}
				} else if (headerInfo.getFlow().equals("B")) {
					flowEnumList.add(FlowEnum.INFLOW.getValue());
				} else if (headerInfo.getFlow().equals("C")) {
					flowEnumList.add(FlowEnum.OUTFLOW.getValue());
				}
				List<Long> idList = memberList.stream().filter(item -> flowEnumList.contains(item.getNumber()))
						.map(DimMember::getId).collect(Collectors.toList());
				templateDim.setMemberScope(idList);
			} else if (DimensionType.SUBJECTS == dimType) {
				// 科目默认放到行并小计
				layoutInfo.setDimLocation(DimLocation.ROW);
				layoutInfo.setLevel(2);
				templateDim.setMemberScope(headerInfo.getSubjects());
				templateDim.setIncludeSum(true);
			} else if (DimensionType.PERIOD == dimType) {
				// 期间默认放到列并小计
				layoutInfo.setDimLocation(DimLocation.COL);
				layoutInfo.setLevel(2);
				templateDim.setMemberScope(headerInfo.getPeriodId());
				templateDim.setIncludeSum(true);
			} else {
				// 默认放到页面
				layoutInfo.setLevel(1);
				layoutInfo.setDimLocation(DimLocation.PAGE);
				if (DimensionType.COMPANY == dimType) {
					templateDim.setMemberScope(headerInfo.getCompany());
				} else if (DimensionType.ORG == dimType) {
					List<Long> orgList = headerInfo.getOrg();

					// Selected orgs are widened to include all their descendants, and the widened
					// list is written back to the header so later readers see it.
					if (CollectionUtils.isNotEmpty(orgList)) {
						List<DimMember> orgMemberList = dimension.getAllDimMemberList();
						List<DimMember> orgMemList = orgMemberList.stream()
								.filter(item -> orgList.contains(item.getId())).collect(Collectors.toList());

						// The descendants are collected into a separate list before addAll, so
						// orgMemList is not changed while it is being streamed.
						orgMemList.addAll(orgMemList.stream().map(DimMember::getAllChildMember)
								.flatMap(Collection::stream).collect(Collectors.toList()));
						List<Long> orgMemberIdList = orgMemList.stream().map(DimMember::getId)
								.collect(Collectors.toList());
						headerInfo.setOrg(orgMemberIdList);
					}
					templateDim.setMemberScope(headerInfo.getOrg());
				} else {
					templateDim.setMemberScope(headerInfo.getSettlementMethod());
				}
				pageDimList.add(templateDim);
			}
			if (CollectionUtils.isEmpty(templateDim.getMemberScope())) {
				templateDim.setMemberScope(
						dimension.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
			}

			templateDim.setDimType(dimType);
			templateDim.setLocation(layoutInfo.getDimLocation());
			templateDim.setLevel(layoutInfo.getLevel());
			layoutInfoList.add(layoutInfo);
			allDimList.add(templateDim);
		}

		templateLayout.setDimLayoutInfoList(layoutInfoList);
		// 分析报表的筛选
		reportTemplate.setPageDimList(pageDimList);
		reportTemplate.setDimLayout(templateLayout);
		reportTemplate.setColDimList(allDimList.stream().filter(v -> DimLocation.COL == v.getLocation())
				.sorted(Comparator.comparing(TemplateDim::getLevel)).collect(Collectors.toList()));
		reportTemplate.setRowDimList(allDimList.stream().filter(v -> DimLocation.ROW == v.getLocation())
				.sorted(Comparator.comparing(TemplateDim::getLevel)).collect(Collectors.toList()));
	}

	/**
	 * Execution-analysis layout: currency, period (with total) and amount measure on columns at
	 * levels 1, 2 and 3; org and subjects on rows at levels 1 and 2; flow direction and all other
	 * dimensions on the page.
	 */
	private void buildPlanExecAnalysReportTemplate(FundPlanSystem system, ReportTemplate reportTemplate,
			AnalysisHeader headerInfo) {
		// 分解科目模板
		reportTemplate.setDistSubject(true);
		List<Dimension> dimList = system.getDimList();
		// 获取本位币维度
		createReportCurrency(headerInfo, dimList);
		Dimension viAccountDim = createViAccountDim(headerInfo, dimList);
		dimList.add(viAccountDim);

		// Added after the flow dimension; it carries only the amount measures the header asked for
		// plus those they depend on.
		Dimension viAmtDim = createViAmtDim(headerInfo, dimList);
		dimList.add(viAmtDim);

		List<Dimension> mainDimList = system.getMainDimList();
		reportTemplate.setTemplateType(TemplateType.FIXED);
		// 设置金额单位
		reportTemplate.setAmountUnit(headerInfo.getAmountUnit());
		TemplateLayout templateLayout = new TemplateLayout();
		templateLayout.setTemplateType(reportTemplate.getTemplateType());
		List<LayoutInfo> layoutInfoList = new ArrayList<>(16);
		List<TemplateDim> pageDimList = new ArrayList<>(0);
		List<TemplateDim> allDimList = new ArrayList<>(0);
		// Filled while the flow dimension is laid out and read again after the loop to narrow the
		// subject scope.
		List<String> flowEnumList = new ArrayList<>(2);
		for (int i = 0; i < mainDimList.size(); i++) {

			Dimension dimension = mainDimList.get(i);
			if (dimension.getAllDimMemberList().size() < 1) {
				continue;
			}
			LayoutInfo layoutInfo = new LayoutInfo();
			TemplateDim templateDim = new TemplateDim();
			layoutInfo.setDimensionId(dimension.getId());
			templateDim.setDimensionId(dimension.getId());
			// 模板序号从1开始
			templateDim.setSequence(i + 1);
			templateDim.setDimensionName(dimension.getName());
			DimensionType dimType = dimension.getDimType();
			// 除自定义维度 默认可见
			if (!isCustomDim(dimType)) {
				layoutInfo.setVisible(true);
				templateDim.setVisible(true);
			}
			if (DimensionType.CURRENCY == dimType) {
				// 本位币图纸放到列
				layoutInfo.setDimLocation(DimLocation.COL);
				layoutInfo.setLevel(1);
				// 本位币范围为报告币
				templateDim.setMemberScope(headerInfo.getCurrency());

			} else if (DimensionType.PERIOD == dimType) {
				// 期间默认放到列
				layoutInfo.setDimLocation(DimLocation.COL);
				layoutInfo.setLevel(2);
				templateDim.setMemberScope(headerInfo.getPeriodId());
				templateDim.setIncludeSum(true);

			} else if (DimensionType.AMTTYPE == dimType) {
				// 执行分析金额维度放到列
				layoutInfo.setDimLocation(DimLocation.COL);
				layoutInfo.setLevel(3);
				// The scope is every measure member created by createViAmtDim, i.e. the already
				// filtered set.
				List<Long> idList = viAmtDim.getMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
				templateDim.setMemberScope(idList);
			} else if (DimensionType.ORG == dimType) {
				// 组织默认放到行
				layoutInfo.setDimLocation(DimLocation.ROW);
				layoutInfo.setLevel(1);
				templateDim.setMemberScope(headerInfo.getOrg());
			} else if (DimensionType.SUBJECTS == dimType) {
				// 科目默认放到行
				layoutInfo.setDimLocation(DimLocation.ROW);
				layoutInfo.setLevel(2);
				templateDim.setMemberScope(headerInfo.getSubjects());
			} else if (DimensionType.ACCOUNTTYPE == dimType) {
				// 流向放到页面
				layoutInfo.setDimLocation(DimLocation.PAGE);
				layoutInfo.setLevel(1);
				List<DimMember> memberList = viAccountDim.getMemberList();
				// Unlimited flow shows inflow, outflow and balance, each dropped when no selected
				// subject has that flow type; a single flow value keeps just that one.
				if (FlowEnum.NONLIMIT.getValue().equals(headerInfo.getFlow())) {
					flowEnumList.add(FlowEnum.INFLOW.getValue());
					flowEnumList.add(FlowEnum.OUTFLOW.getValue());
					flowEnumList.add(FlowEnum.BALANCE.getValue());
					// 仅取选择的科目节点在流入/流出/余额
					List<Long> subjects = headerInfo.getSubjects();
					if (CollectionUtils.isNotEmpty(subjects)) {
						Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
						List<DimMember> allDimMemberList = subjectDim.getAllDimMemberList();
						List<DimMember> selectedSubjectList = allDimMemberList.stream()
								.filter(item -> subjects.contains(item.getId())).collect(Collectors.toList());
						Map<FlowType, List<DimMember>> collect = selectedSubjectList.stream()
								.collect(Collectors.groupingBy(item -> (((AccountMember) item).getFlowType())));
						if (collect.get(FlowType.IN) == null) {
							flowEnumList.remove(FlowEnum.INFLOW.getValue());
						}
						if (collect.get(FlowType.OUT) == null) {
							flowEnumList.remove(FlowEnum.OUTFLOW.getValue());
						}
						if (collect.get(FlowType.BALANCE) == null) {
							flowEnumList.remove(FlowEnum.BALANCE.getValue());
						}
					}
				} else if (FlowEnum.INFLOW.getValue().equals(headerInfo.getFlow())) {
					flowEnumList.add(FlowEnum.INFLOW.getValue());
				} else if (FlowEnum.OUTFLOW.getValue().equals(headerInfo.getFlow())) {
					flowEnumList.add(FlowEnum.OUTFLOW.getValue());
				} else if (FlowEnum.BALANCE.getValue().equals(headerInfo.getFlow())) {
					flowEnumList.add(FlowEnum.BALANCE.getValue());
				}
				List<Long> idList = memberList.stream().filter(item -> flowEnumList.contains(item.getNumber()))
						.map(DimMember::getId).collect(Collectors.toList());
				templateDim.setMemberScope(idList);
				pageDimList.add(templateDim);
			} else {
				// 默认放到页面
				layoutInfo.setLevel(1);
				layoutInfo.setDimLocation(DimLocation.PAGE);
				if (DimensionType.COMPANY == dimType) {
					templateDim.setMemberScope(headerInfo.getCompany());
				} else {
					templateDim.setMemberScope(headerInfo.getSettlementMethod());
				}
				pageDimList.add(templateDim);
			}
			if (CollectionUtils.isEmpty(templateDim.getMemberScope())) {
				templateDim.setMemberScope(
						dimension.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
			}

			templateDim.setDimType(dimType);
			templateDim.setLocation(layoutInfo.getDimLocation());
			templateDim.setLevel(layoutInfo.getLevel());
			layoutInfoList.add(layoutInfo);
			allDimList.add(templateDim);
		}

		// 存在多个流向跟不同务过滤 可能存在某些项目过滤之后成员为空 因此这里需要再次进行过滤
		for (TemplateDim templateDim : allDimList) {
			if (templateDim.getDimType() == DimensionType.SUBJECTS) {
				Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
				List<Long> accountIdList = subjectDim.getAllDimMemberList().stream()
						.filter(item -> flowEnumList.contains(((AccountMember) item).getFlowType().getNumber()))
						.map(DimMember::getId).collect(Collectors.toList());
				templateDim
						.setMemberScope(templateDim.getMemberScope().stream()
								.filter(item -> accountIdList.contains(item)).collect(Collectors.toList()));
			}
		}
		templateLayout.setDimLayoutInfoList(layoutInfoList);
		// 分析报表的筛选
		reportTemplate.setPageDimList(pageDimList);
		reportTemplate.setDimLayout(templateLayout);
		reportTemplate.setColDimList(allDimList.stream().filter(v -> DimLocation.COL == v.getLocation())
				.sorted(Comparator.comparing(TemplateDim::getLevel)).collect(Collectors.toList()));
		reportTemplate.setRowDimList(allDimList.stream().filter(v -> DimLocation.ROW == v.getLocation())
				.sorted(Comparator.comparing(TemplateDim::getLevel)).collect(Collectors.toList()));
	}

	/**
	 * 非内置维度识别
	 */
	private boolean isCustomDim(DimensionType dimensionType) {

		// Only org, currency, period and subjects count as built-in; company, settlement type,
		// flow direction and amount measure all count as custom here.
		if (DimensionType.ORG != dimensionType && DimensionType.CURRENCY != dimensionType
				&& DimensionType.PERIOD != dimensionType && DimensionType.SUBJECTS != dimensionType) {
			return true;
		}

		return false;
	}

	/**
	 * Works on a clone so scope changes never reach the caller's template. Loads the system by the
	 * header's body system id, resolves one report-period member per selected period, sets period
	 * and org scopes, and returns a report whose data list is empty.
	 */
	@Override
	public FpmOperateResult<Report> generateAnalysisReport(ReportTemplate analysisTemplate, AnalysisHeader headerinfo) {
		ReportTemplate reportTemplate = analysisTemplate.serializeClone();

		DimensionRepository dimRepo = new DimensionRepository();
		FundPlanSystem system = dimRepo.loadSystem(headerinfo.getBodySystemId());

		Long reportPeriodId = headerinfo.getReportTypeId();
		ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);

		// 构建数据信息
		List<PeriodMember> reportPeriodMemList = new ArrayList<>(1);
		// Each call also writes its single period into the period template dimension, so after the
		// loop that scope holds only the last one; the step below restores all of them.
		for (Long tPeriodId : headerinfo.getPeriodId()) {
			reportPeriodMemList.addAll(buildPeriodMemberInfo(system, reportTemplate, reportPeriodType, tPeriodId));
		}
		// The period scope spans every selected period.
		if (CollectionUtils.isNotEmpty(reportPeriodMemList)) {
			Long periodDimId = system.getMainDimensionByDimType(DimensionType.PERIOD).getId();
			// distinct matters when two selected periods resolve to the same report-period member,
			// which would otherwise appear twice.
			reportTemplate.getAllTemplateDim().stream().filter(item -> periodDimId.equals(item.getDimensionId()))
					.forEach(item -> item.setMemberScope(reportPeriodMemList.stream().map(DimMember::getId).distinct().collect(Collectors.toList())));
		}
		List<OrgMember> orgMembers = buildOrgMemberInfo(system, reportTemplate);

		// 组织数据填写
		Report report = new Report();

		report.setSystemId(headerinfo.getBodySystemId());
		report.setTemplate(reportTemplate);
		report.setReportPeriodType(reportPeriodType);
		report.setPeriodMemberList(reportPeriodMemList);
		report.setCompanyMemberList(orgMembers);
		report.setName(analysisTemplate.getName());
		report.setInitFlag(false);
		// 取出数据后的填写
		report.setReportDataList(new ArrayList<>(0));

		return FpmOperateResult.success(report);
	}

	/**
	 * Returns at most one period member: candidates of the report period type (plus year-week
	 * members for month-week) are filtered, sorted by start date and limited to the first. It also
	 * writes that member into the period template dimension's scope.
	 */
	private List<PeriodMember> buildPeriodMemberInfo(FundPlanSystem system, ReportTemplate reportTemplate,
			ReportPeriodType reportPeriodType, Long periodMemberId) {

		// Without a report period type there is no period type to search for, so the build stops
		// with a business error.
		if (reportPeriodType == null) {
			throw new KDBizException(
					ResManager.loadKDString("体系中未查询到编报类型", "ReportService_0", "tmc-fpm-business", new Object[0]));
		}

		PeriodType periodType = reportPeriodType.getPeriodType();
		Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
		List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);

		Date currentTime = new Date();
		List<PeriodMember> reportPeriodMemList = new ArrayList<>();
		for (PeriodMember periodMember : periodList) {

			reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType,
					reportPeriodType.getReportPeriodId()));
			if (PeriodType.MONTH_WEEK == periodType) {

				reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK,
						reportPeriodType.getReportPeriodId()));
			}
		}
		Optional<PeriodMember> first = reportPeriodMemList.stream().filter(o -> o.getId().equals(periodMemberId))
				.findFirst();

		reportPeriodMemList = reportPeriodMemList.stream().filter(o -> {
			// A null or zero id means the current period: the earliest candidate starting now or
			// later.
			if (periodMemberId == null || periodMemberId == 0L) {
				return currentTime.compareTo(o.getStartDate()) <= 0;
			}
			// With an id, the earliest candidate starting on or after the chosen member's start;
			// if the id matches no candidate, nothing passes and an empty list is returned.
			if (first.isPresent()) {
				PeriodMember periodMember = first.get();
				return o.getStartDate().compareTo(periodMember.getStartDate()) >= 0;
			}
			return false;
		}).sorted(Comparator.comparing(PeriodMember::getStartDate)).limit(1L).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(reportPeriodMemList)) {
			return reportPeriodMemList;
		}
		LayoutInfo periodLayoutInfo = reportTemplate.getTemplateLayoutInfoByDimId(periodDim.getId());
		List<TemplateDim> templateDimList;
		// The period must sit on rows or columns; a page placement throws.
		if (periodLayoutInfo.getDimLocation() == DimLocation.ROW) {
			templateDimList = reportTemplate.getRowDimList();
		} else if (periodLayoutInfo.getDimLocation() == DimLocation.COL) {
			templateDimList = reportTemplate.getColDimList();
		} else {
			throw new KDBizException(ResManager.loadKDString("期间不能设置为页面维", "ReportService_2", "tmc-fpm-business", new Object[0]));
		}

		TemplateDim periodTemplateDim = null;
		// Detail templates find the period by dimension id; fixed templates index by level − 1,
		// which assumes one dimension per level. For execution analysis the period is at level 2,
		// so colDimList.get(1) is used after currency at index 0.
		if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
			periodTemplateDim = templateDimList.stream()
					.filter(item -> periodLayoutInfo.getDimensionId().equals(item.getDimensionId())).findFirst().get();
		} else {
			periodTemplateDim = templateDimList.get(periodLayoutInfo.getLevel() - 1);
		}
		List<Long> periodMemberIdList = reportPeriodMemList.stream().map(DimMember::getId).collect(Collectors.toList());
		periodTemplateDim.setMemberScope(periodMemberIdList);
		return reportPeriodMemList;
	}

	/**
	 * Org scope becomes every top-level org member plus all descendants, replacing whatever the
	 * template held. The org template dimension must exist, or get() throws
	 * NoSuchElementException.
	 */
	private List<OrgMember> buildOrgMemberInfo(FundPlanSystem system, ReportTemplate reportTemplate) {
		// 组织数据需要在初始化时进行过滤(非明细模板)
		Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
		List<OrgMember> orgMemberList = orgDim.getMemberList(OrgMember.class);
		// 当前组织成员
		List<OrgMember> reportOrgMemberList = new ArrayList<>(10);
		reportOrgMemberList.addAll(orgMemberList);
		// 孩子节点
		for (OrgMember orgMember : orgMemberList) {
			List<DimMember> allChildMember = orgMember.getAllChildMember();
			List<OrgMember> allOrgChildMember = allChildMember.stream().map(item -> ((OrgMember) item))
					.collect(Collectors.toList());
			reportOrgMemberList.addAll(allOrgChildMember);
		}

		List<TemplateDim> pageDimList = reportTemplate.getAllTemplateDim();
		TemplateDim orgTemplateDim = pageDimList.stream().filter(item -> item.getDimensionId().equals(orgDim.getId()))
				.findFirst().get();

		List<Long> orgMemberIdList = reportOrgMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
		orgTemplateDim.setMemberScope(orgMemberIdList);
		return reportOrgMemberList;
	}

	
	/**
	 * Turns raw rows into display rows in stages: collapse page dimensions, rescale to the target
	 * unit, convert to the report currency, roll detail periods up, roll child orgs into parents,
	 * and for execution analysis expand each row into one row per amount measure. It changes the
	 * report's template scopes and data list in place.
	 */
	@Override
	public FpmOperateResult<Report> calculateAnalysisReport(Report AnalysisReport, AnalysisHeader headerinfo) {
		
		List<TemplateDim> tPageDimList = AnalysisReport.getTemplate().getPageDimList();
		List<TemplateDim> tAllTemplateDim = AnalysisReport.getTemplate().getAllTemplateDim();
		
		// Maps each non-empty page scope to its dimension id; toMap throws IllegalStateException
		// if two page dimensions have equal scope lists.
		Map<List<Long>, Long> tPageDimIdsList=tPageDimList.stream().filter(item->item.getMemberScope().size()>0).collect(Collectors.toMap(TemplateDim::getMemberScope,TemplateDim::getDimensionId));

		boolean isSumReportData=tPageDimList.stream().filter(v->v.getMemberScope().size()>0).findFirst().isPresent();
		Optional<TemplateDim> tAmtDim=tAllTemplateDim.stream().filter(item->item.getDimType()==DimensionType.AMTTYPE).findFirst();
		
		// Collapsing runs when some page dimension has members or when the template does not split
		// subjects (the multi-dimension case).
		if(isSumReportData||!AnalysisReport.getTemplate().isDistSubject()) {
			Map<Long, Long> tPageDimIdList=new HashMap<>(0);
			// Dimension id → first member of its page scope. Each page member is later replaced by
			// this representative, e.g. company scope [11, 12, 13] turns values 12 and 13 into 11,
			// so page-filtered rows merge.
			tPageDimIdsList.forEach((key,value)->tPageDimIdList.put(value, key.get(0)));
			//过滤 分解核算为简单模式时
			
			
			List<ReportData> tReportDataList=AnalysisReport.getReportDataList();
			Map<Long, Long> tAccountDimMap = headerinfo.getAccountDimMap();
			TemplateDim tAccountTypeDim=tAllTemplateDim.stream().filter(item->item.getDimType()==DimensionType.ACCOUNTTYPE).findFirst().get();
			Optional<TemplateDim> tCompanyDim=tAllTemplateDim.stream().filter(item->item.getDimType()==DimensionType.COMPANY).findFirst();
			boolean isCompanyInPageDim=tPageDimList.stream().filter(item->item.getDimType()==DimensionType.COMPANY&&item.getMemberScope().size()>0).findFirst().isPresent();
			Optional<TemplateDim> tSettlementTypeDim=tAllTemplateDim.stream().filter(item->item.getDimType()==DimensionType.SETTLEMENT_TYPE).findFirst();
			boolean isSettlementTypeInPageDim=tPageDimList.stream().filter(item->item.getDimType()==DimensionType.SETTLEMENT_TYPE&&item.getMemberScope().size()>0).findFirst().isPresent();
			
			// Each row's values are rebuilt; only Long values are kept, any other value is dropped
			// because only the Long branch adds to the new list.
			tReportDataList.forEach(tReportData->{
				
				List<Object> tDoDimValList=new ArrayList<>(tReportData.getDimValList().size());
				List<Object> tAccountDimValList=new ArrayList<>(1);
				
				tReportData.getDimValList().forEach(tDimVal->{
					
					if(tDimVal instanceof Long) {

						Long tAccountDimVal=null;
						// The subject-to-flow map from createViAccountDim gives the flow member id
						// for a subject value.
						if(tAccountDimMap.containsKey(Long.parseLong(tDimVal.toString()))) {
							tAccountDimVal=tAccountDimMap.get(tDimVal);
						}

						// One replacement per value: once the value itself matches a page scope
						// the loop stops, so its flow member is then left unchanged.
						for (Entry<List<Long>, Long> tentry : tPageDimIdsList.entrySet()) {
							
							if (tentry.getKey().contains(Long.parseLong(tDimVal.toString()))) {
								tDimVal=tPageDimIdList.get(tentry.getValue());
								break;
							}
							if (tAccountDimVal != null && tentry.getKey().contains(tAccountDimVal)) {
								tAccountDimVal=tPageDimIdList.get(tentry.getValue());
								break;
							}

						}
						
						tDoDimValList.add(tDimVal);
						if(tAccountDimVal!=null) {
							tAccountDimValList.add(tAccountDimVal);
						}
						return;
					}
				});
				
				// Rows that contained subjects gain the flow dimension and the distinct flow
				// member ids, so the virtual flow column has values.
				if(tAccountDimValList.size()>0) {
					List<TemplateDim> tDimList = tReportData.getDimList();
					tDimList.add(tAccountTypeDim);
					tDoDimValList.addAll(tAccountDimValList.stream().distinct().collect(Collectors.toList()));
				}
				
				// When company is a filtered page dimension and the row has no company value yet,
				// the company dimension and its representative member are appended; settlement
				// type is handled the same way below.
				if(tCompanyDim.isPresent()&&isCompanyInPageDim&&tDoDimValList.size()<tAllTemplateDim.size()) {
					if(!tDoDimValList.stream().filter(item->tCompanyDim.get().getMemberScope().contains(Long.parseLong(item.toString()))).findFirst().isPresent()) {
						List<TemplateDim> tDimList = tReportData.getDimList();
						tDimList.add(tCompanyDim.get());
						tDoDimValList.add(tPageDimIdList.get(tCompanyDim.get().getDimensionId()));
					}
				}
				if(tSettlementTypeDim.isPresent()&&isSettlementTypeInPageDim&&tDoDimValList.size()<tAllTemplateDim.size()) {
					if(!tDoDimValList.stream().filter(item->tSettlementTypeDim.get().getMemberScope().contains(Long.parseLong(item.toString()))).findFirst().isPresent()) {
						List<TemplateDim> tDimList = tReportData.getDimList();
						tDimList.add(tSettlementTypeDim.get());
						tDoDimValList.add(tPageDimIdList.get(tSettlementTypeDim.get().getDimensionId()));
					}
				}
				
				tReportData.setDimValList(tDoDimValList);
				List<TemplateDim> dimList = tReportData.getDimList();
				// Dimensions are sorted by id and values reordered in step, so rows with the same
				// members in a different order group together. With dims [D30, D10] and values [a,
				// b], the result is [D10, D30] and [b, a].
				List<TemplateDim> sortedDimList =dimList.stream()
	                    .sorted(Comparator.comparingLong(TemplateDim::getDimensionId))
	                    .collect(Collectors.toList());
				List<Object> dimValList = tReportData.getDimValList();
				 List<Object> sortedValList  =new ArrayList<>(dimValList.size());
				 for( TemplateDim templateDim : sortedDimList) {
					int index= dimList.indexOf(templateDim);
					Object element=
					dimValList.get(index);
					sortedValList.add(element);
				 }
				
				tReportData.setDimList(sortedDimList);
				tReportData.setDimValList(sortedValList);

				// A null original plan amount becomes zero so the sums below do not fail on it.
				if (tReportData.getOriginalPlanAmt() == null) {
					tReportData.setOriginalPlanAmt(BigDecimal.ZERO);
				}
			});
			
		
			
			 
			// One extra value is expected when there is no amount dimension. With 7 template dims,
			// 3 page dims and no amount dim, rows need at least 7 + 1 − 3 = 5 values to be kept.
			int tDImVal=tAmtDim.isPresent()?0:1;
			
			// Rows are grouped by their full value list; List equality compares element by
			// element.
			Map<List<Object>, List<ReportData>> tReportDataGroupByList=  tReportDataList.stream().filter(item->item.getDimValList().size()>=tAllTemplateDim.size()+tDImVal-tPageDimList.size()).collect(Collectors.groupingBy(ReportData::getDimValList));
		
			List<ReportData> tReportDataSumList=new ArrayList<>(tReportDataGroupByList.size());
			// Each group is summed in ones: every amount is divided by its own unit factor first.
			// A 2-thousand row plus a 500-one row gives 2000 + 500 = 2500 in ONE.
			tReportDataGroupByList.forEach((key, value) -> {
				ReportData defValue = value.get(0);
				ReportData reportData = new ReportData();
				reportData.setAmountUnit(AmountUnit.ONE);
				reportData.setActAmt(BigDecimal.ZERO);
				reportData.setPlanAmt(BigDecimal.ZERO);
				reportData.setLockAmt(BigDecimal.ZERO);
				reportData.setOriginalPlanAmt(BigDecimal.ZERO);
				value.forEach(v -> {
					reportData.setActAmt(v.getActAmt().divide(AMOUNTUNIT.get(v.getAmountUnit()))
							.add(reportData.getActAmt().divide(AMOUNTUNIT.get(reportData.getAmountUnit()))));
					reportData.setPlanAmt(v.getPlanAmt().divide(AMOUNTUNIT.get(v.getAmountUnit()))
							.add(reportData.getPlanAmt().divide(AMOUNTUNIT.get(reportData.getAmountUnit()))));
					reportData.setLockAmt(v.getLockAmt().divide(AMOUNTUNIT.get(v.getAmountUnit()))
							.add(reportData.getLockAmt().divide(AMOUNTUNIT.get(reportData.getAmountUnit()))));
					reportData.setOriginalPlanAmt(v.getOriginalPlanAmt().divide(AMOUNTUNIT.get(v.getAmountUnit()))
							.add(reportData.getOriginalPlanAmt().divide(AMOUNTUNIT.get(reportData.getAmountUnit()))));
				});
				// Version, values, period and dimensions come from the first row of the group.
				reportData.setVersion(defValue.getVersion());
				reportData.setDimValList(defValue.getDimValList());
				reportData.setReportPeriodId(defValue.getReportPeriodId());
				reportData.setDimList(defValue.getDimList());
				tReportDataSumList.add(reportData);
			});
			AnalysisReport.setReportDataList(tReportDataSumList);
			// Each page scope is cleared in place and left holding only its representative member,
			// matching the collapsed values.
			tPageDimList.forEach(tPageDim->{
				
				List<Long> tMemberScope = tPageDim.getMemberScope();
				tMemberScope.clear();
				tMemberScope.add(tPageDimIdList.get(tPageDim.getDimensionId()));
				tPageDim.setMemberScope(tMemberScope);
			});
			
		}
		
	
		
	     List<TemplateDim> tColDimList=AnalysisReport.getTemplate().getColDimList();
	    List<ReportData> tReportDataList=AnalysisReport.getReportDataList();
	    //计算金额单位
	    AmountUnit tAmountUnit=AnalysisReport.getTemplate().getAmountUnit();
		// A template without a unit defaults to ten-thousand, and the default is stored on the
		// template.
		if (tAmountUnit == null) {
			tAmountUnit = AmountUnit.TEN_THOUSAND;
			AnalysisReport.getTemplate().setAmountUnit(tAmountUnit);
		}
		BigDecimal tAmountUnitNum =AMOUNTUNIT.get(tAmountUnit);
		// Every row is multiplied by the target factor, e.g. 2500 ones × 0.0001 = 0.25
		// ten-thousands, and tagged with the template unit.
		if (tAmountUnitNum != null && BigDecimal.ZERO.compareTo(tAmountUnitNum) != 0) {

			tReportDataList.forEach(tReportData -> {
				tReportData.setActAmt(tAmountUnitNum.multiply(tReportData.getActAmt()));
				tReportData.setPlanAmt(tAmountUnitNum.multiply(tReportData.getPlanAmt()));
				tReportData.setLockAmt(tAmountUnitNum.multiply(tReportData.getLockAmt()));
				tReportData.setOriginalPlanAmt(tAmountUnitNum.multiply(tReportData.getOriginalPlanAmt()));
				tReportData.setAmountUnit(AnalysisReport.getTemplate().getAmountUnit());
			});
		}
	    
	  
	    // Conversion runs only when the report carries exchange rates keyed by currency member id.
	    Map<Object, BigDecimal> tExchangeRateMap=AnalysisReport.getExchangeRateMap();
	    //如果需要转报告币数据
	    if(tExchangeRateMap!=null&&tExchangeRateMap.size()>0) {
	    	// Taken from the first currency column; without one the list stays empty, every rate
	    	// stays 1 and rows are copied unchanged.
	    	List<Long> currencyIdList = new ArrayList<>();
	    	for(TemplateDim tColDim:tColDimList) {
	    		if(tColDim.getDimType()==DimensionType.CURRENCY) {
	    			currencyIdList=tColDim.getMemberScope();
	    			break;
	    		}
	    	}
	    	List<ReportData> tExchangeReportDataList=new ArrayList<>(tReportDataList.size());
	    	for(ReportData tReportData:tReportDataList) {
	    		List<Object> tDimValList=new ArrayList<>(tReportData.getDimValList().size());
	    		 BigDecimal tExchangeRate=new BigDecimal(1);
	    		for(Object tDimVal:tReportData.getDimValList()) {
	    			
	    			// A currency value picks its rate and is replaced by the report-currency
	    			// member id created in createReportCurrency.
	    			if(currencyIdList.contains(tDimVal)) {
	    				tExchangeRate=tExchangeRateMap.get(tDimVal);
	    				tDimVal=headerinfo.getDisReportCurrency();
	    			}
	    			
	    			tDimValList.add(tDimVal);
	    		}
	    		
	    		ReportData tExchangeReportData=new ReportData();
	            tExchangeReportData.setActAmt(tExchangeRate.multiply(tReportData.getActAmt()));
	            tExchangeReportData.setPlanAmt(tExchangeRate.multiply(tReportData.getPlanAmt()));
	            tExchangeReportData.setLockAmt(tExchangeRate.multiply(tReportData.getLockAmt()));
	            tExchangeReportData.setOriginalPlanAmt(tExchangeRate.multiply(tReportData.getOriginalPlanAmt()));
	            
	            tExchangeReportData.setVersion(tReportData.getVersion());
	            tExchangeReportData.setDimValList(tDimValList);
	            tExchangeReportData.setReportPeriodId(tReportData.getReportPeriodId());
	            tExchangeReportData.setDimList(tReportData.getDimList());
	            tExchangeReportData.setAmountUnit(tReportData.getAmountUnit());
	            tExchangeReportDataList.add(tExchangeReportData);
	    	}
	    	
	    	//是否展示本位币
	    	if(headerinfo.isDisplaycurrency()) {
	    		
	    		for(TemplateDim tColDim:tColDimList) {
	    			if(tColDim.getDimType()==DimensionType.CURRENCY) {
	    				 List<Long> tReportCurrencyList=new ArrayList<>();
	    				 tReportCurrencyList.add(headerinfo.getDisReportCurrency());
	    				 tReportCurrencyList.addAll(tColDim.getMemberScope());
	    				 tReportCurrencyList=tReportCurrencyList.stream().distinct().collect(Collectors.toList());
	    				 
	    				 tColDim.setMemberScope(tReportCurrencyList);
	    				 break;
	    			}
	    		}
	    		tReportDataList.addAll(tExchangeReportDataList);
	    		
	    	}else {
				
	    		for(TemplateDim tColDim:tColDimList) {
	    			if(tColDim.getDimType()==DimensionType.CURRENCY) {
	    				 List<Long> tReportCurrencyList=new ArrayList<>();
	    				 tReportCurrencyList.add(headerinfo.getDisReportCurrency());
	    				 tColDim.setMemberScope(tReportCurrencyList);
	    				 break;
	    			}
	    		}
				
	    		tReportDataList=tExchangeReportDataList;
				
	    	}
			
	    }
	    
		// Without detail report types, values that are descendants of a report period are replaced
		// by that period so the later grouping sums them.
		if (!headerinfo.isContainDetailReportType()) {
		
			List<PeriodMember> tPeriodMemberList=AnalysisReport.getPeriodMemberList();
			
			
			
			// Descendant-id list → period id, for period members that have descendants; a month M
			// with weeks W1 and W2 gives [W1, W2] → M, so value W2 becomes M.
			Map<List<Long>, Long> tentryMap = tPeriodMemberList.stream().distinct().filter(item->item.getAllChildMember().size()>0).collect(Collectors.toMap(t->(t.getAllChildMember().stream().map(v->v.getId()).collect(Collectors.toList())),DimMember::getId));
		
			
			
			
			tReportDataList.forEach(tReportData->{
				
				List<Object> tDoDimValList=new ArrayList<>(tReportData.getDimValList().size());
				
				// As in the page step, non-Long values are dropped from the rebuilt list.
				tReportData.getDimValList().forEach(tDimVal->{
					
					if(tDimVal instanceof Long) {

						for (Entry<List<Long>, Long> tentry : tentryMap.entrySet()) {

							if (tentry.getKey().contains(Long.parseLong(tDimVal.toString()))) {
								tDimVal=tentry.getValue();
								break;
	}

						}
						
						tDoDimValList.add(tDimVal);
						return;
					}
				});
				
				tReportData.setDimValList(tDoDimValList);
	  
	});
			
			
			
			// The first period column's scope is reset to the report's period members.
			for(TemplateDim tColDim:tColDimList) {
				if(tColDim.getDimType()==DimensionType.PERIOD) {
					tColDim.setMemberScope(tPeriodMemberList.stream().map(DimMember::getId)
							                                 .collect(Collectors.toList()));
					break;
				}
			}
			
			// Marks the report period type as having no detail level, matching the rolled-up
			// values.
			AnalysisReport.getReportPeriodType().setDetailPeriodType(null);
			
			
		}
		
        
		List<OrgMember> tOrgMemberList=AnalysisReport.getCompanyMemberList();
		List<Long> tOrgMemberIdList=tOrgMemberList.stream().map(v->v.getId()).collect(Collectors.toList());
		
		// Org id → ids of all its descendants, only for orgs that have descendants.
		Map<Long, List<Long>>  tOrgMap=new HashMap<>(0);
		for (OrgMember tOrgMember : tOrgMemberList) {
			
			 List<Long> tChildrenOrgIdList=tOrgMemberList.stream().filter(item->tOrgMember.getId().compareTo(item.getId())==0).findFirst().get().getAllChildMember().stream().map(v->v.getId()).collect(Collectors.toList());
			 if(tChildrenOrgIdList.size()>0) {
				 tOrgMap.put(tOrgMember.getId(), tChildrenOrgIdList);
			 }
			
		}
		Map<List<Object>, ReportData>  tNewOrgReportDataList=new HashMap<>();
		List<ReportData>  tOrgReportDataList=new ArrayList<>(0);
		// Snapshot of the current rows as separate ReportData objects, taken before parent
		// placeholders are added; the parent sums below draw from it.
		tReportDataList.forEach(tReportData11->{
			ReportData tNewOrgReportData=new ReportData();
			tNewOrgReportData.setVersion(tReportData11.getVersion());
            tNewOrgReportData.setDimValList(tReportData11.getDimValList());
            tNewOrgReportData.setReportPeriodId(tReportData11.getReportPeriodId());
            tNewOrgReportData.setDimList(tReportData11.getDimList());
            tNewOrgReportData.setAmountUnit(tReportData11.getAmountUnit());
            tNewOrgReportData.setActAmt(tReportData11.getActAmt());
            tNewOrgReportData.setPlanAmt(tReportData11.getPlanAmt());
            tNewOrgReportData.setLockAmt(tReportData11.getLockAmt());
            tNewOrgReportData.setOriginalPlanAmt(tReportData11.getOriginalPlanAmt());
            tOrgReportDataList.add(tNewOrgReportData);
		});
		// For each row, values before the first child org go to list a and later non-org values to
		// list b; every org that has the child as a descendant is collected. Each such parent gets
		// a zero placeholder row a + parent + b unless an existing or pending row is already
		// covered by it.
		tReportDataList.forEach(tReportData11->{
            List<Object> newDimValLista=new ArrayList<>(0);
            List<Object> newDimValListb=new ArrayList<>(0);
            Set<Long> newOrgParentList = new HashSet<>(0);
            boolean isLista=true;
            
            for(Object tDimVal:tReportData11.getDimValList()) {
            	
            	if(tDimVal instanceof Long) {
            		
            		 Long tOrgId=Long.parseLong(tDimVal.toString());
                    
                     for(Entry<Long, List<Long>>  tOrg:tOrgMap.entrySet()) {
                          if(tOrg.getValue().contains(tOrgId)) {
                        	  newOrgParentList.add(tOrg.getKey());
                        	  isLista=false;
                          }
                     }
                     // isLista is never reset within a row, so once a child org is seen, all later
                     // values go to list b or are dropped.
                     if(isLista) {
                    	 newDimValLista.add(tDimVal);
                    	 continue;
                     }
                     
                     if(!tOrgMemberIdList.contains(tOrgId)) {
                    	 newDimValListb.add(tDimVal); 
                     }
            	}
            }
            
            // With values [C1, S1, X] and X under P and G, placeholders [C1, S1, P] and [C1, S1,
            // G] are created.
            for(Long newOrgParent :newOrgParentList)
            {
                List<Object> newDimValList=new ArrayList<>(0);
                newDimValList.addAll(newDimValLista);
                newDimValList.add(newOrgParent);
                newDimValList.addAll(newDimValListb);
                if(!tOrgReportDataList.stream().filter(item->(new HashSet<>(newDimValList)).containsAll(item.getDimValList())).findFirst().isPresent()) {
                	if(!tNewOrgReportDataList.keySet().stream().filter(item->(new HashSet<>(newDimValList)).containsAll(item)).findFirst().isPresent()) {
                		
                		ReportData tNewOrgReportData=new ReportData();
                		tNewOrgReportData.setVersion(tReportData11.getVersion());
        	            tNewOrgReportData.setDimValList(newDimValList);
        	            tNewOrgReportData.setReportPeriodId(tReportData11.getReportPeriodId());
        	            tNewOrgReportData.setDimList(tReportData11.getDimList());
        	            tNewOrgReportData.setAmountUnit(tReportData11.getAmountUnit());
        	            tNewOrgReportData.setActAmt(BigDecimal.ZERO);
        	            tNewOrgReportData.setPlanAmt(BigDecimal.ZERO);
        	            tNewOrgReportData.setLockAmt(BigDecimal.ZERO);
        	            tNewOrgReportData.setOriginalPlanAmt(BigDecimal.ZERO);

        	            tNewOrgReportDataList.put(newDimValList, tNewOrgReportData);
                    	
                	}
                }
                
            }
            
            
            
	  });
		tReportDataList.addAll(tNewOrgReportDataList.values());
		
		// Placeholders and real rows with equal value lists are merged by summing their amounts.
		Map<List<Object>, List<ReportData>> tReportDataGroupByList = tReportDataList.stream()
				.collect(Collectors.groupingBy(ReportData::getDimValList));
		
		List<ReportData> tReportDataSumList=new ArrayList<>(0);
		tReportDataGroupByList.forEach((key, value) -> {
			ReportData defValue = value.get(0);
			ReportData reportData = new ReportData();
			
			reportData.setActAmt(BigDecimal.ZERO);
			reportData.setPlanAmt(BigDecimal.ZERO);
			reportData.setLockAmt(BigDecimal.ZERO);
			reportData.setOriginalPlanAmt(BigDecimal.ZERO);
			value.forEach(v -> {
				reportData.setActAmt(v.getActAmt().add(reportData.getActAmt()));
				reportData.setPlanAmt(v.getPlanAmt().add(reportData.getPlanAmt()));
				reportData.setLockAmt(v.getLockAmt().add(reportData.getLockAmt()));
				reportData.setOriginalPlanAmt(v.getOriginalPlanAmt().add(reportData.getOriginalPlanAmt()));
			});
			reportData.setVersion(defValue.getVersion());
			reportData.setDimValList(defValue.getDimValList());
			reportData.setReportPeriodId(defValue.getReportPeriodId());
			reportData.setDimList(defValue.getDimList());
            reportData.setAmountUnit(defValue.getAmountUnit());
			tReportDataSumList.add(reportData);
		});
		
        
		// For a row whose first org value has descendants, the set is its descendants plus the
		// row's other values minus the org itself. Each snapshot row whose values all lie in that
		// set is added in: for [C1, S1, P] the leaves [C1, S1, X] and [C1, S1, Y] add to it.
		tReportDataSumList.forEach(tReportData11->{
	        Set<Object> tDimValSet=new HashSet<>(tReportData11.getDimValList().size());
            
            for(Object tDimVal:tReportData11.getDimValList()) {
            	
            	if(tDimVal instanceof Long) {
            		
            		 Long tOrgId=Long.parseLong(tDimVal.toString());
                    
                     if(tOrgMap.containsKey(tOrgId)) {
                    	 tDimValSet.addAll(tOrgMap.get(tOrgId));
                    	 tDimValSet.addAll(tReportData11.getDimValList());
                    	 // Removing the parent id keeps P's own snapshot row [C1, S1, P] from
                    	 // matching, so its amount is not counted twice.
                    	 tDimValSet.remove(tOrgId);
                    	 break;
                     }
            	}
            }
            
            if(tDimValSet.size()>0){
            	
            	List<ReportData> tOrgReportDataList1=tOrgReportDataList.stream().filter(item->tDimValSet.containsAll(item.getDimValList())).collect(Collectors.toList());
            	
                for(ReportData tOrgReportData :tOrgReportDataList1)
                {
                	tReportData11.setActAmt(tOrgReportData.getActAmt().add(tReportData11.getActAmt()));
                	tReportData11.setPlanAmt(tOrgReportData.getPlanAmt().add(tReportData11.getPlanAmt()));
                	tReportData11.setLockAmt(tOrgReportData.getLockAmt().add(tReportData11.getLockAmt()));
                	tReportData11.setOriginalPlanAmt(tOrgReportData.getOriginalPlanAmt().add(tReportData11.getOriginalPlanAmt()));
                }
            	
            }
            
	  });
		
		// Only execution-analysis templates have an amount dimension; each summed row becomes one
		// row per measure in the header's amount map, with the measure's value stored in planAmt
		// and the other amounts zero.
		if(tAmtDim.isPresent()) {
			 if(headerinfo.getAmtDimMap()!=null&&headerinfo.getAmtDimMap().size()>0) {

				 List<ReportData> tReportDataAmtList = new ArrayList<>(0);

					tReportDataSumList.forEach(defValue -> {
						
						headerinfo.getAmtDimMap().entrySet().forEach(entry -> {
							ReportData reportData = new ReportData();
							reportData.setVersion(defValue.getVersion());
							reportData.setReportPeriodId(defValue.getReportPeriodId());
							reportData.setDimList(defValue.getDimList());
							reportData.setAmountUnit(defValue.getAmountUnit());
							reportData.setActAmt(BigDecimal.ZERO);
							reportData.setPlanAmt(BigDecimal.ZERO);
							reportData.setLockAmt(BigDecimal.ZERO);
							reportData.setOriginalPlanAmt(BigDecimal.ZERO);

							// With plan 200, actual 150 and lock 20: balance 50, available 30,
							// execution rate 0.75, balance rate 0.25. Rates keep 10 decimals
							// rounded away from zero, and are null when the denominator is zero.
							if (AmtEnum.ACTAMT.getValue().equals(entry.getKey())) {
								reportData.setPlanAmt(defValue.getActAmt());
							} else if (AmtEnum.PLANAMT.getValue().equals(entry.getKey())) {
								reportData.setPlanAmt(defValue.getPlanAmt());
							} else if (AmtEnum.ACTBALANCEAMT.getValue().equals(entry.getKey())) {
								reportData.setPlanAmt(defValue.getPlanAmt().subtract(defValue.getActAmt()));
							} else if (AmtEnum.IMPLEMENTATIONRATE.getValue().equals(entry.getKey())) {
								if (BigDecimal.ZERO.compareTo(defValue.getPlanAmt()) != 0) {
									reportData.setPlanAmt(
											defValue.getActAmt().divide(defValue.getPlanAmt(), 10, RoundingMode.UP));
								} else {
									reportData.setPlanAmt(null);
								}
							} else if (AmtEnum.LOCKAMT.getValue().equals(entry.getKey())) {
								reportData.setPlanAmt(defValue.getLockAmt());
							} else if (AmtEnum.USEAMT.getValue().equals(entry.getKey())) {
								reportData.setPlanAmt(defValue.getPlanAmt().subtract(defValue.getLockAmt())
										.subtract(defValue.getActAmt()));
							} else if (AmtEnum.ACTBALANCERATE.getValue().equals(entry.getKey())) {
								if (BigDecimal.ZERO.compareTo(defValue.getPlanAmt()) != 0) {
									reportData.setPlanAmt(defValue.getPlanAmt().subtract(defValue.getActAmt())
											.divide(defValue.getPlanAmt(), 10, RoundingMode.UP));
								} else {
									reportData.setPlanAmt(null);
								}
							} else if (AmtEnum.DECLAREPLANAMT.getValue().equals(entry.getKey())) {
								reportData.setPlanAmt(defValue.getOriginalPlanAmt());
							} else if (AmtEnum.CURRENTADJUSTAMT.getValue().equals(entry.getKey())) {
								reportData.setPlanAmt(defValue.getPlanAmt().subtract(defValue.getOriginalPlanAmt()));
							} else if (AmtEnum.DECLAREEXEDIFFAMT.getValue().equals(entry.getKey())) {
								reportData.setPlanAmt(defValue.getOriginalPlanAmt().subtract(defValue.getActAmt()));
							} else if (AmtEnum.DECLAREIMPLRATE.getValue().equals(entry.getKey())) {
								if (BigDecimal.ZERO.compareTo(defValue.getOriginalPlanAmt()) != 0) {
									reportData.setPlanAmt(defValue.getActAmt()
											.divide(defValue.getOriginalPlanAmt(), 10, RoundingMode.UP));
								} else {
									reportData.setPlanAmt(null);
								}
							} else if (AmtEnum.DECLAREDEVIATIONRATE.getValue().equals(entry.getKey())) {
								if (BigDecimal.ZERO.compareTo(defValue.getOriginalPlanAmt()) != 0) {
									reportData
											.setPlanAmt(defValue.getOriginalPlanAmt().subtract(defValue.getActAmt())
													.divide(defValue.getOriginalPlanAmt(), 10, RoundingMode.UP));
								} else {
									reportData.setPlanAmt(null);
								}
							}

							// The measure's member id is appended to the values and the amount
							// dimension to the dimensions, then both are reordered by dimension id
							// as in the page step.
							List<Object> tDimValList1 = new ArrayList<>(defValue.getDimValList());
							tDimValList1.add(entry.getValue());
							reportData.setDimValList(tDimValList1);
							List<TemplateDim> dimList = new ArrayList<>(reportData.getDimList());
							dimList.add(tAmtDim.get());
							List<TemplateDim> sortedDimList =dimList.stream()
				                    .sorted(Comparator.comparingLong(TemplateDim::getDimensionId))
				                    .collect(Collectors.toList());
							List<Object> dimValList = reportData.getDimValList();
							 List<Object> sortedValList  =new ArrayList<>(dimValList.size());
							 for( TemplateDim templateDim : sortedDimList) {
								Object element=dimValList.get(dimList.indexOf(templateDim));
								sortedValList.add(element);
							 }
							
							reportData.setDimList(sortedDimList);
							reportData.setDimValList(sortedValList);
							tReportDataAmtList.add(reportData);
						});

					});
					// The list is refilled in place, so the expanded rows replace the summed ones.
					tReportDataSumList.clear();
					tReportDataSumList.addAll(tReportDataAmtList);
		}
        }
		
		tReportDataList=tReportDataSumList;
		AnalysisReport.setReportDataList(tReportDataList);
		return FpmOperateResult.success(AnalysisReport);
	
    }
    
	private void createReportCurrency(AnalysisHeader headerinfo, List<Dimension> dimList) {
		// A new member id is taken from the fpm_member sequence on each call, even when no report
		// currency is found.
		long memberId = DB.genLongId("fpm_member");
		Optional<Dimension> dim = dimList.stream().filter(item -> item.getDimType() == DimensionType.CURRENCY)
				.findFirst();
		if (dim.isPresent()) {
			Optional<DimMember> tReportCurrencyMem = dim.get().getAllDimMemberList().stream()
					.filter(item -> (item.getId().compareTo(headerinfo.getReportCurrency()) == 0)).findFirst();
			// The report currency is copied as a separate member with the new id and a name
			// formatted into the localized report-currency label, so converted rows show apart
			// from the same currency's original rows. Without a match the header's report-currency
			// id is not set.
			if (tReportCurrencyMem.isPresent()) {
				DimMember inDimMember = new DimMember();
				inDimMember.setId(memberId);
				inDimMember.setNumber(tReportCurrencyMem.get().getNumber());
				inDimMember.setLongNumber(tReportCurrencyMem.get().getLongNumber());
				inDimMember.setName(
						ResManager.loadKDString("%s（报告币）",
								"AnalysisReportService_0", "tmc-fpm-business", tReportCurrencyMem.get().getName()));
				inDimMember.setMemberType(MemberType.DIM_MEMBER);

				List<DimMember> tMemberList = dim.get().getMemberList();
				tMemberList.add(inDimMember);
				dim.get().setMemberList(tMemberList);
				headerinfo.setDisReportCurrency(memberId);

			}
		}

	}

	private Dimension createViAccountDim(AnalysisHeader headerinfo, List<Dimension> dimList) {
		// New dimension and member ids are generated on every call, so the subject-to-flow map
		// stored in the header is valid only for the template built by the same call.
		long dimId = DB.genLongId("fpm_dimension");
		Dimension viSubjectDim = new Dimension();
		viSubjectDim.setId(dimId);
		viSubjectDim.setDimType(DimensionType.ACCOUNTTYPE);
		viSubjectDim
				.setName(ResManager.loadKDString("科目流向", "AnalysisReportService_1", "tmc-fpm-business", new Object[] {}));
		viSubjectDim.setVisible(true);
		viSubjectDim.setNumber(DimensionType.ACCOUNTTYPE.getNumber());
		FlowEnum[] values = FlowEnum.values();
		List<DimMember> memberList = new ArrayList<>(values.length);
		long memberId[] = DB.genLongIds("fpm_member", values.length);
		int i = 0;
		// One member per FlowEnum value, with the enum value as both number and long number.
		for (FlowEnum flowEnum : values) {

			DimMember inDimMember = new DimMember();
			inDimMember.setId(memberId[i++]);
			inDimMember.setNumber(flowEnum.getValue());
			inDimMember.setLongNumber(flowEnum.getValue());
			inDimMember.setName(flowEnum.getName());
			inDimMember.setMemberType(MemberType.DIM_MEMBER);
			memberList.add(inDimMember);
		}

		viSubjectDim.setMemberList(memberList);
		Optional<Dimension> tSubjectFlowDim = dimList.stream()
				.filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst();
		if (tSubjectFlowDim.isPresent()) {
			Map<Long, Long> tAccountDimMap = new HashMap<>(0);

			// Each subject maps to the flow member whose number equals its flow type number;
			// subjects with no match are left out of the map.
			tSubjectFlowDim.get().getAllDimMemberList().stream()
					.map(item -> (AccountMember) item).forEach(tSubjectFlow -> {
				Optional<Long> value = memberList.stream()
						.filter(item -> item.getNumber().equals(tSubjectFlow.getFlowType().getNumber()))
						.map(DimMember::getId).findFirst();
				if (value.isPresent()) {
					tAccountDimMap.put(tSubjectFlow.getId(), value.get());
				}
			});
			
			// The header is updated only when the dimension list has a subject dimension.
			headerinfo.setAccountDim(viSubjectDim);
			headerinfo.setAccountDimMap(tAccountDimMap);
		}
		return viSubjectDim;

	}

	private Dimension createViAmtDim(AnalysisHeader headerinfo, List<Dimension> dimList) {
		long dimId = DB.genLongId("fpm_dimension");
		Dimension viAmtDim = new Dimension();
		viAmtDim.setId(dimId);
		viAmtDim.setDimType(DimensionType.AMTTYPE);
		viAmtDim.setName(DimensionType.AMTTYPE.getNumber());
		viAmtDim.setVisible(true);
		viAmtDim.setNumber(DimensionType.AMTTYPE.getNumber());
		// The fixed display order of the measures; members are created in this order.
		AmtEnum[] values = new AmtEnum[] { AmtEnum.DECLAREPLANAMT, AmtEnum.CURRENTADJUSTAMT, AmtEnum.PLANAMT,
				AmtEnum.LOCKAMT, AmtEnum.ACTAMT, AmtEnum.USEAMT, AmtEnum.ACTBALANCEAMT, AmtEnum.IMPLEMENTATIONRATE,
				AmtEnum.ACTBALANCERATE, AmtEnum.DECLAREEXEDIFFAMT, AmtEnum.DECLAREIMPLRATE,
				AmtEnum.DECLAREDEVIATIONRATE };

		// Measures that need others to compute: for example a selected declared execution rate
		// also brings in declared plan and actual amounts.
		Map<String, List<String>> mustInput=new HashMap<>(0);
		mustInput.put(AmtEnum.CURRENTADJUSTAMT.getValue(), Arrays.asList(AmtEnum.DECLAREPLANAMT.getValue(), AmtEnum.PLANAMT.getValue()));
		mustInput.put(AmtEnum.DECLAREEXEDIFFAMT.getValue(), Arrays.asList(AmtEnum.DECLAREPLANAMT.getValue(), AmtEnum.ACTAMT.getValue()));
		mustInput.put(AmtEnum.DECLAREIMPLRATE.getValue(), Arrays.asList(AmtEnum.DECLAREPLANAMT.getValue(), AmtEnum.ACTAMT.getValue()));
		mustInput.put(AmtEnum.DECLAREDEVIATIONRATE.getValue(), Arrays.asList(AmtEnum.DECLAREPLANAMT.getValue(), AmtEnum.ACTAMT.getValue()));
	
	
		Map<String, Long> showAmtDimMap=headerinfo.getAmtDimMap();
		
		// Plan and actual amounts are always shown, so the set is never empty and the check below
		// always filters.
		Set<String> showAmtDim = new HashSet<>(0);
		showAmtDim.add(AmtEnum.PLANAMT.getValue());
		showAmtDim.add(AmtEnum.ACTAMT.getValue());
		if (showAmtDimMap != null && showAmtDimMap.size() > 0) {
			
			// Selecting only the declared execution rate yields, in array order, declared plan,
			// plan, actual and declared execution rate.
			Arrays.stream(values).filter(item -> showAmtDimMap.containsKey(item.getValue())).forEach(item->{
				
				if(mustInput.containsKey(item.getValue())) {
					showAmtDim.addAll(mustInput.get(item.getValue()));
				}
				showAmtDim.add(item.getValue());
			});
			
		}

		List<DimMember> memberList = new ArrayList<>(values.length);
		// Ids are reserved for all twelve measures but taken in order only for the members
		// created.
		long memberId[] = DB.genLongIds("fpm_member", values.length);
		int i = 0;

		Map<String, Long> tAmtDimMap = new HashMap<>(values.length);
		for (AmtEnum amtEnum : values) {

			if (showAmtDim.size() > 0 && !showAmtDim.contains(amtEnum.getValue())) {
				continue;
			}

			DimMember inDimMember = new DimMember();
			inDimMember.setId(memberId[i++]);
			inDimMember.setNumber(amtEnum.getValue());
			inDimMember.setLongNumber(inDimMember.getId().toString());
			inDimMember.setName(amtEnum.getName());
			inDimMember.setMemberType(MemberType.DIM_MEMBER);
			memberList.add(inDimMember);
			tAmtDimMap.put(inDimMember.getNumber(), inDimMember.getId());
		}

		viAmtDim.setMemberList(memberList);
		headerinfo.setAmtDim(viAmtDim);
		// The header's map is replaced by measure code → new member id, which
		// calculateAnalysisReport iterates to expand rows.
		headerinfo.setAmtDimMap(tAmtDimMap);
		return viAmtDim;

	}

	/**
	 * Walks up the parent chain until it reaches no parent or a parent with the same flow type
	 * that is in the group; every ancestor is cast to AccountMember.
	 */
	private DimMember getCurrFlowTypeParent(AccountMember accountMember, List<DimMember> flowAccountMemList,
			FlowType flowType) {

		DimMember parent = accountMember.getParent();
		if (parent == null || ((((AccountMember) parent).getFlowType() == flowType)
				&& flowAccountMemList.contains(parent))) {
			return parent;
		}

		return getCurrFlowTypeParent((AccountMember) parent, flowAccountMemList, flowType);
	}

	/**
	 * Removes the listed members from this member's children and from every remaining descendant's
	 * children, changing the child lists in place.
	 */
	private void removeChildMember(DimMember member, List<DimMember> needRemoveChildList) {

		List<DimMember> children = member.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		children.removeAll(needRemoveChildList);
		for (DimMember child : children) {

			removeChildMember(child, needRemoveChildList);
		}
	}

	/**
	 * Returns the nearest ancestor present in the given list, or null when none is.
	 */
	private DimMember getCurrOrgParent(DimMember accountMember, List<DimMember> flowAccountMemList) {

		DimMember parent = accountMember.getParent();
		if (parent == null || ((parent != null) && flowAccountMemList.contains(parent))) {
			return parent;
		}
		return getCurrOrgParent(parent, flowAccountMemList);
	}

	/**
	 * Depth-first: the given members get the level and their children level + 1, so roots at 1
	 * give their grandchildren 3. A null or empty list ends the recursion.
	 */
	private void rebuildMemberLevel(List<DimMember> memberList, int level) {

		if (CollectionUtils.isEmpty(memberList)) {
			return;
		}

		for (DimMember dimMember : memberList) {

			List<DimMember> children = dimMember.getChildren();
			dimMember.setLevel(level);
			rebuildMemberLevel(children, level + 1);
		}
	}


}
