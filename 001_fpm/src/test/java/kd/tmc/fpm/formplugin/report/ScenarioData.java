/*
 * Static helpers shared by the report tests. load resets the store and the request context from a
 * scenario file; the others open the report list, tick reports on it, and find the newest open
 * view of a form. load must come before any list is opened, because it clears the data the list
 * shows.
 */
package kd.tmc.fpm.formplugin.report;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.db.DataStore;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * 测试的数据：与运行器开始一个场景时一样，把场景文件（scenarios/<文件>）的 context 和 data 放进平台替身的存储。
 */
public final class ScenarioData {

    private ScenarioData() {
    }

    /**
     * 清空存储，设当前用户和组织，放入场景的数据。
     */
    public static void load(String scenarioFile) {
        // The path is resolved against the working directory as ../scenarios. OrderedField keeps
        // the file's key order, so entities are saved in the order they appear.
        JSONObject scenario;
        try {
            scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get("..", "scenarios", scenarioFile)),
                    StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        DataStore.reset();
        JSONObject context = scenario.getJSONObject("context");
        RequestContext requestContext = new RequestContext();
        // getLongValue yields 0 when the key is absent.
        requestContext.setCurrUserId(context.getLongValue("userId"));
        requestContext.setOrgId(context.getLongValue("orgId"));
        // Makes this the current context for code that reads RequestContext afterwards.
        RequestContext.set(requestContext);
        JSONObject data = scenario.getJSONObject("data");
        for (String entity : data.keySet()) {
            for (Object item : data.getJSONArray(entity)) {
                // Every item must be a JSON object; any other element fails the cast with
                // ClassCastException.
                DataStore.save(DataStore.fromJson(entity, (JSONObject) item));
            }
        }
    }

    /**
     * 最后打开的、表单标识为 formId 的界面。
     */
    public static FormView lastView(FormDispatcher dispatcher, String formId) {
        List<FormView> views = dispatcher.getViews();
        // Scans from the newest view, so a form opened several times resolves to its latest
        // instance; if none is open, IllegalStateException is thrown.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (formId.equals(views.get(i).getFormShowParameter().getFormId())) {
                return views.get(i);
            }
        }
        throw new IllegalStateException(formId + " is not open");
    }

    /**
     * 打开资金计划编制表列表。
     */
    public static FormView openReportList(FormDispatcher dispatcher) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("fpm_report_list");
        parameter.setBillFormId("fpm_report");
        return dispatcher.openForm(parameter);
    }

    /**
     * 在列表上勾选这些报表。
     */
    public static void selectReports(FormDispatcher dispatcher, FormView list, Object... pks) {
        BillList billList = list.getControl(ListView.BILL_LIST_KEY);
        // pks are fpm_report primary keys; ReportPlanListTest passes two to select both at once.
        dispatcher.run(() -> billList.selectRows(pks));
    }
}
