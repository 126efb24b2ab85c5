package kd.tmc.fpm.business.mvc.service;

import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 计划调整单业务服务
 */
public interface IPlanChangeBizService {

    /**
     * 根据所选报表创建计划调整单
     * @param reportIdS 报表id
     * @return 调整单id
     */
    FpmOperateResult<Long> create(Set<Long> reportIdS);

    /**
     * 加载计划调整单，并用原报表数据补全各调整报表的数据
     * @param id 调整单id
     * @return 调整单
     */
    PlanChangeRecord load(Long id);

    /**
     * 加载计划调整单中某张报表的调整视图
     * @param id 调整单id
     * @param reportId 报表id
     * @param system 资金计划体系
     * @param changeHeader 调整单表头（参考指标）
     * @return 调整单
     */
    PlanChangeRecord load(Long id, Long reportId, FundPlanSystem system, PlanChangeHeader changeHeader);

    /**
     * 保存计划调整单
     * @param changeData 调整单
     */
    void save(PlanChangeRecord changeData);

    /**
     * 审核计划调整单：调整后的金额写回原报表
     * @param id 调整单id
     * @return 审核结果
     */
    FpmOperateResult<Void> audit(Long id);
}
