/*
 * Entry point that carries report data queries and saves as Base64 text. Each method deserializes
 * its string argument into a parameter object, passes it to a new query or save service, and
 * serializes the whole FpmOperateResult back to Base64. Errors therefore reach the caller inside
 * the encoded result and are not thrown. The class holds no state, so calls need no order.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

import kd.bos.login.actions.SerializationUtils;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 描述：此类为 执行 报表数据查询、保存 服务接口的入口类
 */
public class ReportDataSDKService implements IReportDataSDKService {
    @Override
    public String queryReportData(String qParam) {
        // The string must decode to a ReportDataQParam; any other encoded type fails this cast
        // with ClassCastException.
        ReportDataQParam reportDataQParam = (ReportDataQParam) SerializationUtils.deSerializeFromBase64(qParam);
        ReportDataQueryService reportDataQueryService = new ReportDataQueryService();
        FpmOperateResult<List<ReportDataQResult>> listFpmOperateResult = reportDataQueryService.queryReportData(reportDataQParam);
        return SerializationUtils.serializeToBase64(listFpmOperateResult);
    }

    @Override
    public String saveReportData(String saveParam) {
        // The string must decode to a ReportDataSaveObject; a new ReportDataSaveService is created
        // for each call.
        ReportDataSaveObject saveObject = (ReportDataSaveObject) SerializationUtils.deSerializeFromBase64(saveParam);
        ReportDataSaveService saveService = new ReportDataSaveService();
        FpmOperateResult<Boolean> booleanFpmOperateResult = saveService.saveReportData(saveObject);
        return SerializationUtils.serializeToBase64(booleanFpmOperateResult);
    }
}
