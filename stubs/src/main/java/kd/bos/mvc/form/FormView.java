/*
 * 平台表单视图的替身实现：视图持有显示参数、页面 id、数据模型、页面缓存、控件、插件和父视图，
 * 并按顺序记下被要求做的事（消息、提示、确认框、打开的子界面、控件的可见/可用和改动、
 * 执行的操作、返回数据、关闭），供宿主运行器输出。要打开的子界面、待答复的确认框和关闭请求
 * 留在视图上，由宿主（FormDispatcher）在当前事件处理完后处理。
 * 字段控件不必在元数据里声明：按标识取控件时，模型里有该字段就按字段类型建出对应的字段控件。
 * 界面上的保存校验的必录字段见 getMustInputFields。设为不可见的控件、工具栏项记在视图上（isHidden），用户点不到。
 * Stand-in for the platform's form view: holds its show parameter, page id, model, page cache,
 * controls, plug-ins and parent view, and records in order what it was asked to do. Child forms to
 * open, confirm boxes awaiting an answer and the close request stay on the view for the host
 * (FormDispatcher) to handle after the current event. Field controls need not be declared: a key
 * that names a model field gets the field edit for the field's type. Controls and toolbar items set
 * invisible are kept (isHidden): a user cannot click them.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

public class FormView implements IFormView {

    private final FormShowParameter formShowParameter;

    private final String pageId;

    private final IDataModel model;

    private final IPageCache pageCache;

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final List<String> shown = new ArrayList<>();

    private final Set<String> hidden = new HashSet<>();

    private final IClientViewProxy clientViewProxy = this::recordControlMethod;

    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();

    private IFormView parentView;

    private final List<FormShowParameter> formsToOpen = new ArrayList<>();

    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();

    private Object returnData;

    private boolean closeRequested;

    public FormView(String pageId, IDataModel model) {
        this(parameterOf(pageId), model);
    }

    public FormView(FormShowParameter formShowParameter, IDataModel model) {
        this.formShowParameter = formShowParameter;
        this.pageId = formShowParameter.getPageId();
        this.model = model;
        this.pageCache = new PageCache(pageId);
    }

    private static FormShowParameter parameterOf(String pageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(pageId);
        return parameter;
    }

    /**
     * 给视图加上一个控件，控件随即挂到本视图上。
     */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    /**
     * 视图被要求做的事，按发生的顺序，每条形如 "类型: 内容"。
     */
    public List<String> getShown() {
        return Collections.unmodifiableList(shown);
    }

    /**
     * 记下一条。
     */
    public void record(String entry) {
        shown.add(entry);
    }

    /**
     * 视图的插件，按创建顺序。
     */
    public List<IFormPlugin> getPlugins() {
        return pluginProxy.getPlugins();
    }

    /**
     * 本界面的元数据（含 plugins 和 controls），取自表单标识的 metadata/<表单>.json。
     */
    public JSONObject getFormMetadata() {
        return EntityMetadataCache.getDataEntityType(formShowParameter.getFormId()).getMetadata();
    }

    /**
     * 表单操作所属的实体（在它的元数据里查操作，实体操作也作用于它）；缺省为界面所属的实体。
     */
    public String getOperateEntityId() {
        return getEntityId();
    }

    /**
     * 表单操作所作用的数据包（读入后别处写进存储的分录行按快照补上，见 AbstractFormDataModel.getDataEntityToSave）。
     */
    public DynamicObject[] getOperateDataEntities() {
        if (model instanceof AbstractFormDataModel) {
            return new DynamicObject[]{((AbstractFormDataModel) model).getDataEntityToSave()};
        }
        return new DynamicObject[]{model.getDataEntity()};
    }

    /**
     * 界面上必录的单据头字段（界面上的保存按它们校验）：实体字段标为必录（元数据的 mustinput，或插件在字段上设的），
     * 或插件把字段的控件设为必录；还有单据体里元数据标为必录的字段，记为“分录.字段”（每一行都校验）。
     */
    public List<String> getMustInputFields() {
        List<String> fields = new ArrayList<>();
        if (model == null || model.getDataEntityType() == null) {
            return fields;
        }
        for (IDataEntityProperty property : model.getDataEntityType().getFields().values()) {
            Control control = controls.get(property.getName());
            if (property instanceof FieldProp && ((FieldProp) property).isMustInput()
                    || control instanceof FieldEdit && ((FieldEdit) control).isMustInput()) {
                fields.add(property.getName());
            }
        }
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (DynamicProperty.ENTRY.equals(((DynamicProperty) property).getKind())) {
                EntityType entry = (EntityType) ((DynamicProperty) property).getDynamicCollectionItemPropertyType();
                for (IDataEntityProperty field : entry.getFields().values()) {
                    if (field instanceof FieldProp && ((FieldProp) field).isMustInput()) {
                        fields.add(property.getName() + "." + field.getName());
                    }
                }
            }
        }
        return fields;
    }

    /**
     * 重新从存储读入数据包（数据包已保存过时）。
     */
    public void refresh() {
        DynamicObject data = model.getDataEntity();
        Object pk = data == null ? null : data.getPkValue();
        if (pk != null && !"0".equals(String.valueOf(pk)) && model instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) model).load(pk);
        }
        record("refresh");
    }

    /**
     * 界面打开完成（数据绑定之后）时由宿主调用；普通表单什么也不做，列表等视图在这里做自己的打开工作。
     */
    protected void opened() {
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /**
     * 取走还没打开的子界面参数。
     */
    public List<FormShowParameter> takeFormsToOpen() {
        List<FormShowParameter> taken = new ArrayList<>(formsToOpen);
        formsToOpen.clear();
        return taken;
    }

    /**
     * 待答复的确认框的回调标识，按弹出的顺序。
     */
    public List<String> getConfirmCallBackIds() {
        return new ArrayList<>(confirms.keySet());
    }

    /**
     * 取走一个待答复的确认框的回调；没有时返回 null。
     */
    public ConfirmCallBackListener takeConfirm(String callBackId) {
        return confirms.remove(callBackId);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isCloseRequested() {
        return closeRequested;
    }

    /**
     * 撤回关闭请求（关闭前事件被取消时）。
     */
    public void cancelClose() {
        closeRequested = false;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass.isInstance(clientViewProxy)) {
            return serviceClass.cast(clientViewProxy);
        }
        if (serviceClass.isInstance(pluginProxy)) {
            return serviceClass.cast(pluginProxy);
        }
        return null;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && model != null && model.getDataEntityType() != null) {
            IDataEntityProperty property = model.getDataEntityType().findProperty(key);
            if (property instanceof DynamicProperty) {
                control = fieldControl((DynamicProperty) property);
                control.setKey(key);
                addControl(control);
            }
        }
        return (T) control;
    }

    private static Control fieldControl(DynamicProperty property) {
        switch (property.getKind()) {
            case DynamicProperty.ENTRY:
                return new EntryGrid();
            case DynamicProperty.MULBASEDATA:
                return new MulBasedataEdit();
            case DynamicProperty.BASEDATA:
                return property instanceof OrgProp ? new OrgEdit() : new BasedataEdit();
            case DynamicProperty.COMBO:
                return new ComboEdit();
            case DynamicProperty.DATE:
                return new DateEdit();
            case DynamicProperty.DECIMAL:
                return new DecimalEdit();
            default:
                return new FieldEdit();
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        shown.add("visible(" + visible + "): " + String.join(",", keys));
        if (Boolean.FALSE.equals(visible)) {
            hidden.addAll(Arrays.asList(keys));
        } else {
            hidden.removeAll(Arrays.asList(keys));
        }
    }

    /**
     * 控件或工具栏项 key 是否被设为不可见。
     */
    public boolean isHidden(String key) {
        return hidden.contains(key);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        shown.add("enable(" + enable + "): " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        shown.add("enable(" + enable + ", row " + row + "): " + String.join(",", keys));
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public void updateView(String key) {
        Control control = controls.get(key);
        shown.add("update: " + key + (control == null ? "" : " " + control));
    }

    @Override
    public void setStatus(OperationStatus status) {
        formShowParameter.setStatus(status);
        shown.add("status: " + status);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        formShowParameter.setCaption(title == null ? null : title.getLocaleValue());
        shown.add("title: " + formShowParameter.getCaption());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(formShowParameter.getFormId());
        }
        formsToOpen.add(parameter);
        String target = parameter.getOpenStyle().getTargetKey();
        shown.add("form: " + parameter.getFormId() + " (" + parameter.getOpenStyle().getShowType()
                + (target == null ? "" : " in " + target) + ", page " + parameter.getPageId() + ")" + (parameter.getCaption() == null ? "" : " " + parameter.getCaption())
                + " " + parameter.getCustomParams());
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(null, message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        // The title and confirm type are ignored in this stub, and the box is only recorded with
        // its options, callback id and message; the platform's view shows the title and uses the
        // confirm type on the box it pops up.
        confirms.put(listener.getCallBackId(), listener);
        shown.add("confirm(" + options + ", " + listener.getCallBackId() + "): " + message);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return new FormOperate(this, operateKey, option).invokeOperation();
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
        shown.add("return: " + returnData);
    }

    @Override
    public void close() {
        closeRequested = true;
    }

    @Override
    public void download(String url) {
        shown.add("download: " + url);
    }

    @Override
    public void sendFormAction(IFormView view) {
        shown.add("send actions of page " + view.getPageId());
    }

    @Override
    public void showMessage(String message) {
        shown.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        shown.add("message(" + type + "): " + message + (detail == null ? "" : "\n" + detail));
    }

    @Override
    public void showErrorNotification(String message) {
        shown.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        shown.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        shown.add("success: " + message);
    }

    private void recordControlMethod(String key, String methodName, Object... args) {
        shown.add("control " + key + "." + methodName + ": " + Arrays.deepToString(args));
    }
}
