/*
 * 平台替身的宿主运行器：项目的启动入口。项目的使用者是平台（把插件装进表单和操作）和别的应用（调用它的公开服务），
 * 运行器只做宿主那一份：读一个场景 JSON 文件，按 "context" 设当前请求上下文，把 "data" 的数据包放进内存存储，
 * 再逐个执行 "steps"（打开界面、改字段、点按钮和工具栏项、执行表单操作、列表选行、点树节点、查询、答复确认框、
 * 关闭子界面并带回数据、改表格单元格、执行实体操作、调用公开方法、执行调度任务、以引入插件引入数据）。
 * 每一步之后输出这一步做了什么：各视图新记下的事（消息、打开的界面、提示、确认框）、新打开的界面、表格控件收到的指令、
 * 操作结果（成功的主键、错误信息）、返回值（JSON）；最后输出存储里变了的数据包（实体#id → 数据包的 JSON）。
 * 某一步抛出异常时输出异常信息，接着执行下一步。
 * The host runner of the platform stand-in: the project's start. It reads a scenario file (context, data, steps),
 * does the host's part of each step, prints what each step did, and at the end the stored objects that changed.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.db.DataStore;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.control.Spread;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class HostRunner {

    private static final Log LOGGER = LogFactory.getLog(HostRunner.class);

    private static final String PROJECT = "bos-host";

    private final PrintStream out;

    private final FormDispatcher dispatcher = new FormDispatcher();

    private final Map<String, FormView> aliases = new LinkedHashMap<>();

    /** 见过的视图（按见到的顺序）及已输出的记录条数。 */
    private final Map<FormView, Integer> printed = new LinkedHashMap<>();

    /** 见过的视图的表格控件已输出的指令批数，键为“页面 id/控件标识”。 */
    private final Map<String, Integer> printedCommands = new LinkedHashMap<>();

    /** 列表、报表视图已输出的数据（按对象本身比较）。 */
    private final Map<FormView, Object> printedData = new IdentityHashMap<>();

    private FormView last;

    public HostRunner(PrintStream out) {
        this.out = out;
    }

    /**
     * 用法：HostRunner &lt;场景文件.json&gt;。
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: HostRunner <scenario.json>");
            System.exit(2);
        }
        new HostRunner(System.out).run(read(args[0]));
    }

    /**
     * 读一个场景文件，字段保持文件里的顺序；整数一律读成 Long（平台的主键、基础资料 id 都是 Long，场景写的数再小也如此）。
     */
    public static JSONObject read(String file) throws IOException {
        return (JSONObject) longs(JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8),
                Feature.OrderedField));
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                entry.setValue(longs(entry.getValue()));
            }
        } else if (value instanceof List) {
            List<Object> items = (List<Object>) value;
            for (int i = 0; i < items.size(); i++) {
                items.set(i, longs(items.get(i)));
            }
        }
        return value;
    }

    /**
     * 清空存储，按场景的 "context" 设当前请求上下文，把 "data" 的数据包放进存储（测试也以此按场景备数据）。
     */
    public static void load(JSONObject scenario) {
        DataStore.reset();
        JSONObject context = scenario.getJSONObject("context");
        if (context != null) {
            RequestContext requestContext = new RequestContext();
            requestContext.setCurrUserId(context.getLongValue("userId"));
            requestContext.setOrgId(context.getLongValue("orgId"));
            if (context.getString("userName") != null) {
                requestContext.setUserName(context.getString("userName"));
            }
            RequestContext.set(requestContext);
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object item : data.getJSONArray(entity)) {
                    DataStore.save(DataStore.fromJson(entity, (JSONObject) item));
                }
            }
        }
        DataStore.clearChanged();
    }

    /**
     * 执行一个场景：设上下文、放数据、逐步执行，最后输出变了的数据包。
     */
    public void run(JSONObject scenario) {
        load(scenario);
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("== step " + (i + 1) + ": " + step.toJSONString());
            try {
                runStep(step);
            } catch (RuntimeException e) {
                LOGGER.error("场景第 " + (i + 1) + " 步失败", e);
                out.println("  exception: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            printViews();
        }
        out.println("== changed objects");
        for (Map.Entry<String, DynamicObject> entry : DataStore.changed().entrySet()) {
            out.println(entry.getKey() + " " + (entry.getValue() == null ? "deleted"
                    : JSON.toJSONString(DataStore.toJson(entry.getValue()), SerializerFeature.WriteMapNullValue)));
        }
    }

    private void runStep(JSONObject step) {
        String kind = step.getString("do");
        switch (kind == null ? "" : kind) {
            case "open":
                open(step);
                break;
            case "set":
                dispatcher.setValue(view(step), step.getString("field"), step.get("value"),
                        step.containsKey("row") ? step.getIntValue("row") : -1);
                break;
            case "click":
                if (step.containsKey("toolbar")) {
                    dispatcher.clickItem(view(step), step.getString("toolbar"), step.getString("item"));
                } else {
                    dispatcher.clickButton(view(step), step.getString("control"), step.containsKey("row") ? step.getIntValue("row") : -1);
                }
                break;
            case "operation":
                printResult(dispatcher.invokeOperation(view(step), step.getString("operation")));
                break;
            case "selectRows":
                FormView listView = view(step);
                BillList billList = listView.getControl(ListView.BILL_LIST_KEY);
                dispatcher.run(() -> billList.selectRows(step.getJSONArray("pks").toArray()));
                break;
            case "hyperlink":
                FormView linkView = view(step);
                dispatcher.run(() -> ((ListView) linkView).hyperLinkClick(step.getString("field"), step.get("pk")));
                break;
            case "treeNode":
                treeNode(step);
                break;
            case "search":
                search(step);
                break;
            case "answer":
                answer(step);
                break;
            case "closeForm":
                dispatcher.closeForm(view(step), plain(step.get("data")));
                break;
            case "spread":
                spread(step);
                break;
            case "operate":
                operate(step);
                break;
            case "call":
                call(step);
                break;
            case "task":
                task(step);
                break;
            case "import":
                importRows(step);
                break;
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("未知的步骤：%s。", "HostRunner_0", PROJECT), kind));
        }
    }

    /**
     * 子界面带回的数据如插件所建：JSON 对象逐层转成 HashMap，数组转成 ArrayList，其余原样。
     */
    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(key, plain(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(item -> list.add(plain(item)));
            return list;
        }
        return value;
    }

    /**
     * 打开界面：有 billForm 时为列表（form 为列表界面），report 为 true 时为报表，有 pk 时按主键打开单据，否则新建。
     */
    private void open(JSONObject step) {
        FormShowParameter parameter;
        if (step.containsKey("billForm")) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(step.getString("billForm"));
            parameter = list;
        } else if (step.getBooleanValue("report")) {
            parameter = new ReportShowParameter();
        } else if (step.get("pk") != null) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(step.get("pk"));
            bill.setStatus(OperationStatus.EDIT);
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(step.getString("form"));
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            parameter.setCustomParams(params);
        }
        FormView view;
        try {
            view = dispatcher.openForm(parameter);
        } finally {
            // 打开中途出错时，已登记的界面仍可由别名引用
            FormView opened = dispatcher.getView(parameter.getPageId());
            if (opened != null && step.getString("as") != null) {
                aliases.put(step.getString("as"), opened);
            }
        }
        if (step.getString("as") != null) {
            aliases.put(step.getString("as"), view);
        }
        see(view);
        last = view;
    }

    private void treeNode(JSONObject step) {
        FormView view = view(step);
        String node = step.getString("node");
        if (view instanceof ReportView) {
            dispatcher.run(() -> ((ReportView) view).treeNodeClick(node));
        } else {
            String tree = step.getString("tree");
            if (step.getBooleanValue("expand")) {
                dispatcher.expandTreeNode(view, tree == null ? "treeview" : tree, node);
            } else {
                dispatcher.clickTreeNode(view, tree == null ? "treeview" : tree, node);
            }
        }
    }

    /**
     * 查询：报表在过滤控件上按模型里的过滤值查询（先用 set 改过滤字段），列表在过滤面板上按 values（字段 → 值的数组）查询。
     */
    @SuppressWarnings("unchecked")
    private void search(JSONObject step) {
        FormView view = view(step);
        if (view instanceof ListView) {
            Map<String, List<Object>> values = new LinkedHashMap<>();
            JSONObject given = step.getJSONObject("values");
            if (given != null) {
                for (Map.Entry<String, Object> entry : given.entrySet()) {
                    values.put(entry.getKey(), (List<Object>) entry.getValue());
                }
            }
            dispatcher.run(() -> ((ListView) view).search(values));
            return;
        }
        ReportFilter filter = view.getControl(step.getString("filter") == null ? "reportfilterap" : step.getString("filter"));
        if (filter == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("页面 %s 没有过滤控件。", "HostRunner_1", PROJECT),
                    view.getPageId()));
        }
        dispatcher.run(filter::search);
    }

    /**
     * 答复确认框；没给 callBackId 时答复该视图最早弹出的、还没答复的确认框。
     */
    private void answer(JSONObject step) {
        FormView view = view(step);
        String callBackId = step.getString("callBackId");
        if (callBackId == null) {
            List<String> pending = view.getConfirmCallBackIds();
            if (pending.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("页面 %s 没有待答复的确认框。", "HostRunner_2", PROJECT),
                        view.getPageId()));
            }
            callBackId = pending.get(0);
        }
        String result = step.getString("result");
        dispatcher.answerConfirm(view, callBackId, MessageBoxResult.valueOf(result == null ? "Yes" : result));
    }

    /**
     * 改表格单元格：发 updataValue 事件，data 为 [{r, c, v}]。
     */
    private void spread(JSONObject step) {
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put("r", step.getIntValue("row"));
        cell.put("c", step.getIntValue("col"));
        cell.put("v", step.get("value"));
        List<Map<String, Object>> cells = new ArrayList<>();
        cells.add(cell);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("data", cells);
        String spread = step.getString("spread");
        dispatcher.spreadEvent(view(step), spread == null ? "spreadap" : spread, "updataValue", params);
    }

    /**
     * 执行实体操作：对存储里的 ids，或对 objects 建出的新数据包；options 为操作的选项变量。
     */
    private void operate(JSONObject step) {
        String entity = step.getString("entity");
        String operation = step.getString("operation");
        OperateOption option = OperateOption.create();
        JSONObject options = step.getJSONObject("options");
        if (options != null) {
            for (Map.Entry<String, Object> entry : options.entrySet()) {
                option.setVariableValue(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        OperationResult result;
        if (step.containsKey("objects")) {
            JSONArray objects = step.getJSONArray("objects");
            DynamicObject[] dataEntities = new DynamicObject[objects.size()];
            for (int i = 0; i < dataEntities.length; i++) {
                dataEntities[i] = DataStore.fromJson(entity, objects.getJSONObject(i));
            }
            result = OperationServiceHelper.executeOperate(operation, entity, dataEntities, option);
        } else {
            result = OperationServiceHelper.executeOperate(operation, entity, step.getJSONArray("ids").toArray(), option);
        }
        printResult(result);
    }

    /**
     * 调用项目的公开方法：按类名、方法名和参数个数找方法，参数按参数类型转换（见 ArgumentConverter），
     * 实例方法在无参构造的新实例上调用；输出返回值的 JSON。
     */
    private void call(JSONObject step) {
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        Class<?> type = loadClass(step.getString("class"));
        String methodName = step.getString("method");
        RuntimeException failure = null;
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values;
            try {
                values = convertArgs(method, args);
            } catch (RuntimeException e) {
                failure = e;
                continue;
            }
            Object target = Modifier.isStatic(method.getModifiers()) ? null : newInstance(type);
            Object value;
            try {
                value = method.invoke(target, values);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(String.valueOf(e.getCause()));
            } catch (IllegalAccessException e) {
                throw new KDBizException(e.getMessage());
            }
            out.println("  return: " + (method.getReturnType() == void.class ? "(void)" : JSON.toJSONString(ArgumentConverter.printable(value),
                    SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect)));
            if (step.getBooleanValue("decodeReturn") && value instanceof String) {
                out.println("  decoded: " + JSON.toJSONString(ArgumentConverter.printable(SerializationUtils.deSerializeFromBase64((String) value)),
                        SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
            }
            return;
        }
        if (failure != null) {
            throw failure;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("类 %1$s 没有 %3$s 个参数的公开方法 %2$s。", "HostRunner_3", PROJECT),
                type.getName(), methodName, args.size()));
    }

    private static Object[] convertArgs(Method method, JSONArray args) {
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = ArgumentConverter.convert(args.get(i), types[i]);
        }
        return values;
    }

    /**
     * 执行调度任务：以当前请求上下文和 params 调用任务的 execute。
     */
    private void task(JSONObject step) {
        AbstractTask task = (AbstractTask) newInstance(loadClass(step.getString("class")));
        JSONObject params = step.getJSONObject("params");
        task.execute(RequestContext.get(), params == null ? new LinkedHashMap<>() : params);
        out.println("  task done");
    }

    /**
     * 引入：以 class 的引入插件把 rows（引入文件的单据，行号从 1 起）引入实体 entity，options 为引入选项；
     * 输出存下的主键和引入日志里各行的信息。
     */
    private void importRows(JSONObject step) {
        BatchImportPlugin plugin = (BatchImportPlugin) newInstance(loadClass(step.getString("class")));
        JSONObject options = step.getJSONObject("options");
        plugin.setContext(new ImportContext(step.getString("entity"), options == null ? null : new LinkedHashMap<>(options)));
        JSONArray rows = step.getJSONArray("rows");
        List<ImportBillData> bills = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            bills.add(new ImportBillData(rows.getJSONObject(i), i + 1));
        }
        ImportLogger logger = new ImportLogger();
        ApiResult result = plugin.importData(bills, logger);
        out.println("  imported: " + JSON.toJSONString(result.getData()));
        for (Map.Entry<Integer, List<String>> log : logger.getLogs().entrySet()) {
            out.println("  import row " + log.getKey() + (logger.getFailedRows().contains(log.getKey()) ? " failed: " : ": ")
                    + String.join("; ", log.getValue()));
        }
    }

    private FormView view(JSONObject step) {
        String alias = step.getString("view");
        FormView view = alias == null || "last".equals(alias) ? lastOpen() : aliases.get(alias);
        if (view == null && alias != null) {
            // 代码打开的界面没有别名，按输出里的页面标识找
            view = dispatcher.getView(alias);
        }
        if (view == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有界面 %s。", "HostRunner_4", PROJECT),
                    alias == null ? "last" : alias));
        }
        return view;
    }

    /**
     * 最后打开的、还开着的界面；最后打开的已关闭时（例如子界面确认后关了），取还开着的界面中最后打开的。
     */
    private FormView lastOpen() {
        if (last == null || dispatcher.getView(last.getPageId()) != null) {
            return last;
        }
        List<FormView> open = dispatcher.getViews();
        return open.isEmpty() ? last : open.get(open.size() - 1);
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("类 %s 不存在。", "HostRunner_5", PROJECT), name));
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("类 %s 无法以无参构造创建。", "HostRunner_6", PROJECT),
                    type.getName()));
        }
    }

    private void printResult(OperationResult result) {
        if (result == null) {
            out.println("  result: cancelled");
            return;
        }
        out.println("  result: " + (result.isSuccess() ? "success" : "failed") + ", success ids " + result.getSuccessPkIds());
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            out.println("  error (" + error.getPkValue() + "): " + error.getMessage());
        }
    }

    private void see(FormView view) {
        if (!printed.containsKey(view)) {
            printed.put(view, 0);
            out.println("  opened " + describe(view) + (view.getParentView() == null ? "" : " from page " + view.getParentView().getPageId()));
        }
    }

    /**
     * 输出新打开的界面和每个见过的视图新记下的事、表格控件新收到的指令、列表和报表新取到的数据。
     */
    private void printViews() {
        for (FormView view : dispatcher.getViews()) {
            if (!printed.containsKey(view)) {
                see(view);
                last = view;
            }
        }
        for (Map.Entry<FormView, Integer> entry : printed.entrySet()) {
            FormView view = entry.getKey();
            List<String> shown = view.getShown();
            for (int i = entry.getValue(); i < shown.size(); i++) {
                out.println("  [" + describe(view) + "] " + shown.get(i));
            }
            entry.setValue(shown.size());
            printCommands(view);
            printData(view);
        }
    }

    private void printCommands(FormView view) {
        JSONObject controls = view.getFormMetadata().getJSONObject("controls");
        if (controls == null) {
            return;
        }
        for (Map.Entry<String, Object> control : controls.entrySet()) {
            Object meta = control.getValue();
            String type = meta instanceof JSONObject ? ((JSONObject) meta).getString("type") : String.valueOf(meta);
            if (!"Spread".equals(type) && !Spread.class.getName().equals(type)) {
                continue;
            }
            Spread spread = view.getControl(control.getKey());
            String key = view.getPageId() + "/" + control.getKey();
            List<List<Map<String, Object>>> batches = spread.getCommandBatches();
            for (int i = printedCommands.getOrDefault(key, 0); i < batches.size(); i++) {
                out.println("  [" + describe(view) + "] spread " + control.getKey() + ": "
                        + JSON.toJSONString(ArgumentConverter.printable(batches.get(i)), SerializerFeature.DisableCircularReferenceDetect));
            }
            printedCommands.put(key, batches.size());
        }
    }

    private void printData(FormView view) {
        if (view instanceof ListView) {
            BillList billList = view.getControl(ListView.BILL_LIST_KEY);
            if (billList.getData() != null && printedData.get(view) != billList.getData()) {
                printedData.put(view, billList.getData());
                List<Object> pks = new ArrayList<>();
                for (DynamicObject row : billList.getData()) {
                    pks.add(row.getPkValue());
                }
                out.println("  [" + describe(view) + "] list rows: " + pks);
            }
        } else if (view instanceof ReportView) {
            ReportView report = (ReportView) view;
            if (report.getData() != null && printedData.get(view) != report.getData()) {
                printedData.put(view, report.getData());
                out.println("  [" + describe(view) + "] report tree nodes: " + report.getTreeNodes().size()
                        + ", selected " + report.getSelectedNodeId());
                report.getData().copy().forEach(row -> out.println("  [" + describe(view) + "] report row: " + row));
            }
        }
    }

    private String describe(FormView view) {
        for (Map.Entry<String, FormView> alias : aliases.entrySet()) {
            if (alias.getValue() == view) {
                return alias.getKey() + " " + view.getFormShowParameter().getFormId();
            }
        }
        return view.getFormShowParameter().getFormId() + " " + view.getPageId();
    }

    /**
     * 场景里的值按参数类型转换，返回值按 JSON 输出前的转换。
     */
    static final class ArgumentConverter {

        private ArgumentConverter() {
        }

        /**
         * 把场景里的 JSON 值转成参数类型：数据包（DynamicObject）为 {"$entity": 实体, 字段...}，只有 $entity 和 id 时
         * 从存储读出，否则按字段新建；数据包数组为这种表的数组；字符串参数收到非字符串时给其 JSON 文本；
         * 其余按 fastjson 转换。
         */
        static Object convert(Object value, Type type) {
            if (value == null) {
                return type instanceof Class && ((Class<?>) type).isPrimitive()
                        ? JSON.parseObject(type == boolean.class ? "false" : "0", type) : null;
            }
            if (type == DynamicObject.class) {
                return toDynamicObject((JSONObject) value);
            }
            if (type == DynamicObject[].class) {
                JSONArray items = (JSONArray) value;
                DynamicObject[] objects = new DynamicObject[items.size()];
                for (int i = 0; i < objects.length; i++) {
                    objects[i] = toDynamicObject(items.getJSONObject(i));
                }
                return objects;
            }
            if (type == String.class && value instanceof JSONObject && ((JSONObject) value).containsKey("$base64")) {
                return toBase64((JSONObject) value);
            }
            if (type == String.class) {
                return value instanceof String ? value : JSON.toJSONString(value);
            }
            return JSON.parseObject(JSON.toJSONString(value), type);
        }

        /**
         * {"$base64": 类名, 字段...}：按字段建出该类的对象，转成 SDK 服务读的 Base64 文本（登录层 SerializationUtils）。
         */
        private static String toBase64(JSONObject json) {
            JSONObject fields = new JSONObject(true);
            fields.putAll(json);
            Class<?> type = loadClass(String.valueOf(fields.remove("$base64")));
            return SerializationUtils.serializeToBase64(JSON.parseObject(fields.toJSONString(), type));
        }

        private static DynamicObject toDynamicObject(JSONObject json) {
            String entity = json.getString("$entity");
            if (entity == null) {
                throw new KDBizException(ResManager.loadKDString("数据包参数须给出 $entity。", "HostRunner_7", PROJECT));
            }
            JSONObject fields = new JSONObject(true);
            fields.putAll(json);
            fields.remove("$entity");
            if (fields.size() == 1 && fields.containsKey("id")) {
                DynamicObject stored = DataStore.load(entity, fields.get("id"));
                if (stored != null) {
                    return stored;
                }
            }
            return DataStore.fromJson(entity, fields);
        }

        /**
         * 输出用的值：数据包换成它的 JSON，集合、数组、表逐项换。
         */
        static Object printable(Object value) {
            if (value instanceof DynamicObject) {
                return DataStore.toJson((DynamicObject) value);
            }
            if (value instanceof Object[]) {
                return printable(Arrays.asList((Object[]) value));
            }
            if (value instanceof Collection) {
                List<Object> items = new ArrayList<>();
                for (Object item : (Collection<?>) value) {
                    items.add(printable(item));
                }
                return items;
            }
            if (value instanceof Map) {
                Map<Object, Object> map = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    map.put(entry.getKey(), printable(entry.getValue()));
                }
                return map;
            }
            return value;
        }
    }
}
