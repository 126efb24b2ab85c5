package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;

/**
 * description: 计算公式服务接口
 *
 */
public interface IFormulaCalculator {

    /**
     * 运算方法
     * @param formula 运算公式对象
     * @param repository 运算服务提供者
     * @return 运算结果
     */
    BigDecimal calculate(Formula formula, IReportPlanRepository repository);

    /**
     * 运算方法
     * @param formula 运算公式对象
     * @param reportCalcValList 二维模型数据
     * @return 运算结果
     */
    BigDecimal calculate(Formula formula, List<ReportCalcVal> reportCalcValList);
}
