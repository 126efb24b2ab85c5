/*
 * 平台表单视图的替身实现：视图持有页面 id、数据模型、页面缓存和控件，
 * 并按顺序记下被要求显示的消息、提示，以及对前端控件方法的调用，供宿主运行器输出。
 * Stand-in for the platform's form view: holds its page id, model, page cache and controls, and
 * records the messages, notifications and client control calls it was asked for.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;

public class FormView implements IFormView {

    private final String pageId;

    private final IDataModel model;

    private final IPageCache pageCache;

    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final List<String> shown = new ArrayList<>();

    private final IClientViewProxy clientViewProxy = this::recordControlMethod;

    public FormView(String pageId, IDataModel model) {
        this.pageId = pageId;
        this.model = model;
        this.pageCache = new PageCache(pageId);
    }

    /**
     * 给视图加上一个控件，控件随即挂到本视图上。
     */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    /**
     * 视图被要求显示的内容，按发生的顺序，每条形如 "类型: 内容"。
     */
    public List<String> getShown() {
        return Collections.unmodifiableList(shown);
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
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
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
