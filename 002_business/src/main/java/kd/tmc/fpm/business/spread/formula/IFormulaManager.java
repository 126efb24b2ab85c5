package kd.tmc.fpm.business.spread.formula;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;

/**
 * description: 管理公式
 *
 */
public interface IFormulaManager {

    /**
     * 更新数据并获取受影响的数据
     * @param calcVal 公式值
     * @param repository 数据仓库
     * @return 影响范围数据
     */
    List<ReportCalcVal> updateData(ReportCalcVal calcVal, IReportPlanRepository repository);

    /**
     * 序列化
     * @return 公式序列化之后的信息
     */
    String serialize();

    /**
     * 销毁公式管理中的相关缓存
     */
    void destroy();
}
