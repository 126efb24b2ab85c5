/*
 * Drives a form that batch-creates period dimension members for a model. On new data it hides the
 * week-only fields and defaults the start year from the newest non-leaf period member with a
 * nonzero year already in the model. Changing the report type shows or hides those week fields.
 * When the btnok operation succeeds, it maps the chosen report cycle and report type onto flags of
 * a PeriodParamInfo and passes that, with the start year and year count, to PeriodMemTree. It then
 * returns a status flag and a message to the parent view. The model id and dimension id come from
 * the custom parameters "bodysystem" and "dimensionId".
 */
package kd.tmc.fpm.formplugin.period;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;
import kd.tmc.fpm.common.enums.WeekEnum;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PeriodBatchAddEditPlugin extends AbstractBasePlugIn {
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Sets up the report type F7 filter and the start year's minimum date while listeners are
        // registered, so both apply before the user picks a value.
        initControlEvi();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The week-specific fields start hidden, and propertyChanged shows them again only for
        // week cycles or week report types.
        getView().setVisible(false, "weektype", "ismerge", "startnode");

        Date initYear = DateUtils.getCurrentDate();
        // Sorting by year descending puts the newest member first, and the filter skips leaf
        // members and year 0.
        DynamicObject[] periodDims = TmcDataServiceHelper.load("fpm_member", "startdate",
                new QFilter[]{new QFilter("bodysystem", "=", getModelId()), new QFilter("isleaf", "=", "0"),
                new QFilter("dimtype", "=", "Period"), new QFilter("year", "!=", 0)},
                "year desc");
        // With no matching period member, the default stays the current date.
        if (periodDims.length > 0) {
            // The helper moves the default one year past the newest member's start date, so new
            // members follow the existing ones.
            initYear = DateUtils.getNextYear(periodDims[0].getDate("startdate"), 1);
        }
        getModel().setValue("startyear", initYear);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "reporttype":
                DynamicObject orgReportType = (DynamicObject)getModel().getDataEntity().getDynamicObject("reporttype");
                // A cleared report type gives null for both values, so every equals check below is
                // false and all week fields hide.
                String reportType = orgReportType == null ? null : orgReportType.getString("orgreporttype"),
                        reportCycle = orgReportType == null ? null : orgReportType.getString("orgreportcycle");

                // weektype and startnode only apply when the cycle itself is week. ismerge also
                // shows when the report type is week, for example a month cycle reported by week.
                getView().setVisible(OrgReportTypeCycleEnum.WEEK.getValue().equals(reportCycle), "weektype", "startnode");
                getView().setVisible(OrgReportTypeCycleEnum.WEEK.getValue().equals(reportCycle) || OrgReportTypeEnum.WEEK.getValue().equals(reportType), "ismerge");

                break;
            // Other property changes need no handling here.
            default:
                return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // Members are created only after btnok itself succeeded, so a failed operation leaves the
        // form open and creates nothing.
        if ("btnok".equals(operateKey) && opResult.isSuccess()) {
            DynamicObject periodEntity = (DynamicObject)getModel().getDataEntity();
            // 汇报类型
            DynamicObject reportType = periodEntity.getDynamicObject("reporttype");
            // 汇报周期
            String reportCycle = reportType.getString("orgreportcycle");
            String orgReportType = reportType.getString("orgreporttype");

            // In the week branches below, any value other than "year" is treated as month-based
            // weeks.
            String weekType = periodEntity.getString("weektype");  // 周特殊处理

            // 定义参数信息对象
            PeriodParamInfo paramInfo = new PeriodParamInfo();

            // Each cycle block sets a has-flag for the level to generate and, when a report type
            // is set, a nesting flag linking the cycle to that finer level. A type not matched in
            // a block sets no flag. For example, cycle year with type quarter sets only hasQuarter
            // and yearInQuarter, not hasYear.
            if(OrgReportTypeCycleEnum.YEAR.getValue().equals(reportCycle)) {
                if(EmptyUtil.isEmpty(orgReportType)) {
                    paramInfo.setHasYear(true);
                } else {
                    if(OrgReportTypeEnum.HALFYEAR.getValue().equals(orgReportType)) { // 年->半年
                        paramInfo.setHasHalfYear(true);
                        paramInfo.setYearInHYear(true);
                    } else if(OrgReportTypeEnum.QUARTER.getValue().equals(orgReportType)) { // 年->季度
                        paramInfo.setHasQuarter(true);
                        paramInfo.setYearInQuarter(true);
                    } else if(OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)) { // 年->月度
                        paramInfo.setHasMonth(true);
                        paramInfo.setYearInMonth(true);
                    }
                }
            }

            // A half-year cycle with no report type generates half-year members only.
            if(OrgReportTypeCycleEnum.HALFYEAR.getValue().equals(reportCycle)) {
                if(EmptyUtil.isEmpty(orgReportType)) {
                    paramInfo.setHasHalfYear(true);
                } else {
                    if(OrgReportTypeEnum.QUARTER.getValue().equals(orgReportType)) {  // 半年 -》 季度
                        paramInfo.setHasQuarter(true);
                        paramInfo.setHalfYearInQuarter(true);
                    }
                    else if(OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)) { // 半年-》月度
                        paramInfo.setHasMonth(true);
                        paramInfo.setHalfyearinMonth(true);
                    }
                }
            }


            // 季度->月度的时候
            if(OrgReportTypeCycleEnum.QUARTER.getValue().equals(reportCycle)) {
                if(EmptyUtil.isEmpty(orgReportType)) {
                    paramInfo.setHasQuarter(true);
                } else if(OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)) {
                    paramInfo.setHasMonth(true);
                    paramInfo.setQuarterinMonth(true);
                }
            }

            // 月度->天
            if(OrgReportTypeCycleEnum.MONTH.getValue().equals(reportCycle)) {
                if(EmptyUtil.isEmpty(orgReportType)) {
                    paramInfo.setHasMonth(true);
                } else if(OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                    paramInfo.setHasDay(true);
                    paramInfo.setMonthInDay(true);
                }
                else if(OrgReportTypeEnum.WEEK.getValue().equals(orgReportType)) { // 月-》周: 这里周需要特殊处理下
                    // 如果是年的
                    if(weekType.equals("year")) {  // 年份周
                        paramInfo.setHasYearWeek(true);
                    } else {
                        paramInfo.setHasMonthWeek(true);
                        paramInfo.setMonthInMonthWeek(true);
                    }
                }  else if(OrgReportTypeEnum.TEN.getValue().equals(orgReportType)) {
                    // 月-》旬的时候
                    paramInfo.setMonthInTenday(true);
                    paramInfo.setHastenDay(true);
                }
            }

            // 旬->天
            if(OrgReportTypeCycleEnum.TEN.getValue().equals(reportCycle)) {
                // A ten-day cycle without a report type generates only ten-day members.
                if(EmptyUtil.isEmpty(orgReportType)) {
                    paramInfo.setHastenDay(true);
                } else if(OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                    paramInfo.setHasDay(true);
                    paramInfo.setTenDayInDay(true);
                }
            }

            // 周->天
            if(OrgReportTypeCycleEnum.WEEK.getValue().equals(reportCycle)) {
                if(EmptyUtil.isEmpty(orgReportType)) { // 只生成周次成员
                    if(weekType.equals("year")) {  // 年份周
                        paramInfo.setHasYearWeek(true);
                    } else {
                        paramInfo.setHasMonthWeek(true);
                    }
                } else if(OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                    paramInfo.setHasDay(true);
                    if(weekType.equals("year")) {  // 年份周
                        paramInfo.setYearWeekInDay(true);
                    } else {
                        paramInfo.setMonthWeekInDay(true);
                    }
                }
            }

            // 如果是天 ->
            if(OrgReportTypeCycleEnum.DAY.getValue().equals(reportCycle)) {
                // A day cycle always generates day members, whatever the report type is.
                paramInfo.setHasDay(true);
            }
            // 周
            String startNodeStr = periodEntity.getString("startnode"); // 这里会出现空的数值
            // The start node is passed along even for non-week cycles, where the field stays
            // hidden.
            WeekEnum startNode = WeekEnum.getWeekEnumByCode(startNodeStr);
            paramInfo.setStartNode(startNode);

            // 模型id
            paramInfo.setModel(getView().getFormShowParameter().getCustomParams().get("bodysystem").toString());
            // 汇报类型
            paramInfo.setReportType(reportType.getLong("id"));

            // years is later parsed with Integer.parseInt, so it must hold a numeric count of
            // years.
            String years = periodEntity.getString("years");

            // The tree reads every generation flag from paramInfo, so all flags must be set before
            // this point.
            PeriodMemTree periodTree = new PeriodMemTree(paramInfo);

            // 设置维度
            String dimensionId = getView().getFormShowParameter().getCustomParams().get("dimensionId").toString();
            periodTree.setDimension(Long.valueOf(dimensionId));

            // 创建期间成员
            Pair<String, String> createInfo = periodTree.createTree(DateUtils.getYear(periodEntity.getDate("startyear")), Integer.parseInt(years));

            // The left value lists the years created and the right value lists the existing years
            // that were skipped, as the messages below show.
            String successYear = createInfo.getLeft(), errorYear = createInfo.getRight();
            // If both strings are empty, none of the branches below match and the message stays
            // (TRUE, "").
            Pair<Boolean, String> message = Pair.of(Boolean.TRUE, "");
            if(EmptyUtil.isNoEmpty(successYear) && EmptyUtil.isEmpty(errorYear)) {
                message = Pair.of(Boolean.TRUE, String.format(ResManager.loadKDString("%s期间成员新增成功",
                        "PeriodBatchAddEditPlugin_0", "tmc-fpm-formplugin", new Object[0]), successYear));
            }

            // Partial success is reported as FALSE, so the parent can tell it apart from full
            // success.
            if(EmptyUtil.isNoEmpty(successYear) && EmptyUtil.isNoEmpty(errorYear)) {
                message = Pair.of(Boolean.FALSE, String.format(ResManager.loadKDString("%s期间成员新增成功；且跳过已存在的财年%s",
                        "PeriodBatchAddEditPlugin_1", "tmc-fpm-formplugin", new Object[0]), successYear, errorYear));
            }

            if(EmptyUtil.isEmpty(successYear) && EmptyUtil.isNoEmpty(errorYear)) {
                message = Pair.of(Boolean.FALSE, String.format(ResManager.loadKDString("跳过已存在的财年%s",
                        "PeriodBatchAddEditPlugin_2", "tmc-fpm-formplugin", new Object[0]), errorYear));
            }

            // The message is not shown on this form; the parent view receives the pair and decides
            // what to display.
            getView().returnDataToParent(message);

        }
    }

    private void initControlEvi(){
        // 设置只能选择指定的报告类型
        BasedataEdit reportTypeF7 = getView().getControl("reporttype");
        // Runs every time the F7 opens and reloads the model, so the choice reflects the model's
        // current entries.
        reportTypeF7.addBeforeF7SelectListener((evt) -> {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            Long modelId = getModelId();
            DynamicObject model = TmcDataServiceHelper
                    .loadSingle(modelId, EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
            // Only entries with status "enable" contribute ids. If none do, the "in" filter
            // receives an empty list.
            DynamicObjectCollection entrys = model.getDynamicObjectCollection("applyrereportentry");
            List<Object> reportTypeIds = entrys.stream()
                    .filter(v -> "enable".equals((v.getString("rereporttypestatus"))))
                    .map(v -> v.getDynamicObject("rerporttype").getPkValue())
                    .collect(Collectors.toList());
            formShowParameter.getListFilterParameter()
                    .setFilter(new QFilter("id", "in", reportTypeIds));
        });


        // 设置起始财年的最小值为上一年度
        DateEdit startDayEdit = getView().getControl("startyear");
        // The earliest selectable start year is one year before the current date.
        startDayEdit.setMinDate(DateUtils.getLastYear(DateUtils.getCurrentDate(), 1));
    }

    /**
     * 获取模型id
     */
    private Long getModelId() {
        String bodySystem = ObjectUtils.toString(getView().getFormShowParameter().getCustomParams().get("bodysystem"), "");
        // A missing or blank bodysystem maps to 0L. A non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        return StringUtils.isBlank(bodySystem) ? 0L : Long.parseLong(bodySystem);
    }

}
