/*
 * 平台表单插件基类 AbstractFormPlugin 的替身：插件挂在一个视图上，经它取模型、页面缓存和控件；
 * 生命周期事件的方法默认什么也不做，由宿主按平台顺序调用，子类按需覆盖。
 * Stand-in for the platform's form plug-in base: the plug-in reaches its view, model, page cache and
 * controls; the lifecycle methods do nothing by default and are called by the host.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

public abstract class AbstractFormPlugin {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /**
     * 插件初始化。
     */
    public void initialize() {
    }

    /**
     * 注册控件事件的监听。
     */
    public void registerListener(EventObject e) {
    }

    /**
     * 新建数据包之后。
     */
    public void afterCreateNewData(EventObject e) {
    }

    /**
     * 数据绑定到界面之后。
     */
    public void afterBindData(EventObject e) {
    }

    /**
     * 控件点击，事件源为被点击的控件。
     */
    public void click(EventObject evt) {
    }

    /**
     * 页面释放。
     */
    public void pageRelease(EventObject e) {
    }
}
