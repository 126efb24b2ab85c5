package kd.tmc.fpm.business.mvc.service;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;

/**
 * 控制结果接口
 * 预占用和实占用新老逻辑
 */
public interface IControlBizService {

    /**
     * 写实占用预校验
     *
     * @param paramList
     * @param bizUitId
     * @return
     */
    ControlResult writeRealAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramList, String bizUitId);

    /**
     * 反写实占用预校验
     *
     * @param paramList
     * @param bizUitId
     * @return
     */
    ControlResult releaseRealAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramList, String bizUitId);

    /**
     * 取消实占用预校验
     *
     * @param paramList 取消实占用请求参数
     * @param bizUitId  业务体ID,引入到服务中也可以
     * @return 实占用预校验结果
     */
    ControlResult cancelRealAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramList, String bizUitId);

    /**
     * 失败执行记录
     *
     * @param recordIds  执行记录id
     * @param bizUitId   业务体ID,引入到服务中也可以
     * @param ownerNo    归属单据编号
     * @param ownerBizNo 归属单组织编号
     * @return 请求结果
     */
    ControlResult failExecuteRecord(List<Long> recordIds, String bizUitId, String ownerNo, String ownerBizNo);

    /**
     * 写实占用
     *
     * @param recordIds 执行记录id
     * @param bizUitId  业务体ID,引入到服务中也可以
     * @param ownerNo   归属单据编号
     * @return 请求结果
     */
    ControlResult writeRealAmount(List<Long> recordIds, String bizUitId, String ownerNo);

    /**
     * 反写实占用
     *
     * @param recordIds 执行记录id
     * @param bizUitId  业务体ID,引入到服务中也可以
     * @param ownerNo   归属单据编号
     * @return 请求结果
     */
    ControlResult releaseRealAmount(List<Long> recordIds, String bizUitId, String ownerNo);

    /**
     * 取消实占用
     *
     * @param recordIds 执行记录id
     * @param bizUitId  业务体ID,引入到服务中也可以
     * @param ownerNo   归属单据编号
     * @return 请求结果
     */
    ControlResult cancelRealAmount(List<Long> recordIds, String bizUitId, String ownerNo);

    /**
     * 写预占用预校验
     *
     * @param paramList
     * @param bizUitId
     * @return
     */
    ControlResult writePreOccupyAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramList, String bizUitId);

    /**
     * 取消预占用预校验
     *
     * @param paramList
     * @param bizUitId
     * @return
     */
    ControlResult cancelPreOccupyAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramList, String bizUitId);

    /**
     * 释放预占用预校验
     *
     * @param paramList
     * @param bizUitId
     * @return
     */
    ControlResult releasePreOccupyAmountPrepare(List<ControlExcuteServiceLogParamDTO> paramList, String bizUitId);

    /**
     * 写预占用
     *
     * @param recordIds 执行记录id
     * @param bizUitId  业务体ID,引入到服务中也可以
     * @param ownerNo   归属单据编号
     * @return
     */
    ControlResult writePreOccupyAmount(List<Long> recordIds, String bizUitId, String ownerNo);

    /**
     * 取消预占用
     *
     * @param recordIds 执行记录id
     * @param bizUitId  业务体ID,引入到服务中也可以
     * @param ownerNo   归属单据编号
     * @return
     */
    ControlResult cancelPreOccupyAmount(List<Long> recordIds, String bizUitId, String ownerNo);

    /**
     * 释放预占用
     *
     * @param recordIds 执行记录id
     * @param bizUitId  业务体ID,引入到服务中也可以
     * @param ownerNo   归属单据编号
     * @return
     */
    ControlResult releasePreOccupyAmount(List<Long> recordIds, String bizUitId, String ownerNo);

    /**
     * 查询分析接口
     *
     * @param paramList
     * @return
     */
    BalanceResult queryBalance(List<ControlExcuteServiceLogParamDTO> paramList,
                               Map<String, BalanceResultInfo.DimensionAndDetailType> parseWhiteModelResult);

    /**
     * 查询流水详情(VIZ明细)
     *
     * @param queryDetailParam
     * @return
     */
    BalanceResult queryBalanceDetail(QueryDetailParam queryDetailParam);


}
