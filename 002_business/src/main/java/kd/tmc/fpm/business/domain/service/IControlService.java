package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.mvc.service.dto.ControlParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;

/**
 * 控制服务：按控制策略校验报表数据的可用余额
 */
public interface IControlService {

    /**
     * 按控制策略校验
     * @param controlParamDTO 控制参数（控制策略、报表数据、当前期间成员等）
     * @return 校验结果
     */
    FpmOperateResult<ControlParamResultDTO> checkByStrategy(ControlParamDTO controlParamDTO);
}
