package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.CancelPreOccAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.CanceleRealAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ExecuteRecordBizAddParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReleasePreOccAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReleaseRealAmountParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WritePreOccupyParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.WriteRealAmountParamDTO;

/**
 * 控制结果接口
 */
public interface IControlInvokeService {

    /**
     * 写实占用（单据保存时）
     * 直接针对单据的某个实占用,在单个关闭的情况下,针对该单据的行实占用均不校验不控制,没有任何影响
     *
     * @param paramList
     * @return
     */
    FpmOperateResult writeRealAmount(List<WriteRealAmountParamDTO> paramList);

    /**
     * 反写实占用（预算单审批或计划单分解时）
     * 直接针对单据,在单个关闭的情况下,针对该单据的行实占用均不校验不控制,没有任何影响
     *
     * @param paramList
     * @return
     */
    FpmOperateResult releaseRealAmount(List<ReleaseRealAmountParamDTO> paramList);

    /**
     * 预占用预校验
     *
     * @param paramList 预占用参数
     * @param opType
     * @return 预占用校验结果
     */
    FpmOperateResult prepareExecute(List<ExecuteRecordBizAddParamDTO> paramList, String opType);

    /**
     * 失败执行记录
     * 有执行记录,记录后执行记录状态为校验失败不占用,否则不会到这
     * 预校验记录后才会到这,肯定会有预占用脏数据
     *
     * @param recordIds     执行记录id
     * @param opType        业务体ID,引入到服务中也可以
     * @param ownerNo       归属单据编号
     * @param ownerOrgNo 归属单组织编号
     * @return 请求结果
     */
    FpmOperateResult failExecute(List<Long> recordIds, String opType, String ownerNo, String ownerOrgNo);

    /**
     * 删除执行记录
     * 执行记录传入后,三个动作结果:正常(成功占用)、无执行记录(可能我不知道有数据,没传)、校验失败(执行记录状态为校验失败)
     *
     * @param recordIds 执行记录id
     * @param opType    业务体ID,引入到服务中也可以
     * @param ownerNo   归属单据编号
     * @return 请求结果
     */
    FpmOperateResult deleteExecuteRecord(List<Long> recordIds, String opType, String ownerNo);

    /**
     * 写预占用
     *
     * @param paramList
     * @return
     */
    FpmOperateResult<Void> writePreOccupyAmount(List<WritePreOccupyParamDTO> paramList);

    /**
     * 取消预占用
     *
     * @param paramList 取消预占用参数
     * @return 取消预占用结果
     */
    FpmOperateResult<Void> cancelPreOccupyAmount(List<CancelPreOccAmountParamDTO> paramList);

    /**
     * 释放预占用
     * 比如计划单在预算单执行前，校验计划额度时，会把计划单的额度先占用一下，预占用，后续并没有进行预算单的覆盖或追加操作，就需要把该预占用释放掉，此时没有脏数据，错误的占用
     * 释放预占用,相当于反写实占用,意味着要放弃的非预期无脏数据(比如校验预占成功,只后续业务校验成功,直接用这个即可)
     *
     * @param paramList 释放预占用参数
     * @return 释放预占用结果
     */
    FpmOperateResult<Void> releasePreOccupyAmount(List<ReleasePreOccAmountParamDTO> paramList);

    /**
     * 取消实占
     *
     * @param cancelParam 取消实占
     * @return 取消预占用结果
     */
    FpmOperateResult<Void> cancelRealAmount(CanceleRealAmountParamDTO cancelParam);

}
