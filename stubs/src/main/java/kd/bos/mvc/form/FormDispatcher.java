/*
 * 宿主的表单调度（平台前端请求分派的替身）：按显示参数打开界面（按元数据建视图、模型、控件和插件，
 * 按平台顺序发生命周期事件），按需发用户事件（改字段值、点按钮和工具栏项、执行表单操作、
 * 答复确认框、关闭子界面并带回数据、点树节点和分录行、点超链接、F7 选择、表格控件事件；设为不可见的工具栏项点不到）。
 * 每个用户事件处理完后，处理各视图留下的事：打开子界面、关闭界面（发关闭前事件、释放页面、
 * 把返回数据回调给父界面登记的插件）。
 * 界面的元数据（FormView.getFormMetadata）："plugins" 为表单插件类名的数组；"controls" 为
 * 控件标识到控件类型的表，类型为类名（不带包名时在平台控件包里找）或 {"type": 类型,
 * "operation": 点击后执行的操作, "items": {工具栏项: 操作}}。
 * The host's form dispatcher (stand-in for the platform's request dispatch): opens forms from their
 * show parameters, fires the lifecycle in the platform's order and user events on demand, and after
 * each event opens the child forms and closes the forms that the views asked for.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Spread;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FormDispatcher {

    private static final Log LOGGER = LogFactory.getLog(FormDispatcher.class);

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.chart.", "kd.bos.form.cardentry.", "kd.bos.list.", "kd.bos.report.", "kd.bos.report.filter.", "kd.bos.filter."};

    private static final Map<Class<?>, Function<FormShowParameter, FormView>> VIEW_FACTORIES = new LinkedHashMap<>();

    private final Map<String, FormView> views = new LinkedHashMap<>();

    /**
     * 登记某类显示参数（及其子类）的视图工厂，例如列表参数建列表视图；没有登记的参数建普通表单视图。
     */
    public static void registerViewFactory(Class<? extends FormShowParameter> parameterClass,
            Function<FormShowParameter, FormView> factory) {
        VIEW_FACTORIES.put(parameterClass, factory);
    }

    /**
     * 打开的界面，按页面 id；没有时返回 null。
     */
    public FormView getView(String pageId) {
        return views.get(pageId);
    }

    /**
     * 全部打开着的界面，按打开的顺序。
     */
    public List<FormView> getViews() {
        return new ArrayList<>(views.values());
    }

    /**
     * 打开一个界面（没有父界面），处理完它引起的后续（子界面等）后返回它的视图。
     */
    public FormView openForm(FormShowParameter parameter) {
        FormView view = open(parameter, null);
        finish();
        return view;
    }

    /**
     * 改字段值（分录字段给行号，单据头字段行号为 -1）；像用户在表格里改格子那样，先把该行设为分录的当前行。
     */
    public void setValue(FormView view, String key, Object value, int row) {
        if (row < 0) {
            view.getModel().setValue(key, value);
        } else {
            IDataEntityProperty property = view.getModel().getDataEntityType().findProperty(key);
            if (property != null && property.getParent() != view.getModel().getDataEntityType()) {
                view.getModel().setEntryCurrentRowIndex(property.getParent().getName(), row);
            }
            view.getModel().setValue(key, value, row);
        }
        finish();
    }

    /**
     * 点按钮（或其他可点的控件）；点击没有被取消、且元数据给控件绑了操作时再执行该操作。
     */
    public void clickButton(FormView view, String key) {
        clickButton(view, key, -1);
    }

    /**
     * 点分录第 row 行上的字段（先把该行设为分录的当前行，row 为负时同 clickButton(view, key)）。
     */
    public void clickButton(FormView view, String key, int row) {
        if (row >= 0) {
            IDataEntityProperty field = view.getModel().getDataEntityType().findProperty(key);
            view.getModel().setEntryCurrentRowIndex(field.getParent().getName(), row);
        }
        Control control = control(view, key);
        if (control.fireClick()) {
            String operation = controlMeta(view, key).getString("operation");
            if (operation != null) {
                view.invokeOperation(operation);
            }
        }
        finish();
    }

    /**
     * 点工具栏 toolbarKey 的项 itemKey；点击没有被取消、且元数据给该项绑了操作时再执行该操作。
     */
    public void clickItem(FormView view, String toolbarKey, String itemKey) {
        if (view.isHidden(itemKey)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s 不可见，点不到。", "FormDispatcher_5", "bos-form-mvc"), itemKey));
        }
        Control control = control(view, toolbarKey);
        JSONObject items = controlMeta(view, toolbarKey).getJSONObject("items");
        String operation = items == null ? null : items.getString(itemKey);
        if (control.fireItemClick(itemKey) && operation != null) {
            view.invokeOperation(operation);
        }
        finish();
    }

    /**
     * 执行表单操作（含操作前后事件），返回操作结果（被取消时为 null）。
     */
    public OperationResult invokeOperation(FormView view, String operateKey) {
        OperationResult result = view.invokeOperation(operateKey);
        finish();
        return result;
    }

    /**
     * 答复确认框：把所按的按钮回调给弹框时登记的插件。
     */
    public void answerConfirm(FormView view, String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = view.takeConfirm(callBackId);
        if (listener == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("页面 %1$s 没有待答复的确认框 %2$s。",
                    "FormDispatcher_0", "bos-form-mvc"), view.getPageId(), callBackId));
        }
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(view, callBackId, result));
        finish();
    }

    /**
     * 关闭界面，带回返回数据（为 null 时沿用界面自己 returnDataToParent 的数据）。
     */
    public void closeForm(FormView view, Object returnData) {
        if (returnData != null) {
            view.returnDataToParent(returnData);
        }
        view.close();
        finish();
    }

    /**
     * 点树控件的节点。
     */
    public void clickTreeNode(FormView view, String treeKey, String nodeId) {
        TreeView tree = control(view, treeKey);
        tree.treeNodeClick(tree.parentIdOf(nodeId), nodeId);
        finish();
    }

    /**
     * 勾上（或去掉）树控件的节点。
     */
    public void checkTreeNode(FormView view, String treeKey, String nodeId, boolean checked) {
        this.<TreeView>control(view, treeKey).fireNodeCheck(nodeId, checked);
        finish();
    }

    /**
     * 展开树控件的节点。
     */
    public void expandTreeNode(FormView view, String treeKey, String nodeId) {
        TreeView tree = control(view, treeKey);
        tree.queryTreeNodeChildren(tree.parentIdOf(nodeId), nodeId);
        finish();
    }

    /**
     * 选中分录的行（不发事件）。
     */
    public void selectEntryRows(FormView view, String entryKey, int... rows) {
        this.<EntryGrid>control(view, entryKey).selectRows(rows);
        finish();
    }

    /**
     * 点分录的行。
     */
    public void clickEntryRow(FormView view, String entryKey, int row) {
        this.<EntryGrid>control(view, entryKey).fireRowClick(row);
        finish();
    }

    /**
     * 点分录第 row 行 fieldName 上的超链接。
     */
    public void clickHyperLink(FormView view, String entryKey, String fieldName, int row) {
        this.<EntryGrid>control(view, entryKey).fireHyperLinkClick(fieldName, row);
        finish();
    }

    /**
     * F7 选择：发 F7 选择前事件；没有被取消时记下打开的 F7 列表，再把选中的值（主键，多选时为主键清单）
     * 赋给字段。返回 F7 选择前事件（看是否取消、列表的过滤条件）。
     */
    public BeforeF7SelectEvent selectF7(FormView view, String fieldKey, int row, Object value) {
        BasedataEdit edit = control(view, fieldKey);
        BeforeF7SelectEvent event = edit.fireBeforeF7Select(Math.max(row, 0));
        if (event.isCancel()) {
            view.record("f7 " + fieldKey + ": cancelled");
        } else {
            view.record("f7 " + fieldKey + ": " + event.getFormShowParameter().getFormId());
            if (row < 0) {
                view.getModel().setValue(fieldKey, value);
            } else {
                view.getModel().setValue(fieldKey, value, row);
            }
        }
        finish();
        return event;
    }

    /**
     * 表格控件收到前端事件。
     */
    public void spreadEvent(FormView view, String spreadKey, String method, Map<String, Object> params) {
        this.<Spread>control(view, spreadKey).fireSpreadEvent(method, params);
        finish();
    }

    /**
     * 在界面上执行任意一个用户动作（例如列表选行），再处理它引起的后续。
     */
    public void run(Runnable action) {
        action.run();
        finish();
    }

    private FormView open(FormShowParameter parameter, FormView parent) {
        // 自定义参数随显示参数序列化传给新界面：对象到了新界面是它的 JSON（JSONObject），简单值不变
        parameter.getCustomParams().replaceAll((key, value) -> JSON.toJSON(value));
        FormView view = createView(parameter);
        view.setParentView(parent);
        views.put(view.getPageId(), view);
        JSONObject metadata = view.getFormMetadata();
        createControls(view, metadata.getJSONObject("controls"));
        FormViewPluginProxy proxy = view.getService(FormViewPluginProxy.class);
        JSONArray pluginNames = metadata.getJSONArray("plugins");
        // 平台的列表模板（如 bos_treelist）不带插件：以单据标识打开的列表运行该单据列表的插件
        if (pluginNames == null && parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            ListShowParameter listParameter = (ListShowParameter) parameter;
            FormConfig config = FormMetadataCache.getListFormConfig(listParameter.getBillFormId());
            String listFormId = listParameter.isLookUp() ? config.getF7ListFormId() : config.getListFormId();
            pluginNames = EntityMetadataCache.getDataEntityType(listFormId).getMetadata().getJSONArray("plugins");
        }
        if (pluginNames != null) {
            for (Object name : pluginNames) {
                proxy.addPlugin(createPlugin(String.valueOf(name)));
            }
        }
        List<AbstractFormPlugin> plugins = formPlugins(view);
        if (view.getModel() instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) view.getModel()).setChangeListener(args -> {
                for (AbstractFormPlugin plugin : formPlugins(view)) {
                    plugin.propertyChanged(args);
                }
            });
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(view);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        EventObject viewEvent = new EventObject(view);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(viewEvent);
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
        }
        if (preOpen.isCancel()) {
            views.remove(view.getPageId());
            view.record("open cancelled");
            return view;
        }
        createData(view, parameter, plugins);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(viewEvent);
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(viewEvent);
        }
        view.opened();
        return view;
    }

    private void createData(FormView view, FormShowParameter parameter, List<AbstractFormPlugin> plugins) {
        if (!(view.getModel() instanceof AbstractFormDataModel)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !"0".equals(String.valueOf(pk))) {
            model.load(pk);
            return;
        }
        BizDataEventArgs args = new BizDataEventArgs(view);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.createNewData(args);
        }
        if (args.getDataEntity() instanceof DynamicObject) {
            model.setDataEntity((DynamicObject) args.getDataEntity());
        } else {
            model.createNewData();
        }
        EventObject event = new EventObject(view);
        // 新建数据包的事件里给字段赋值不发值改变事件（模型处于初始化状态）
        model.beginInit();
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(event);
        }
        model.resetInit();
    }

    /**
     * 处理各视图留下的事，直到没有为止：打开子界面、关闭界面。
     */
    private void finish() {
        boolean pending = true;
        while (pending) {
            pending = false;
            for (FormView view : new ArrayList<>(views.values())) {
                if (view.getModel() instanceof AbstractFormDataModel) {
                    ((AbstractFormDataModel) view.getModel()).resetInit();
                }
                for (FormShowParameter child : view.takeFormsToOpen()) {
                    open(child, view);
                    pending = true;
                }
                if (view.isCloseRequested()) {
                    doClose(view);
                    pending = true;
                }
            }
        }
    }

    private void doClose(FormView view) {
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(view);
        for (AbstractFormPlugin plugin : formPlugins(view)) {
            plugin.beforeClosed(beforeClosed);
        }
        if (beforeClosed.isCancel()) {
            view.cancelClose();
            view.record("close cancelled");
            return;
        }
        EventObject release = new EventObject(view);
        for (AbstractFormPlugin plugin : formPlugins(view)) {
            plugin.pageRelease(release);
        }
        MutexHelper.release(view);
        views.remove(view.getPageId());
        view.cancelClose();
        view.record("closed");
        IFormView parent = view.getParentView();
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (parent != null && callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parent, callBack.getActionId(), view.getReturnData()));
        }
    }

    private static FormView createView(FormShowParameter parameter) {
        Function<FormShowParameter, FormView> factory = null;
        for (Class<?> type = parameter.getClass(); factory == null && type != null; type = type.getSuperclass()) {
            factory = VIEW_FACTORIES.get(type);
        }
        if (factory != null) {
            return factory.apply(parameter);
        }
        return new FormView(parameter, new FormDataModel(EntityMetadataCache.getDataEntityType(parameter.getFormId())));
    }

    private static List<AbstractFormPlugin> formPlugins(FormView view) {
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractFormPlugin) {
                plugins.add((AbstractFormPlugin) plugin);
            }
        }
        return plugins;
    }

    private static IFormPlugin createPlugin(String className) {
        try {
            return (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            LOGGER.error("表单插件创建失败：" + className, e);
            throw new KDBizException(String.format(ResManager.loadKDString("表单插件 %s 无法创建。",
                    "FormDispatcher_1", "bos-form-mvc"), className));
        }
    }

    private static void createControls(FormView view, JSONObject controls) {
        if (controls == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : controls.entrySet()) {
            Object meta = entry.getValue();
            String type = meta instanceof JSONObject ? ((JSONObject) meta).getString("type") : String.valueOf(meta);
            Control control = createControl(entry.getKey(), type);
            control.setKey(entry.getKey());
            view.addControl(control);
        }
    }

    private static Control createControl(String key, String type) {
        Class<?> controlClass = null;
        if (type.indexOf('.') > 0) {
            controlClass = loadClass(type);
        } else {
            for (String pkg : CONTROL_PACKAGES) {
                controlClass = loadClass(pkg + type);
                if (controlClass != null) {
                    break;
                }
            }
        }
        if (controlClass == null || !Control.class.isAssignableFrom(controlClass)) {
            throw new KDBizException(String.format(ResManager.loadKDString("控件 %1$s 的类型 %2$s 不存在。",
                    "FormDispatcher_2", "bos-form-mvc"), key, type));
        }
        try {
            try {
                return (Control) controlClass.getDeclaredConstructor().newInstance();
            } catch (NoSuchMethodException e) {
                return (Control) controlClass.getDeclaredConstructor(String.class).newInstance(key);
            }
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("控件 %1$s 的类型 %2$s 无法创建。",
                    "FormDispatcher_3", "bos-form-mvc"), key, type));
        }
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Control> T control(FormView view, String key) {
        Control control = view.getControl(key);
        if (control == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("页面 %1$s 没有控件 %2$s。",
                    "FormDispatcher_4", "bos-form-mvc"), view.getPageId(), key));
        }
        return (T) control;
    }

    private static JSONObject controlMeta(FormView view, String key) {
        JSONObject controls = view.getFormMetadata().getJSONObject("controls");
        Object meta = controls == null ? null : controls.get(key);
        return meta instanceof JSONObject ? (JSONObject) meta : new JSONObject();
    }
}
