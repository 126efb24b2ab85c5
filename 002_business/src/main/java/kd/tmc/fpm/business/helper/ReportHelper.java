package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * Maps dimension type numbers to the entry field names used for report data, and copies query
 * results into ReportData.
 */
public class ReportHelper {

    /**
     * Keys are main dimension type numbers. Values are the field names of the matching member
     * columns.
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
     * Keys are detail dimension type numbers. Values are the field names of the matching detail
     * columns.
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
     * This field must stay below the two maps above. Static fields initialize in textual order, so
     * declared earlier it would call putAll on null. If a key appears in both maps, the detail
     * mapping wins because it is added last.
     */
    public static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<String, String>() {
        {
            putAll(MAINDIM_ENTRY_MAPPING_MAP);
            putAll(DETAILDIM_ENTRY_MAPPING_MAP);
        }
    };

    /**
     * Output keeps the input order and has one ReportData per query result.
     */
    public static List<ReportData> convert(List<ReportDataQueryResult> dataQueryResultList) {
        List<ReportData> result = new ArrayList<>(dataQueryResultList.size());
        for (ReportDataQueryResult reportDataQueryResult : dataQueryResultList) {
            List<TemplateDim> currTemplateDim = reportDataQueryResult.getDimList();

            ReportData reportData = new ReportData();
            reportData.setActAmt(reportDataQueryResult.getActAmt());
            reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
            reportData.setLockAmt(reportDataQueryResult.getLockAmt());
            // The version is advanced by one. A stored version of 3 becomes 4.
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
}
