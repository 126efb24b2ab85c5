/*
 * Contract that takes and returns each query or save call as a string.
 */
package kd.tmc.fpm.business.dataproc.save;

/**
* 描述：此类为 查询、保存报表数据 服务接口
*/
public interface IReportDataSDKService {
    String queryReportData(String qParam);

    /**
     * Returns the save outcome as a string.
     */
    String saveReportData(String saveParam);
}
