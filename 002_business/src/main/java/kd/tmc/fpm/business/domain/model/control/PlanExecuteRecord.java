/*
 * Serializable, cloneable record of one plan execution against a business document: amounts,
 * status, matching data and the report item it hits. Most members are plain accessors. Identity is
 * the id alone, so equals and hashCode treat two records with the same id as one whatever their
 * other fields hold. clone makes a shallow copy that gets a freshly generated id and the current
 * time as its execution date, so the copy is a distinct record from its source. getReportActAmount
 * derives the reported amount from actAmount, the report item's amount unit and the optional rate.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

public class PlanExecuteRecord implements Serializable, Cloneable {

    /**
     * Used only to log a failed clone.
     */
    private static final Log logger = LogFactory.getLog(PlanExecuteRecord.class);

    /**
     * Sole basis of equals and hashCode; clone replaces it with a new one.
     */
    private Long id;

    /**
     * Defaults to 0 rather than null, so an unlinked record reads as 0.
     */
    private Long relateRecordId = 0L;

    /**
     * Same 0 default as relateRecordId.
     */
    private Long originalRecordId = 0L;

    /**
     * Primitive, so false until set; both getAccurateMatch and isAccurateMatch return it.
     */
    private boolean accurateMatch;

    /**
     * 一条执行记录对应1条业务单据，
     * 占用记录逻辑删除 则 新增占用反生记录反向冲减占用，
     * 单据反向追加记录ID都相同）
     */
    private String recordNumber;
    /**
     * 执行记录版本：
     * 执行时记录新建的版本，追加记录产生的新版本，更新关联单号记录
     * 更新关联单号记录不为原来的单据追加记录新增的版本，单独新增版本，
     * 后续的追加记录不受影响还使用原来的版本。
     */
    private String version;

    private PlanExecuteOpType executeOpType;
    private BillBizInfo billBizInfo;
    private Long matchRuleId;
    /**
     * 基准金额，关联来源列的金额或者公式策略的金额*基准比例
     */
    private BigDecimal actAmount;
    /*
     *执行记录对应业务单据的分录总金额,和成员变量actAmount相比actAmount代表本条执行记录总金额，例如关联的3个投资计划执行控制只有2个就会出现这两个值相差一个的情况
     *来源200的23报销单1条分录2个投资计划，一个是正常计划，一个是申请补占，执行保存时
     *账单分录金额：200
     *第一条记录：actAmount：100占用 recordNumber=1111_1 billBizInfo.entryIndex=1
     *第二条记录：actAmount：0     占用冲减 recordNumber=1111_1 billBizInfo.entryIndex=1
     */
    private BigDecimal bizBillAmount;
    /**
     * 是否逻辑删除
     */
    private Boolean deleteStatus;
    /**
     * 执行状态
     */
    private PlanExecuteStatus executeStatus;
    private Long systemId;
    /**
     * 填报项组织
     */
    private Long reportOrgId;
    /**
     * 执行日期，默认为单据日期
     */
    private Date executeDate;
    /**
     * 错误原因，如无选定的维度执行 XX 错误，无足够可分配预算。
     */
    private String errReason;
    /**
     * 执行报表项记录，需要根据上游属性才能决定
     */
    private ReportData reportData;
    /**
     * 汇率
     */
    private BigDecimal rate;
    /**
     * 汇率日期
     */
    private Date rateDate;

    /**
     * 业务单据组织，一个单据头对应一个
     */
    private String bizOrg;

    /**
     * 业务单据币别，一个单据头对应一个
     * 单据头
     */
    private String bizCurrency;

    /**
     * 业务单据尽调人员
     */
    private String bizOpName;

    /**
     * 精确匹配成功的明细维度信息，明细匹配情况下记录部分，前端显示方便
     */
    private Map<TemplateDim, Object> detailMatchInfo;

    /**
     * 命中的数据
     */
    private List<ReportData> matchedReportDataList;

    /**
     * 根据实际处理的匹配源找到的明细维度id，方便做反冲时匹配，所有反冲处理都按照这些值来取明细
     */
    private List<Long> detailMatchedDimIdS;
    /**
     * 根据实际处理的匹配源找到的浮动匹配维度明细值id，方便做反冲时匹配，所有反冲处理都按照这些值来取明细
     */
    private List<Long> floatMatchedDimIdS;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public Long getMatchRuleId() {
        return matchRuleId;
    }

    public void setMatchRuleId(Long matchRuleId) {
        this.matchRuleId = matchRuleId;
    }

    public BigDecimal getActAmount() {
        return actAmount;
    }

    public void setActAmount(BigDecimal actAmount) {
        this.actAmount = actAmount;
    }

    public Boolean getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(Boolean deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public PlanExecuteStatus getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(PlanExecuteStatus executeStatus) {
        this.executeStatus = executeStatus;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public String getErrReason() {
        return errReason;
    }

    public void setErrReason(String errReason) {
        this.errReason = errReason;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public PlanExecuteOpType getExecuteOpType() {
        return executeOpType;
    }

    public void setExecuteOpType(PlanExecuteOpType executeOpType) {
        this.executeOpType = executeOpType;
    }

    public String getBizOrg() {
        return bizOrg;
    }

    public void setBizOrg(String bizOrg) {
        this.bizOrg = bizOrg;
    }

    public String getBizCurrency() {
        return bizCurrency;
    }

    public void setBizCurrency(String bizCurrency) {
        this.bizCurrency = bizCurrency;
    }

    public String getBizOpName() {
        return bizOpName;
    }

    public void setBizOpName(String bizOpName) {
        this.bizOpName = bizOpName;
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

    public Long getRelateRecordId() {
        return relateRecordId;
    }

    public void setRelateRecordId(Long relateRecordId) {
        this.relateRecordId = relateRecordId;
    }

    public Long getOriginalRecordId() {
        return originalRecordId;
    }

    public void setOriginalRecordId(Long originalRecordId) {
        this.originalRecordId = originalRecordId;
    }

    public BigDecimal getBizBillAmount() {
        return bizBillAmount;
    }

    public void setBizBillAmount(BigDecimal bizBillAmount) {
        this.bizBillAmount = bizBillAmount;
    }

    public String getRecordNumber() {
        return recordNumber;
    }

    public void setRecordNumber(String recordNumber) {
        this.recordNumber = recordNumber;
    }

    public boolean getAccurateMatch() {
        return accurateMatch;
    }

    public void setAccurateMatch(boolean accurateMatch) {
        this.accurateMatch = accurateMatch;
    }

    @Override
    public PlanExecuteRecord clone() {
        try {
            // Object.clone copies fields shallowly, so the copy shares billBizInfo, reportData and
            // all lists and maps with the source; replace them before changing them in place.
            PlanExecuteRecord record = (PlanExecuteRecord) super.clone();
            // A new id is generated for the table alias of the fpm_executeplan entity, which keeps
            // the copy from equalling its source under equals.
            record.setId(DB.genLongId(EntityMetadataCache.getDataEntityType("fpm_executeplan").getAlias()));
            // The execution date is reset to now rather than copied.
            record.setExecuteDate(new Date());
            return record;
        } catch (CloneNotSupportedException e) {
            // Fallback: an empty record whose id is null and whose two link ids are 0.
            logger.error(e);
            return new PlanExecuteRecord();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (o == null || getClass() != o.getClass()) {return false;}
        PlanExecuteRecord that = (PlanExecuteRecord) o;
        // Compares ids only; the receiver's id must be non-null here.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, keeping hash-based sets and maps consistent
        // with equals.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Prints only the record number, operation type, amount and match flag.
        return "PlanExecuteRecord{" +
                "recordNumber=" + recordNumber +
                ",executeOpType=" + executeOpType +
                ", actAmount=" + actAmount +
                ", accurateMatch=" + accurateMatch +
                '}';
    }

    /**
     * 实际执行记录金额，需要经过单位转换和汇率转换
     */
    public BigDecimal getReportActAmount() {
        // Without a report item the stored amount is returned unconverted.
        if (reportData == null) {
            return actAmount;
        }
        AmountUnit amountUnit = reportData.getAmountUnit();
        //转为到元的值
        BigDecimal realAmount = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), actAmount);
        // With no rate the unit-converted amount is returned as is; otherwise it is multiplied by
        // the rate, e.g. a converted 100 at rate 6.5 gives 650.0.
        if (rate == null) {
            return realAmount;
        }
        return realAmount.multiply(rate);
    }

    /**
     * Returns the same field as getAccurateMatch.
     */
    public boolean isAccurateMatch() {
        return accurateMatch;
    }

    public List<Long> getDetailMatchedDimIdS() {
        return detailMatchedDimIdS;
    }

    /**
     * Stores the given list by reference, so later changes to it show through this record and its
     * clones.
     */
    public void setDetailMatchedDimIdS(List<Long> detailMatchedDimIdS) {
        this.detailMatchedDimIdS = detailMatchedDimIdS;
    }

    public List<Long> getFloatMatchedDimIdS() {
        return floatMatchedDimIdS;
    }

    public void setFloatMatchedDimIdS(List<Long> floatMatchedDimIdS) {
        this.floatMatchedDimIdS = floatMatchedDimIdS;
    }
}
