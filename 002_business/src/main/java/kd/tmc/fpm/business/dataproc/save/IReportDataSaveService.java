/*
 * Contract for saving one report cell value, with the outcome wrapped in an FpmOperateResult whose
 * Boolean data marks success.
 */
package kd.tmc.fpm.business.dataproc.save;

import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 描述：此类为 保存报表数据 服务接口
 */
public interface IReportDataSaveService {
    FpmOperateResult<Boolean> saveReportData(ReportDataSaveObject saveObject);
}
