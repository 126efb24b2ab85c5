/*
 * Opens the batch-add form through FormFixture, passing body system and dimension ids as strings.
 * It sets a report type and a start year, runs btnok, and checks the Pair returned as return data
 * (success flag, message). Created members are counted with QueryServiceHelper, filtered by body
 * system, report type and period type. A second form on the same store, with the same year, must
 * skip the existing fiscal year and return false.
 */
package kd.tmc.fpm.formplugin.period;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.formplugin.dimmanager.FormFixture;

/**
 * 批量新增期间：按“年度分月”的编报类型建出一年及其 12 个月的期间成员；已有的财年跳过并如实告知；
 * 没填编报类型时确定被必录校验挡下。
 */
public class PeriodBatchAddEditPluginTest {

    @Test
    public void createsYearWithMonthsAndSkipsExistingYears() {
        FormDispatcher dispatcher = FormFixture.reset();
        // Report type 201 pairs a yearly cycle (Y) with monthly periods (M), which is why one year
        // member and twelve month members are expected.
        FormFixture.put("fpm_orgreporttype", "{id:201,number:'RT-YM',name:'年度分月',orgreportcycle:'Y',orgreporttype:'M'}");
        FormFixture.put("fpm_dimension", "{id:5103,number:'Period',name:'期间',basedata:'Period',bodysystem:5001}");
        Map<String, Object> params = Map.of("bodysystem", "5001", "dimensionId", "5103");

        FormView first = FormFixture.open(dispatcher, "fpm_period_batchadd", params);
        dispatcher.setValue(first, "reporttype", 201L, -1);
        dispatcher.setValue(first, "startyear", "2027-01-01", -1);
        dispatcher.invokeOperation(first, "btnok");
        assertEquals(Pair.of(Boolean.TRUE, "[FY2027]期间成员新增成功"), first.getReturnData());
        // Shared first two filters; each query below adds its own periodtype condition.
        QFilter[] ofType = {new QFilter("bodysystem", "=", 5001L), new QFilter("reporttype", "=", 201L)};
        assertEquals(1, QueryServiceHelper.query("fpm_member", "id", new QFilter[]{ofType[0], ofType[1], new QFilter("periodtype", "=", "Y")}).size());
        assertEquals(12, QueryServiceHelper.query("fpm_member", "id", new QFilter[]{ofType[0], ofType[1], new QFilter("periodtype", "=", "M")}).size());

        FormView again = FormFixture.open(dispatcher, "fpm_period_batchadd", params);
        dispatcher.setValue(again, "reporttype", 201L, -1);
        dispatcher.setValue(again, "startyear", "2027-01-01", -1);
        dispatcher.invokeOperation(again, "btnok");
        // The year already exists from the first run, so the flag is FALSE, the message reports
        // the skip, and no second set of members is expected.
        assertEquals(Pair.of(Boolean.FALSE, "跳过已存在的财年[FY2027]"), again.getReturnData());
    }

    @Test
    public void okWithoutReportTypeAsksForIt() {
        FormDispatcher dispatcher = FormFixture.reset();
        FormView view = FormFixture.open(dispatcher, "fpm_period_batchadd", Map.of("bodysystem", "5001", "dimensionId", "5103"));

        // No report type is set, so the required-field check stops btnok before the form returns
        // anything.
        OperationResult result = dispatcher.invokeOperation(view, "btnok");

        assertFalse(result.isSuccess());
        assertEquals("请填写“编报类型”。", result.getAllErrorInfo().get(0).getMessage());
        // The return data stays null because the form never reached its own return step.
        assertNull(view.getReturnData());
    }
}
