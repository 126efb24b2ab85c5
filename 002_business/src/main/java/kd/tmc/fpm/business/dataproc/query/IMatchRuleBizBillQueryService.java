package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;

/**
 * @Description 取数规则业务单据查询
 */

public interface IMatchRuleBizBillQueryService {
    /**
     * 按取数规则查询业务单据
     * @param qParam 查询条件
     * @return 业务单据信息
     */
    List<BillBizInfo> queryBillBizInfoS(MatchRuleBizBillQParam qParam);
}
