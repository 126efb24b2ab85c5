/*
 * Shows how far reporting has progressed for one body system and one report period, as counts,
 * percentages and a ring-shaped pie chart. On a new form it takes the user's first authorized
 * model and fills in a default period. Changing the system refills the period, and changing the
 * period redraws the view. The F7 pickers are limited to authorized systems and to period members
 * that fit the chosen system's report types. Report rows are grouped by bill status, and audited
 * rows also by plan status, into four slices whose shares are rounded to four places and shown as
 * percentages.
 */
package kd.tmc.fpm.formplugin.index;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;

/**
 * Registers itself as the F7 listener of both search fields, so beforeF7Select receives events
 * from two controls and tells them apart by control key.
 */
public class ReportProgressManagerPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Each key names both a form control and the model property behind it; the switches in
     * beforeF7Select and propertyChanged match on these same strings.
     */
    private static final String SEARCH_BODY_SYS = "bodysys";
    private static final String SEARCH_REPORT_PERIOD = "reportperiod";

    /**
     * Label control keys filled by setCount; the audited pair shows the audited but not yet
     * effective slice, not all audited reports.
     */
    private static final String LABEL_TOTAL_COUNT = "totalcount";
    private static final String LABEL_STAGE_PERCENT = "stagepercent";
    private static final String LABEL_STAGE_COUNT = "stagecount";
    private static final String LABEL_COMMITTED_PERCENT = "committedpercent";
    private static final String LABEL_COMMITTED_COUNT = "committedcount";
    private static final String LABEL_AUDITED_PERCENT = "auditedpercent";
    private static final String LABEL_AUDITED_COUNT = "auditedcount";
    private static final String LABEL_EFFECTED_PERCENT = "effectedpercent";
    private static final String LABEL_EFFECTED_COUNT = "effectedcount";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit modelBE = this.getControl(SEARCH_BODY_SYS);
        modelBE.addBeforeF7SelectListener(this);
        BasedataEdit period = this.getControl(SEARCH_REPORT_PERIOD);
        period.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 根据当前用户获取到他的权限模型
        DynamicObject[] authModelData = ModelHelper.getAuthModelData();
        if (Objects.isNull(authModelData) || authModelData.length == 0) {
            return;
        }
        // 默认选择一个模型对象
        DynamicObject authModelDatum = authModelData[0];
        // 设置上报期间
        setReportPeriod(authModelDatum);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data bind, so the panels match whatever system and period the model
        // holds at that point, including values set in afterCreateNewData.
        initViewAndData();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Both registered controls arrive here; any other key falls through the switch and leaves
        // the list unfiltered.
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (key) {
            case SEARCH_BODY_SYS:
                QFilter authQFilter = ModelHelper.getAuthQFilter();
                param.getListFilterParameter().setFilter(authQFilter);
                break;
            case SEARCH_REPORT_PERIOD:
                // 上报期间需要判断上报类型，若上报类型不是年周期上报，需要排除年期间
                Object value = this.getModel().getValue(SEARCH_BODY_SYS);
                // Cancelling stops the picker from opening, since period members can only be
                // filtered relative to a chosen system.
                if (Objects.isNull(value)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ReportProgressManagerPlugin_1", "tmc-fpm-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject system = (DynamicObject) this.getModel().getDataEntity().getDynamicObject(SEARCH_BODY_SYS);
                // The base filter limits members to the period dimension of the chosen system and
                // is later narrowed to the ids that pass the checks below.
                QFilter filter = new QFilter("bodysystem", "=", system.getPkValue()).and("dimtype", "=", DimsionEnums.PERIOD.getNumber());
                // Reloads the full system record by its key so its report-type entry rows can be
                // read.
                system = TmcDataServiceHelper.loadSingle(system.getPkValue(), "fpm_bodysysmanage");
                // 体系中的上报类型。
                DynamicObjectCollection dynamicObjectCollection = system.getDynamicObjectCollection("applyrereportentry");
                // With no report-type rows the method returns before setting any list filter, so
                // neither the system nor the period-dimension condition is applied to the picker.
                if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    return;
                }
                List<Object> reportTypeIdList = dynamicObjectCollection.stream()
                        .map(dy -> dy.getDynamicObject("rerporttype"))
                        .map(DataEntityBase::getPkValue).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(reportTypeIdList)) {
                    return;
                }
                // 获取上报类型维度的值
                DynamicObject[] load = TmcDataServiceHelper.load(reportTypeIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_orgreporttype"));
                // Keyed by primary key so each member's report type id can be looked up; a member
                // whose type is not in this system's entry is dropped by the filter below.
                Map<Object, DynamicObject> reportTypeMap = Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
                // 查询期间维度的成员。
                String selectFields = String.join(",", "id", "reporttype.id", "periodtype");
                DynamicObject[] periodArr = TmcDataServiceHelper.load("fpm_member", selectFields, new QFilter[]{filter});
                // 过滤期间成员：
                // 1.上报类型的周期不是年周期时，排除期间类型为年周期的期间成员。
                // 2.期间成员的期间类型与上报类型的明细类型相同时，排除该期间成员。
                List<Object> periodMemberIdList = Arrays.stream(periodArr)
                        .filter(dy -> {
                            Long reportTypeId = dy.getLong("reporttype.id");
                            DynamicObject dynamicObject = reportTypeMap.get(reportTypeId);
                            if (Objects.isNull(dynamicObject)) {
                                return false;
                            }
                            // 上报类型周期不是年周期时，排除年期间
                            if (!Objects.equals(dynamicObject.getString("orgreportcycle"), OrgReportTypeCycleEnum.YEAR.getValue())
                                    && Objects.equals(dy.getString("periodtype"), "Y")) {
                                return false;
                            }
                            // A null detail type skips this check, so the member is kept.
                            String detailType = dynamicObject.getString("orgreporttype");
                            if (Objects.nonNull(detailType)) {
                                // 期间类型与上报类型的明细类型相同时排除
                                String periodType = dy.getString("periodtype");
                                if (Objects.equals(periodType, detailType)) {
                                    return false;
                                }
                            }
                            return true;
                        })
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList());
                // The final list filter keeps only members of this system's period dimension whose
                // ids passed all three checks.
                param.getListFilterParameter().setFilter(filter.and("id", "in", periodMemberIdList));
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case SEARCH_BODY_SYS:
                // 体系发生改变，重新设置上报期间
                this.getModel().setValue(SEARCH_REPORT_PERIOD, null);
                DynamicObject bodySys = (DynamicObject) this.getModel().getValue(SEARCH_BODY_SYS);
                // When the system is cleared, the period stays empty and nothing is reloaded here.
                if (Objects.nonNull(bodySys)) {
                    setReportPeriod(bodySys);
                }
                break;
            case SEARCH_REPORT_PERIOD:
                // 期间发生改变，重新设置视图
                initViewAndData();
                break;
        }
    }

    /**
     * 设置上报期间
     *
     * @param authModelDatum 上报体系
     */
    private void setReportPeriod(DynamicObject authModelDatum) {
        // The model value is set from the primary key before loading, so the system field is
        // filled even if the method later returns without a period.
        this.getModel().setValue(SEARCH_BODY_SYS, authModelDatum.getPkValue());
        // 根据体系设置默认上报期间
        authModelDatum = TmcDataServiceHelper.loadSingle(authModelDatum.getPkValue(), "fpm_bodysysmanage");
        // 体系中的上报类型。
        DynamicObjectCollection dynamicObjectCollection = authModelDatum.getDynamicObjectCollection("applyrereportentry");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        // 1.获取到启用的上报组织类型中周期分数最低的
        // 2.寻找包含当前日期的期间（开始日期<=当前日期<结束日期）
        List<Object> reportTypeIdList = dynamicObjectCollection.stream()
                // 过滤出来状态为启用的上报类型
                .filter(dy -> Objects.equals(dy.getString("rereporttypestatus"), "enable"))
                .map(dy -> dy.getDynamicObject("rerporttype"))
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reportTypeIdList)) {
            return;
        }
        // 按上报类型的周期分数排序，取分数最低的上报类型去展示数据
        DynamicObject[] load = TmcDataServiceHelper.load(reportTypeIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_orgreporttype"));
        // Sorts ascending by reportTypeScore and takes the first. For example, types with quarter
        // (4) and month (0) cycles resolve to the month type. Equal scores keep load order,
        // because sorting an ordered stream is stable.
        List<DynamicObject> dynamicObjectList = Arrays.stream(load).sorted(Comparator.comparing(dy -> reportTypeScore(dy.getString("orgreportcycle")))).collect(Collectors.toList());
        Date currentDate = new Date();
        DynamicObject reportTypeDy = dynamicObjectList.get(0);
        // 期间维度中，可启用的上报期间。
        QFilter qFilter = new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber())
                .and("bodysystem", "=", authModelDatum.getPkValue())
                .and("reporttype", "=", reportTypeDy.getPkValue())
                .and("startdate", "<=", currentDate)
                .and("enddate", ">", currentDate);
        if (!Objects.equals(reportTypeDy.getString("orgreportcycle"), OrgReportTypeCycleEnum.YEAR.getValue())) {
            qFilter.and("periodtype", "!=", OrgReportTypeCycleEnum.YEAR.getValue());
        }
        // 取开始日期最早的期间
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_member", "id", new QFilter[]{qFilter}, "startdate");
        // With no current period the period field keeps its value, which is empty when called
        // after a system change.
        if (Objects.isNull(dynamicObjects) || dynamicObjects.length == 0) {
            return;
        }
        this.getModel().setValue(SEARCH_REPORT_PERIOD, dynamicObjects[0].getPkValue());
    }

    /**
     * 给上报周期打分，分数越低越优先
     *
     * @param reportCycle 上报周期
     * @return score
     */
    private int reportTypeScore(String reportCycle) {
        // A lower score means the type is preferred when choosing the default period; any cycle
        // not listed scores 100 and sorts last.
        if (Objects.equals(OrgReportTypeCycleEnum.MONTH.getValue(), reportCycle)) {
            return 0;
        }
        if (Objects.equals(OrgReportTypeCycleEnum.WEEK.getValue(), reportCycle)) {
            return 1;
        }
        if (Objects.equals(OrgReportTypeCycleEnum.DAY.getValue(), reportCycle)) {
            return 3;
        }
        if (Objects.equals(OrgReportTypeCycleEnum.QUARTER.getValue(), reportCycle)) {
            return 4;
        }
        if (Objects.equals(OrgReportTypeCycleEnum.HALFYEAR.getValue(), reportCycle)) {
            return 5;
        }
        if (Objects.equals(OrgReportTypeCycleEnum.YEAR.getValue(), reportCycle)) {
            return 6;
        }
        return 100;
    }

    /**
     * 初始化视图与数据
     */
    private void initViewAndData() {
        // Panels are reset before validating so a missing system or period always shows the
        // default panel instead of stale data.
        getView().setVisible(Boolean.FALSE, "datapanel");
        getView().setVisible(Boolean.TRUE, "defaultpanel");
        // 校验体系与期间,不为空时查询数据，展示视图
        boolean validate = validateSearchParam();
        if (validate) {
            // 数据查询，界面渲染
            initializeReportProgressPieChart();
            getView().setVisible(Boolean.TRUE, "datapanel");
            getView().setVisible(Boolean.FALSE, "defaultpanel");
        }
    }

    /**
     * 查询上报进度统计饼图数据，界面渲染
     */
    private void initializeReportProgressPieChart() {
        // 1.数据查询
        DynamicObject bodySys = (DynamicObject) this.getModel().getValue(SEARCH_BODY_SYS);
        DynamicObject reportPeriod = (DynamicObject) this.getModel().getValue(SEARCH_REPORT_PERIOD);
        // Both values are non-null here because initViewAndData calls this only after
        // validateSearchParam passes.
        Map<String, List<DynamicObject>> groupByStatusByCondition = getReportProgressGroupByStatusByCondition(bodySys.getPkValue(), reportPeriod.getPkValue());
        // 暂存数据
        List<DynamicObject> stageList = groupByStatusByCondition.getOrDefault("A", Collections.emptyList());
        // 已提交数据
        List<DynamicObject> committedList = groupByStatusByCondition.getOrDefault("B", Collections.emptyList());
        // 已审核数据
        List<DynamicObject> auditedList = groupByStatusByCondition.getOrDefault("C", Collections.emptyList());

        List<DynamicObject> auditedNotEffectiveList = Collections.emptyList();
        List<DynamicObject> auditedAndEffectiveList = Collections.emptyList();
        // Audited reports are split again by plan status: A is audited but not effective, and B is
        // effective. An empty audited list yields an empty map, so both lists stay empty.
        Map<String, List<DynamicObject>> listMap = auditedList.stream()
                .collect(Collectors.groupingBy(dy -> dy.getString("planstatus")));
        if (Objects.nonNull(listMap)) {
            // 已审核未生效
            auditedNotEffectiveList = listMap.getOrDefault("A", Collections.emptyList());
            // 已审核已生效
            auditedAndEffectiveList = listMap.getOrDefault("B", Collections.emptyList());
        }
        // The total counts every loaded report, including any whose bill status or plan status
        // fits none of the four slices, so the slice counts can add up to less than the total.
        List<DynamicObject> collect = groupByStatusByCondition.values().stream().flatMap(
                Collection::stream).collect(Collectors.toList());
        // 2.数量与百分比
        int totalCount = collect.size();
        int stageCount = stageList.size();
        int committedCount = committedList.size();
        int auditNotEffectiveCount = auditedNotEffectiveList.size();
        int auditedAndEffectiveCount = auditedAndEffectiveList.size();
        setCount(totalCount, stageCount, committedCount, auditNotEffectiveCount, auditedAndEffectiveCount);
        // 3.饼图初始化
        PieChart chart = this.getControl("piechartap");
        initPieChart(chart);
        // 4.初始化饼图系列
        PieSeries pieSeries = chart.createPieSeries("reportProgress");
        initPieSeries(pieSeries);
        pieSeries.setData(new ItemValue[]{
                new ItemValue("暂存", stageCount),
                new ItemValue("已提交", committedCount),
                new ItemValue("审核未生效", auditNotEffectiveCount),
                new ItemValue("已生效", auditedAndEffectiveCount)});
        // Pushes the rebuilt series to the client; without it the chart keeps its earlier data.
        this.getView().updateView("piechartap");
    }

    /**
     * 设置数量与百分比
     *
     * @param totalCount                 总数
     * @param stageCount                 暂存
     * @param committedCount             已提交
     * @param auditNotEffectiveCount     审核未生效
     * @param auditedAndEffectiveCount   已生效（审核数）
     */
    private void setCount(int totalCount, int stageCount, int committedCount, int auditNotEffectiveCount,
                          int auditedAndEffectiveCount) {
        // Each share is count divided by total, rounded half-up to four places; for example, 2 of
        // 3 gives 0.6667. A zero total gives 0 for every share.
        BigDecimal stagePercent = getDoubleProportionForScale(totalCount, stageCount, 4);
        BigDecimal committedPercent = getDoubleProportionForScale(totalCount, committedCount, 4);
        BigDecimal auditNotEffectivePercent = getDoubleProportionForScale(totalCount, auditNotEffectiveCount, 4);
        BigDecimal auditedAndEffectivePercent = getDoubleProportionForScale(totalCount, auditedAndEffectiveCount, 4);
        // The remainder rule applies only when the four slices cover the total and the effective
        // slice is non-empty. With one report each in stage, committed and not-effective and none
        // effective, the remainder would be 0.0001 and show 0.01% for an empty slice, so the
        // rounded 0 is kept instead.
        if (totalCount != 0 && auditedAndEffectiveCount != 0
                && stageCount + committedCount + auditNotEffectiveCount + auditedAndEffectiveCount == totalCount) {
            // When every report falls in a slice, this is derived as the remainder so the four
            // percentages add up to 100%. With total 3
            // and one record each in stage, committed and effective, stage and committed are
            // 0.3333 each and this becomes 1 - 0.6666 = 0.3334, shown as 33.34%.
            auditedAndEffectivePercent = BigDecimal.ONE.subtract(stagePercent).subtract(committedPercent).subtract(auditNotEffectivePercent);
        }
        // 总数与暂存
        this.setLabelText(LABEL_TOTAL_COUNT, String.valueOf(totalCount));
        this.setLabelText(LABEL_STAGE_PERCENT, getPercentStringValueFormat(stagePercent));
        this.setLabelText(LABEL_STAGE_COUNT, String.valueOf(stageCount));
        // 已提交
        this.setLabelText(LABEL_COMMITTED_PERCENT, getPercentStringValueFormat(committedPercent));
        this.setLabelText(LABEL_COMMITTED_COUNT, String.valueOf(committedCount));
        // 已审核
        this.setLabelText(LABEL_AUDITED_PERCENT, getPercentStringValueFormat(auditNotEffectivePercent));
        this.setLabelText(LABEL_AUDITED_COUNT, String.valueOf(auditNotEffectiveCount));
        // 已生效
        this.setLabelText(LABEL_EFFECTED_PERCENT, getPercentStringValueFormat(auditedAndEffectivePercent));
        this.setLabelText(LABEL_EFFECTED_COUNT, String.valueOf(auditedAndEffectiveCount));
    }

    /**
     * 返回 xx% 格式的字符串
     */
    private String getPercentStringValueFormat(BigDecimal value) {
        // compareTo ignores scale, so 0.0000 and 1.0000 from the division still match these
        // shortcuts.
        if (BigDecimal.ZERO.compareTo(value) == 0) {
            return "0%";
        }
        if (BigDecimal.ONE.compareTo(value) == 0) {
            return "100%";
        }
        // Multiplying a four-place share by 100 leaves two decimals, e.g. 0.3334 becomes 33.34%;
        // other values print with two decimals, such as 50.00%.
        return String.format("%.2f", value.multiply(new BigDecimal("100"))) + "%";
    }

    /**
     * 计算两个double值之间的比例
     *
     * @param total 除数
     * @param value 被除数
     * @param scale 保留位数
     * @return 商
     */
    private BigDecimal getDoubleProportionForScale(double total, double value, int scale) {
        // The double is turned into text first so the BigDecimal holds the printed value, e.g. 3
        // becomes 3.0 rather than a binary expansion. A zero total returns zero before the divide,
        // which would otherwise throw ArithmeticException.
        BigDecimal totalCount = new BigDecimal(total + "");
        if (BigDecimal.ZERO.compareTo(totalCount) == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal count = new BigDecimal(value + "");
        return count.divide(totalCount, scale, RoundingMode.HALF_UP);
    }

    /**
     * label设置文本
     *
     * @param labelName  label名称
     * @param labelValue label值
     */
    private void setLabelText(String labelName, String labelValue) {
        Label label = this.getControl(labelName);
        label.setText(labelValue);
    }

    private void initPieSeries(PieSeries pieSeries) {
        // Four colors, one per slice in the order set in initializeReportProgressPieChart; the two
        // radius values draw the series as a ring centred in the chart.
        pieSeries.setPropValue("color", CollectionBuildUtil.arraylist("#276ff5", "#3dccc0", "#99d92b", "#45cdff"));
        pieSeries.setPropValue("radius", CollectionBuildUtil.arraylist("75%", "55%"));
        pieSeries.setPropValue("center", CollectionBuildUtil.arraylist("50%", "50%"));
        pieSeries.setPropValue("itemStyle", CollectionBuildUtil.map("normal", CollectionBuildUtil.map()
                .kv("borderColor", "#fff")
                .kv("borderWidth", 5)));
        // Slice labels are hidden; the numbers appear in the separate label controls instead.
        pieSeries.setPropValue("label", CollectionBuildUtil.map("normal", CollectionBuildUtil.map("show", Boolean.FALSE)));
    }

    private void initPieChart(PieChart chart) {
        // 隐藏 tooltip
        chart.setShowTooltip(false);
        chart.setShowLegend(false);
        // Clears earlier data so repeated calls after a period change do not stack series.
        chart.clearData();
        // 中心创建一个文本
        chart.setTitlePropValue("text", "{val|}");
        chart.setTitlePropValue("top", "center");
        chart.setTitlePropValue("left", "center");
        chart.setTitlePropValue("textStyle", CollectionBuildUtil.map().kv("rich", CollectionBuildUtil.map()
                        .kv("val", CollectionBuildUtil.map().kv("fontSize", 16).kv("fontWeight", "bolder").kv("color", "#000"))
        ));
    }

    /**
     * 根据条件获取上报数据，并按照状态分组
     *
     * @param bodySys      体系
     * @param reportPeriod 上报期间
     * @return 数据
     */
    private Map<String, List<DynamicObject>> getReportProgressGroupByStatusByCondition(Object bodySys, Object reportPeriod) {
        QFilter qFilter = new QFilter("bodysys", "=", bodySys)
                .and(new QFilter("reportperiod", "=", reportPeriod));
        // Only id, bill status and plan status are read. An empty result returns an empty map, so
        // every count becomes zero and every share shows 0%.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                "fpm_report", String.join(",", "id", "billstatus", "planstatus"),
                new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return Collections.emptyMap();
        }
        // Groups by the bill status string so callers can look up A, B and C directly.
        return dynamicObjectMap.values().stream().collect(Collectors.groupingBy(dy -> dy.getString("billstatus")));
    }

    /**
     * 校验条件（体系与期间）
     *
     * @return check
     */
    private boolean validateSearchParam() {
        // Both system and period must be set before any report data is queried.
        return Objects.nonNull(this.getModel().getValue(SEARCH_BODY_SYS))
                && Objects.nonNull(this.getModel().getValue(SEARCH_REPORT_PERIOD));
    }
}
