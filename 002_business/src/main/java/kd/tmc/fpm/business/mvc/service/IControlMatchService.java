package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;

/**
 * 控制匹配服务：将业务单据的维度值匹配到生效的资金计划编制数据
 */
public interface IControlMatchService {

    /**
     * 获取匹配的计划编制数据
     * @param paramDTOS 匹配参数
     * @return 匹配结果，与参数一一对应
     */
    FpmOperateResult<List<MatchDataResultDTO>> getMatchedData(List<MatchDataParamDTO> paramDTOS);
}
