/*
 * Helpers for report rows: fixed maps from dimension and detail dimension type numbers to field
 * names, a converter from query results to ReportData, and text builders that render rows for
 * logs. getLoggerInfo resolves dimension values to member names through the fund plan system when
 * it can, and otherwise falls back to the raw value. Within one call it builds each dimension's
 * name lookup only once.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ReportHelper {

    /**
     * Maps each main dimension type number to its member field name. Because of double-brace
     * initialization it is an anonymous HashMap subclass, and it stays mutable even though the
     * field is final.
     */
    public static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {
        {   // 主维度mapping
            put(DimensionType.ORG.getNumber(), "orgmem");
            put(DimensionType.CURRENCY.getNumber(), "currencymem");
            put(DimensionType.PERIOD.getNumber(), "periodmem");
            put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
            put(DimensionType.COMPANY.getNumber(), "companymem");
            put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
        }
    };

    /**
     * Maps each detail dimension type number to its field name, covering counterparty, bank
     * category, contract, plan date, bank account and six extra slots.
     */
    public static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {
        {   // 细维度mapping
            put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "opusertype");
            put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "opusername");
            put(DetailDimType.BANK_CATE.getNumber(), "bankcate");
            put(DetailDimType.CONTRACT_NO.getNumber(), "contractno");
            put(DetailDimType.CONTRACT_NAME.getNumber(), "contractname");
            put(DetailDimType.PLAN_DATE.getNumber(), "plandate");
            put(DetailDimType.BANK_ACCOUNT.getNumber(), "bankaccount");
            put(DetailDimType.EXTRA_1.getNumber(), "detailext1");
            put(DetailDimType.EXTRA_2.getNumber(), "detailext2");
            put(DetailDimType.EXTRA_3.getNumber(), "detailext3");
            put(DetailDimType.EXTRA_4.getNumber(), "detailext4");
            put(DetailDimType.EXTRA_5.getNumber(), "detailext5");
            put(DetailDimType.EXTRA_6.getNumber(), "detailext6");
        }
    };

    /**
     * Union of the two maps above. putAll runs for the main map first, so if a number appeared in
     * both maps, the detail mapping would win.
     */
    public static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<String, String>() {
        {
            putAll(MAINDIM_ENTRY_MAPPING_MAP);
            putAll(DETAILDIM_ENTRY_MAPPING_MAP);
        }
    };

    /**
     * Copies each query result into a new plain ReportData, keeping input order. The version is
     * raised by one, so a result read at version 3 becomes a row at version 4. Dimension and value
     * lists are passed through exactly as the getters return them.
     */
    public static List<ReportData> convert(List<ReportDataQueryResult> dataQueryResultList) {
        List<ReportData> result = new ArrayList<>(dataQueryResultList.size());
        for (ReportDataQueryResult reportDataQueryResult : dataQueryResultList) {
            List<TemplateDim> currTemplateDim = reportDataQueryResult.getDimList();

            ReportData reportData = new ReportData();
            reportData.setActAmt(reportDataQueryResult.getActAmt());
            reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
            reportData.setLockAmt(reportDataQueryResult.getLockAmt());
            reportData.setVersion(reportDataQueryResult.getVersion() + 1);
            reportData.setDimValList(reportDataQueryResult.getDimValList());
            reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
            reportData.setDimList(currTemplateDim);
            reportData.setId(reportDataQueryResult.getId());
            reportData.setReportId(reportDataQueryResult.getReportId());
            reportData.setReportPeriodId(reportDataQueryResult.getReportPeriodId());
            reportData.setMainTable(reportDataQueryResult.isMainTable());
            reportData.setCol(reportDataQueryResult.getCol());
            reportData.setRow(reportDataQueryResult.getRow());
            result.add(reportData);
        }
        return result;
    }

    /**
     * 把报表的全部编制数据转成便于日志阅读的文本，见 {@link #getLoggerInfo(List, FundPlanSystem)}
     *
     * @param report 报表
     * @param system 资金计划体系，用于把维度值翻译成成员名称
     * @return 日志文本
     */
    public static String getLoggerInfo(Report report, FundPlanSystem system) {
        // A null report is logged as the text "null" instead of throwing.
        if (report == null) {
            return "null";
        }
        return getLoggerInfo(report.getReportDataList(), system);
    }

    /**
     * 把编制数据转成便于日志阅读的文本：每条数据一行，输出 id、行列、各维度（维度名称=成员名称）
     * 以及计划、实际、锁定金额，调整数据另外输出本次调整金额和调整后金额。
     * 维度值能在体系的维度成员中找到时输出成员名称，否则原样输出。
     *
     * @param reportDataList 编制数据
     * @param system 资金计划体系，可为空（为空时维度值原样输出）
     * @return 日志文本
     */
    public static String getLoggerInfo(List<? extends ReportData> reportDataList, FundPlanSystem system) {
        if (reportDataList == null) {
            return "null";
        }
        // Indexes the system's dimensions by id so each template dimension can find its name and
        // members. A null system or a null dimension list leaves the index empty, and every value
        // is then printed raw.
        Map<Long, Dimension> dimensionMap = new HashMap<>(16);
        if (system != null && system.getDimList() != null) {
            for (Dimension dimension : system.getDimList()) {
                if (dimension != null) {
                    dimensionMap.put(dimension.getId(), dimension);
                }
            }
        }
        // 每个维度的成员名称只构建一次：维度id -> (成员id -> 成员名称)
        Map<Long, Map<Long, String>> memberNameCache = new HashMap<>(16);
        StringJoiner result = new StringJoiner("\n");
        for (ReportData reportData : reportDataList) {
            // A null row still produces a "null" line, so the output keeps one line per input row.
            if (reportData == null) {
                result.add("null");
                continue;
            }
            StringJoiner dimInfo = new StringJoiner(", ", "[", "]");
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            if (dimList != null) {
                for (int i = 0; i < dimList.size(); i++) {
                    TemplateDim templateDim = dimList.get(i);
                    // Values are paired with dimensions by position. A missing or shorter value
                    // list yields null for the dimensions left over.
                    Object dimVal = dimValList != null && i < dimValList.size() ? dimValList.get(i) : null;
                    if (templateDim == null) {
                        dimInfo.add("null=" + dimVal);
                        continue;
                    }
                    Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
                    // The name comes from the system's dimension first, then from the template's
                    // dimension name, then from the dimension id as text.
                    String dimName = dimension != null ? dimension.getName() : templateDim.getDimensionName();
                    if (dimName == null) {
                        dimName = String.valueOf(templateDim.getDimensionId());
                    }
                    dimInfo.add(dimName + "=" + getMemberName(dimension, dimVal, memberNameCache));
                }
            }
            StringBuilder line = new StringBuilder();
            // A resulting line reads like "id=1, reportId=2, row=0, col=1, dims=[Subject=Sales,
            // Currency=CNY], planAmt=100, actAmt=0, lockAmt=0".
            line.append("id=").append(reportData.getId())
                    .append(", reportId=").append(reportData.getReportId())
                    .append(", row=").append(reportData.getRow())
                    .append(", col=").append(reportData.getCol())
                    .append(", dims=").append(dimInfo)
                    .append(", planAmt=").append(reportData.getPlanAmt())
                    .append(", actAmt=").append(reportData.getActAmt())
                    .append(", lockAmt=").append(reportData.getLockAmt());
            // Adjustment rows also log their current adjustment amount and their adjusted plan
            // amount.
            if (reportData instanceof ReportChangeData) {
                ReportChangeData changeData = (ReportChangeData) reportData;
                line.append(", currentAdjustAmt=").append(changeData.getCurrentAdjustAmt())
                        .append(", adjustedPlanAmt=").append(changeData.getAdjustedPlanAmt());
            }
            result.add(line);
        }
        return result.toString();
    }

    /**
     * 维度值为体系中该维度的成员id时返回成员名称，否则原样返回
     */
    private static String getMemberName(Dimension dimension, Object dimVal, Map<Long, Map<Long, String>> memberNameCache) {
        // Returns the raw value when there is no system dimension, when the value is not a Long,
        // or when the dimension has no member list.
        if (dimension == null || !(dimVal instanceof Long) || dimension.getMemberList() == null) {
            return String.valueOf(dimVal);
        }
        // The name map is built once per dimension id for each getLoggerInfo call, taken from the
        // full member list. Null members and null ids are skipped, and a repeated id keeps the
        // last name.
        Map<Long, String> memberNameMap = memberNameCache.computeIfAbsent(dimension.getId(), key -> {
            Map<Long, String> nameMap = new HashMap<>(64);
            for (DimMember member : dimension.getAllDimMemberList()) {
                if (member != null && member.getId() != null) {
                    nameMap.put(member.getId(), member.getName());
                }
            }
            return nameMap;
        });
        String memberName = memberNameMap.get(dimVal);
        // An id that is not among the dimension's members is logged as the id itself.
        return memberName != null ? memberName : String.valueOf(dimVal);
    }
}
