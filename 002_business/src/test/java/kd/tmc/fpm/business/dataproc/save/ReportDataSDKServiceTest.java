/*
 * Drives ReportDataSDKService only through its Base64 string interface. Each call serializes a
 * parameter object, passes the string, and deserializes the returned FpmOperateResult. The
 * scenario is reloaded before each test, so the 1200 saved in one test does not reach the other.
 * The query test feeds the report id and row id it gets back into the save. It then reads the row
 * again through ControlDataQueryService, so the save is checked from the side of another reader.
 */
package kd.tmc.fpm.business.dataproc.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.bos.login.actions.SerializationUtils;
import kd.tmc.fpm.business.dataproc.query.ControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 报表数据 SDK：以 Base64 序列化的参数按维度成员查询报表数据、改写一条数据的计划数，
 * 控制数据查询随后读到改写后的数；体系中没有的维度和缺少的必填参数被拒绝。
 * 数据取自场景 scenarios/report-data-sdk.json。
 */
public class ReportDataSDKServiceTest {

    /**
     * JUnit Jupiter makes a new test instance per method by default, so each test gets its own
     * service.
     */
    private final ReportDataSDKService service = new ReportDataSDKService();

    @BeforeEach
    public void setUp() throws IOException {
        // The path is resolved against the working directory, which is why it starts with "../".
        HostRunner.load(HostRunner.read("../scenarios/report-data-sdk.json"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void queriesAndSavesReportData() {
        // The deserializer's result is cast without a check, which is why the method carries
        // @SuppressWarnings("unchecked").
        FpmOperateResult<List<ReportDataQResult>> queried = (FpmOperateResult<List<ReportDataQResult>>)
                SerializationUtils.deSerializeFromBase64(service.queryReportData(SerializationUtils.serializeToBase64(subjectQuery(304L))));
        assertTrue(queried.isSuccess());
        assertEquals(1, queried.getData().size());
        assertEquals(7011L, queried.getData().get(0).getId());
        // compareTo ignores scale, so 1000 and 1000.00 both pass where BigDecimal.equals would
        // fail.
        assertEquals(0, new BigDecimal("1000").compareTo(queried.getData().get(0).getPlanAmt()));

        // 查询到的行带着报表 id，调用方据此存回
        ReportDataQResult queriedRow = queried.getData().get(0);
        FpmOperateResult<Boolean> saved = (FpmOperateResult<Boolean>)
                SerializationUtils.deSerializeFromBase64(service.saveReportData(SerializationUtils.serializeToBase64(save(queriedRow.getReportId(), queriedRow.getId()))));
        assertTrue(saved.isSuccess());
        // get() throws when no row has id 7011, which fails the test instead of letting it pass
        // quietly.
        ReportDataQueryResult relation = new ControlDataQueryService().queryRelationData(701L).stream()
                .filter(row -> row.getId() == 7011L).findFirst().get();
        assertEquals(0, new BigDecimal("1200").compareTo(relation.getPlanAmt()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refusesUnknownDimensionAndMissingData() {
        FpmOperateResult<List<ReportDataQResult>> queried = (FpmOperateResult<List<ReportDataQResult>>)
                SerializationUtils.deSerializeFromBase64(service.queryReportData(SerializationUtils.serializeToBase64(subjectQuery(399L))));
        assertFalse(queried.isSuccess());
        // The whole message list is compared, so any extra message also fails.
        assertEquals(List.of("维度信息异常，体系中找不到对应的维度"), queried.getMessageList());

        FpmOperateResult<Boolean> saved = (FpmOperateResult<Boolean>)
                SerializationUtils.deSerializeFromBase64(service.saveReportData(SerializationUtils.serializeToBase64(save(701L, null))));
        assertFalse(saved.isSuccess());
        assertEquals(List.of("参数必填【reportId,reportDataId】"), saved.getMessageList());
    }

    private static ReportDataQParam subjectQuery(Long subjectDimensionId) {
        // Only the dimension id varies between tests; system 300, period 403, org 401 and member
        // 404 stay fixed.
        ReportDataQParam.DimBaseInfo subject = new ReportDataQParam.DimBaseInfo();
        subject.setId(subjectDimensionId);
        subject.setDimType(DimensionType.SUBJECTS);
        ReportDataQParam param = new ReportDataQParam();
        param.setSystemId(300L);
        param.setDimIdList(Collections.singletonList(subject));
        // dimValList holds one inner list for the single dimension in dimIdList, here with member
        // 404.
        param.setDimValList(Collections.singletonList(Collections.singletonList(404L)));
        param.setReportPeriodId(403L);
        param.setReportOrgIds(Collections.singletonList(401L));
        return param;
    }

    private static ReportDataSaveObject save(Long reportId, Long reportDataId) {
        ReportDataSaveObject saveObject = new ReportDataSaveObject();
        saveObject.setReportId(reportId);
        saveObject.setReportDataId(reportDataId);
        // The plan amount is always 1200, the value asserted after saving.
        saveObject.setPlanAmt(new BigDecimal("1200"));
        return saveObject;
    }
}
