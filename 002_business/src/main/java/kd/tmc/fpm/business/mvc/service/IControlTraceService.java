package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.function.Predicate;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceDetailInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

/**
 * @description 执行记录服务接口
 * <p>
 * 可对key-name起别名，区分 alias：占用表|action：单据表|detail：单据明细表,
 */
public interface IControlTraceService {

    /**
     * 获取单据的控制跟踪信息
     *
     * @param billBizInfo 单据的控制跟踪信息
     * @param wfProcessInstId 工作流流程实例ID
     */
    List<ControlTraceInfo> getControlTraceInfo(BillBizInfo billBizInfo, Long wfProcessInstId);

    /**
     * 获取单据最后操作的控制跟踪信息
     *
     * @param billBizInfo 单据的控制跟踪信息
     */
    ControlTraceInfo getLastBillControlTraceInfo(BillBizInfo billBizInfo);

    /**
     * 获取单据的明细信息
     *
     * @param billBizInfo 单据的控制跟踪信息
     */
    ControlTraceDetailInfo getControlTraceDetailInfo(BillBizInfo billBizInfo);

    /**
     * 获取单据的明细信息
     *
     * @param billBizInfo 单据的控制跟踪信息
     * @param filter      过滤条件
     */
    ControlTraceDetailInfo getControlTraceDetailInfo(BillBizInfo billBizInfo,
                                                     Predicate<PlanExecuteRecord> filter);
}
