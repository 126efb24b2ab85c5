package kd.tmc.fpm.business.mvc.repository;

import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

/**
 * @Description 维度成员仓储
 **/
public interface IDimMemberRepository {

    /**
     * 根据日期加载报告编制期间维度成员
     * @param modelId 基准编制id
     * @param beginDate 开始日期
     * @param endDate 结束日期
     */
    List<PeriodMember> loadReportPeriodMemberByDate(long modelId, Date beginDate, Date endDate);
}
