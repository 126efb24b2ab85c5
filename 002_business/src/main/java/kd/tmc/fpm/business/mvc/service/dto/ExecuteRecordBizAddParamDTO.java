/*
 * Carries the data used to add a plan execute record for a bill: the bill's business info, the
 * matching rule, the operation type and name, a delete flag, a unique id, the execution org, the
 * amount and the matching results. The matching results are the report data matched, the detail
 * and floating dimension ids, and whether the match was accurate. It is a plain holder with
 * getters and setters plus a shallow clone.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ExecuteRecordBizAddParamDTO implements Serializable, Cloneable {
    /**
     * Used only to log a failure inside clone.
     */
    private static Log logger = LogFactory.getLog(ExecuteRecordBizAddParamDTO.class);

    /**
     * 单据业务数据
     */
    private BillBizInfo billBizInfo;

    /**
     * 匹配规则
     */
    private BillMatchRule matchRule;

    /**
     * 业务操作类型名称
     */
    private String bizOpName;

    /**
     * 业务操作类型
     */
    private PlanExecuteOpType opType;

    /**
     * 是否删除
     */
    private Boolean deleteStatus;

    /**
     * 唯一标识
     */
    private String uniqueId;

    /**
     * 明细维度匹配信息
     */
    private Map<TemplateDim, Object> detailMatchInfo;

    /**
     * 匹配到的报表数据列表
     */
    private List<ReportData> matchedReportDataList;

    /**
     * 匹配到的明细维度Id
     */
    private List<Long> detailMatchedDimIdS;

    /**
     * 匹配到的浮动维度Id
     */
    private List<Long> floatMatchedDimIdS;

    /**
     * 匹配到的报表数据
     */
    private ReportData reportData;

    /**
     * 是否精确匹配
     */
    private boolean accurateMatch;
    
    /**
     * 执行组织ID
     */
    private Long reportOrgId;

    /**
     * 执行金额
     */
    private BigDecimal actAmount;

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

    public BigDecimal getActAmount() {
        return actAmount;
    }
    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
    }

    public PlanExecuteOpType getOpType() {
        return opType;
    }

    public void setOpType(PlanExecuteOpType opType) {
        this.opType = opType;
    }

    /**
     * A Boolean that stays null until set, so unboxing it without a check can throw.
     */
    public Boolean getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(Boolean deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }


    /**
     * Relies on Object.clone, which gives a shallow copy. The clone shares the same map, lists,
     * BillBizInfo and ReportData as the original, so changing one of those collections through the
     * copy also changes the original. To give each copy its own collections, replace them through
     * the setters.
     */
    @Override
    public ExecuteRecordBizAddParamDTO clone() {
        try {
            ExecuteRecordBizAddParamDTO record = (ExecuteRecordBizAddParamDTO)super.clone();
            return record;
        } catch (CloneNotSupportedException e) {
            logger.error(e);
            return new ExecuteRecordBizAddParamDTO();
        }
    }

    public Map<TemplateDim, Object> getDetailMatchInfo() {
        return detailMatchInfo;
    }

    public void setDetailMatchInfo(Map<TemplateDim, Object> detailMatchInfo) {
        this.detailMatchInfo = detailMatchInfo;
    }

    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        this.matchedReportDataList = matchedReportDataList;
    }

    public List<Long> getDetailMatchedDimIdS() {
        return detailMatchedDimIdS;
    }

    public void setDetailMatchedDimIdS(List<Long> detailMatchedDimIdS) {
        this.detailMatchedDimIdS = detailMatchedDimIdS;
    }

    public List<Long> getFloatMatchedDimIdS() {
        return floatMatchedDimIdS;
    }

    public void setFloatMatchedDimIdS(List<Long> floatMatchedDimIdS) {
        this.floatMatchedDimIdS = floatMatchedDimIdS;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    /**
     * Defaults to false when never set, unlike accurateMatched in MatchDataResultDTO, which
     * defaults to true.
     */
    public boolean isAccurateMatch() {
        return accurateMatch;
    }

    public void setAccurateMatch(boolean accurateMatch) {
        this.accurateMatch = accurateMatch;
    }
}
