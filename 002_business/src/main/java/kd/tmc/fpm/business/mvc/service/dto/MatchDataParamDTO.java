/*
 * Holds the input for matching a bill to report data: the bill's business info, the matching rule,
 * a report data query, the dimensions involved, a unique id and the execution org. getUnKey builds
 * a key from the rule id and the bill's business property values.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

public class MatchDataParamDTO implements Serializable {
    private BillBizInfo billBizInfo;

    private BillMatchRule matchRule;

    private ReportDataQueryObject queryObject;

    private List<Dimension> dimensionList;

    /**
     * 唯一标识
     */
    private String uniqueId;

    /**
     * 执行组织ID
     */
    private Long reportOrgId;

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

    public ReportDataQueryObject getQueryObject() {
        return queryObject;
    }

    public void setQueryObject(ReportDataQueryObject queryObject) {
        this.queryObject = queryObject;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<Dimension> dimensionList) {
        this.dimensionList = dimensionList;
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
     * The key is "ruleId#" followed by a JSON array of the property values in list order. For
     * example, rule id 100 with values "A" and 5 gives 100#["A",5]. billBizInfo and matchRule must
     * be set first, or this throws. It uses the same format as MatchDataResultDTO.getUnKey, so a
     * parameter and its result produce equal keys.
     */
    public String getUnKey() {
        List<Object> bizValList = billBizInfo.getBizProps().stream().map(BizProps::getValue).collect(Collectors.toList());
        String bizPropSStr = JSON.toJSONString(bizValList);
        return String.format("%s#%s", this.matchRule.getId(), bizPropSStr);
    }
}
