/*
 * Holds the result of matching a bill to report data. This includes a success flag, the bill and
 * rule used, the report data found (a list and a single record), the detail dimension match map,
 * exchange rate info, the actual amount, an error text, a unique id, the execution org and an
 * accuracy flag. getUnKey produces the same key format as MatchDataParamDTO, so a result can be
 * tied back to the parameters it came from.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

import org.apache.commons.lang3.tuple.Pair;

public class MatchDataResultDTO {
    private boolean success;

    private BillBizInfo billBizInfo;

    private BillMatchRule matchRule;

    private List<ReportData> reportDataList;

    private ReportData reportData;

    private Map<TemplateDim, Object> detailMatchInfo;

    /**
     * 汇率信息
     */
    private Map<Long, Pair<Date, BigDecimal>> rateInfo;

    private BigDecimal realAmount;

    private String errMsg;

    /**
     * 唯一标识
     */
    private String uniqueId;

    /**
     * 执行组织ID
     */
    private Long reportOrgId;

    /**
     * 是否精确匹配，默认为true
     */
    private Boolean accurateMatched = true;

    /**
     * Defaults to false until setSuccess is called.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public Map<Long, Pair<Date, BigDecimal>> getRateInfo() {
        return rateInfo;
    }

    public void setRateInfo(Map<Long, Pair<Date, BigDecimal>> rateInfo) {
        this.rateInfo = rateInfo;
    }

    public BigDecimal getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(BigDecimal realAmount) {
        this.realAmount = realAmount;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public Map<TemplateDim, Object> getDetailMatchInfo() {
        return detailMatchInfo;
    }

    public void setDetailMatchInfo(Map<TemplateDim, Object> detailMatchInfo) {
        this.detailMatchInfo = detailMatchInfo;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }
    /**
     * Starts as true; it returns null only if null is explicitly set, so unboxing the result
     * without a check can throw.
     */
    public Boolean getAccurateMatched() {
        return accurateMatched;
    }

    public void setAccurateMatched(Boolean accurateMatched) {
        this.accurateMatched = accurateMatched;
    }

    /**
     * Builds "ruleId#[JSON of property values]" in property order, e.g. 100#["A",5]. It requires
     * billBizInfo and matchRule to be set.
     */
    public String getUnKey() {
        List<Object> bizValList = billBizInfo.getBizProps().stream().map(BizProps::getValue).collect(Collectors.toList());
        String bizPropSStr = JSON.toJSONString(bizValList);
        return String.format("%s#%s", this.matchRule.getId(), bizPropSStr);
    }
}
