/*
 * Writes a ListPlanChangeReport back onto an fpm_reportplan_adjust bill object, loading the
 * existing bill by record id or creating a new one. The main, detail and adjust entry collections
 * are cleared first, so each call fully replaces them. Every ReportChangeData across all reports
 * yields one main entry and one detail entry, added as a pair. Each pair is linked by the id that
 * fillMainEntryField assigns and fillDetailEntryField copies. Template dimensions are routed by
 * type: detail dimensions go to the detail entry, all others to the main entry, with field names
 * from ReportConstant.TYPE_MAPPING_MAP.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.constant.ReportConstant;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.ListPlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

import org.apache.commons.collections.CollectionUtils;

public class PlanChangeReportDynamicCollectionConverter implements IConverter<DynamicObject, ListPlanChangeReport> {
    @Override
    public DynamicObject convert(ListPlanChangeReport listPlanChangeReport) {
        // Either the stored bill with this id or a fresh unsaved object; no save happens in this
        // class.
        DynamicObject dynamicObject = getChangeRecord(listPlanChangeReport.getRecordId());
        // 主体 & 明细数据
        List<PlanChangeReport> reportList = listPlanChangeReport.getReportList();
        // 填充主&细数据
        fillMainAndDetailEntryData(dynamicObject, reportList);
        // 填充调整金额数据
        fillAdjustAmountInfoEntryData(dynamicObject, listPlanChangeReport.getAdjustAmtInfoList());
        return dynamicObject;
    }

    /**
     * 填充 调整金额数据
     */
    private void fillAdjustAmountInfoEntryData(DynamicObject dynamicObject, List<AdjustAmtInfo> adjustAmtInfoList) {
        // Entries are cleared before the empty check, so a null or empty list still removes any
        // previous adjust entries.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("adjust_entryentity");
        // 清空金额调整信息
        clearEntry(dynamicObjectCollection);

        if (CollectionUtils.isEmpty(adjustAmtInfoList)) {
            return;
        }

        for (AdjustAmtInfo adjustAmtInfo : adjustAmtInfoList) {
            DynamicObject amtAdjustInfoEntry = dynamicObjectCollection.addNew();
            // getCombinationKey and getAmountUnit are dereferenced without null checks, so every
            // AdjustAmtInfo must carry both.
            amtAdjustInfoEntry.set("adjust_currency", adjustAmtInfo.getCombinationKey().getCurrencyId());
            amtAdjustInfoEntry.set("adjust_custompage1", adjustAmtInfo.getCombinationKey().getCustomPageDimensionMember1());
            amtAdjustInfoEntry.set("adjust_custompage2", adjustAmtInfo.getCombinationKey().getCustomPageDimensionMember2());
            // The amount unit is stored as its number code rather than as the enum.
            amtAdjustInfoEntry.set("adjust_amtunit", adjustAmtInfo.getAmountUnit().getNumber());
            amtAdjustInfoEntry.set("adjust_adjustsumamtin", adjustAmtInfo.getAdjustSumAmtIn());
            amtAdjustInfoEntry.set("adjust_adjustsumamtout", adjustAmtInfo.getAdjustSumAmtOut());
            amtAdjustInfoEntry.set("adjust_adjustsumamtbal", adjustAmtInfo.getAdjustSumAmtBal());
        }
    }

    /**
     * 清空集合
     */
    private void clearEntry(DynamicObjectCollection... dynamicObjectCollections) {
        // The array is null only if a caller passes an explicit null; a null element inside it
        // would make clear() throw.
        if (Objects.isNull(dynamicObjectCollections)) {
            return;
        }
        for (DynamicObjectCollection dynamicObjectCollection : dynamicObjectCollections) {
            dynamicObjectCollection.clear();
        }
    }

    /**
     * 填充 主 & 明细数据
     */
    private void fillMainAndDetailEntryData(DynamicObject dynamicObject, List<PlanChangeReport> reportList) {
        DynamicObjectCollection mainDynamicObjectCollection = dynamicObject.getDynamicObjectCollection("main_entryentity");
        DynamicObjectCollection detailDynamicObjectCollection = dynamicObject.getDynamicObjectCollection("detail_entryentity");

        // 清空 调整主 & 明细数据
        clearEntry(mainDynamicObjectCollection, detailDynamicObjectCollection);

        if (CollectionUtils.isEmpty(reportList)) {
            return;
        }
        // Data lists of all reports are flattened in report order, and only ReportChangeData
        // instances are kept; other row types are ignored.
        List<ReportChangeData> reportChangeDataList = reportList.stream()
                .flatMap(report -> report.getReportDataList().stream())
                .filter(reportData -> ReportChangeData.class.isInstance(reportData))
                .map(reportData -> (ReportChangeData) reportData)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reportChangeDataList)) {
            return;
        }

        for (ReportChangeData reportChangeData : reportChangeDataList) {
            DynamicObject mainEntry = mainDynamicObjectCollection.addNew();
            // The main entry must be filled first: fillMainEntryField assigns a missing id, and
            // fillDetailEntryField then reads that id into detail_maindimdataid.
            fillMainEntryField(dynamicObject, reportChangeData, mainEntry);
            List<TemplateDim> dimList = reportChangeData.getDimList();
            List<Object> dimValList = reportChangeData.getDimValList();
            DynamicObject detailEntry = detailDynamicObjectCollection.addNew();
            fillDetailEntryField(dynamicObject, reportChangeData, detailEntry);
            // dimList and dimValList are parallel lists, with value i belonging to dimension i, so
            // dimValList must be at least as long as dimList.
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                Object value = dimValList.get(i);
                DimensionType dimType = templateDim.getDimType();
                if (DimensionType.DETAILDIM.getNumber().equals(dimType.getNumber())) {
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    // Detail dimensions with no field mapping are skipped; non-detail dimensions
                    // are not checked here.
                    if (ReportConstant.TYPE_MAPPING_MAP.get(detailDimType.getNumber()) == null) {
                        continue;
                    }
                    // 扩展维度的日期值按时间戳存储
                    if (DetailDimType.EXTRA_1.getNumber().equals(detailDimType.getNumber()) ||
                            DetailDimType.EXTRA_2.getNumber().equals(detailDimType.getNumber()) ||
                            DetailDimType.EXTRA_3.getNumber().equals(detailDimType.getNumber()) ||
                            DetailDimType.EXTRA_4.getNumber().equals(detailDimType.getNumber()) ||
                            DetailDimType.EXTRA_5.getNumber().equals(detailDimType.getNumber()) ||
                            DetailDimType.EXTRA_6.getNumber().equals(detailDimType.getNumber()) ||
                            DetailDimType.EXTRA_7.getNumber().equals(detailDimType.getNumber()) ||
                            DetailDimType.EXTRA_8.getNumber().equals(detailDimType.getNumber())) {
                        // For the eight extra dimensions, a Date value is stored as its epoch
                        // milliseconds (a long); values of any other type pass through unchanged.
                        if (value instanceof Date) {
                            value = ((Date) value).getTime();
                        }
                    }
                    detailEntry.set(ReportConstant.TYPE_MAPPING_MAP.get(detailDimType.getNumber()), value);
                } else {
                    // Every non-detail dimension value lands on the main entry under the field
                    // mapped from its dimension type number.
                    mainEntry.set(ReportConstant.TYPE_MAPPING_MAP.get(dimType.getNumber()), value);
                }
            }
        }

    }

    private void fillDetailEntryField(DynamicObject dynamicObject, ReportChangeData reportChangeData, DynamicObject detailEntry) {
        // Stores the main entry's id, which links this detail row to its main row.
        detailEntry.set("detail_maindimdataid", reportChangeData.getId());
        detailEntry.set("detail_remark", reportChangeData.getRemark());
    }

    private void fillMainEntryField(DynamicObject dynamicObject, ReportChangeData reportChangeData, DynamicObject mainEntry) {
        // A missing id gets a new global id, which is also written back to the ReportChangeData so
        // the caller's model matches the saved entry.
        if (EmptyUtil.isEmpty(reportChangeData.getId())) {
            reportChangeData.setId(DB.genGlobalLongId());
        }
        mainEntry.set("id", reportChangeData.getId());
        mainEntry.set("main_originalreportid", reportChangeData.getOriginalReportId());
        mainEntry.set("main_originalreportdataid", reportChangeData.getOriginalReportDataId());
        // Each main entry references the same bodysys object as the bill header.
        mainEntry.set("main_bodysys", dynamicObject.getDynamicObject("bodysys"));
        mainEntry.set("main_planamt", reportChangeData.getPlanAmt());
        mainEntry.set("main_originalplanamt", reportChangeData.getOriginalPlanAmt());
        mainEntry.set("main_lockamt", reportChangeData.getLockAmt());
        mainEntry.set("main_realamt", reportChangeData.getActAmt());
        mainEntry.set("main_currentadjustamt", reportChangeData.getCurrentAdjustAmt());
        mainEntry.set("main_adjustedplanamt", reportChangeData.getAdjustedPlanAmt());
        mainEntry.set("main_origindatarow", reportChangeData.getRow());
        mainEntry.set("main_origindatacol", reportChangeData.getCol());
        mainEntry.set("main_effectflag", reportChangeData.isEffectFlag());
        // The main-table flag is stored as the string "1" or "0", while the effect flag above is
        // stored as a boolean.
        mainEntry.set("main_maintable", reportChangeData.isMainTable() ? "1" : "0");
        // A missing amount unit is stored as an empty string instead of null.
        mainEntry.set("main_amountunit", Objects.isNull(reportChangeData.getAmountUnit()) ? "" : reportChangeData.getAmountUnit().getNumber());
        mainEntry.set("main_reportperiod", reportChangeData.getReportPeriodId());
    }

    /**
     * 获取实体单据
     */
    private DynamicObject getChangeRecord(Long id) {
        DynamicObject changeReportDynamicObject;
        // An existing bill is loaded in full; otherwise a new object is created, and its id is not
        // set here.
        if (TmcDataServiceHelper.exists(id, "fpm_reportplan_adjust")) {
            changeReportDynamicObject = TmcDataServiceHelper.loadSingle(id, "fpm_reportplan_adjust");
        } else {
            changeReportDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_reportplan_adjust");
        }
        return changeReportDynamicObject;
    }

}
