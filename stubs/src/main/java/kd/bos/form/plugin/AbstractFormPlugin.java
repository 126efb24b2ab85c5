/*
 * 平台表单插件基类 AbstractFormPlugin 的替身：插件挂在一个视图上，经它取模型、页面缓存和控件；
 * 生命周期和用户事件的方法默认什么也不做，由宿主按平台顺序调用，子类按需覆盖。
 * 插件本身就是点击和工具栏点击的监听者，addClickListeners / addItemClickListeners 把它挂到控件上。
 * Stand-in for the platform's form plug-in base: the plug-in reaches its view, model, page cache and
 * controls; the lifecycle and user event methods do nothing by default and are called by the host.
 * The plug-in listens to clicks and item clicks of the controls it registers itself on.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {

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
     * 把本插件挂为这些控件的点击监听者。
     */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.addClickListener(this);
            }
        }
    }

    /**
     * 把本插件挂为这些工具栏（或菜单）的项点击监听者。
     */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control != null) {
                control.addItemClickListener(this);
            }
        }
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
     * 界面打开之前，可取消打开。
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    /**
     * 新建数据包；插件可经 e.setDataEntity 给出自己的数据包。
     */
    public void createNewData(BizDataEventArgs e) {
    }

    /**
     * 新建数据包之后。
     */
    public void afterCreateNewData(EventObject e) {
    }

    /**
     * 数据绑定到界面之前。
     */
    public void beforeBindData(EventObject e) {
    }

    /**
     * 数据绑定到界面之后。
     */
    public void afterBindData(EventObject e) {
    }

    /**
     * 字段值改变之后。
     */
    public void propertyChanged(PropertyChangedArgs e) {
    }

    /**
     * 控件点击之前，可取消。
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    /**
     * 控件点击，事件源为被点击的控件。
     */
    @Override
    public void click(EventObject evt) {
    }

    /**
     * 工具栏项点击之前，可取消。
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    /**
     * 工具栏项点击。
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * 表单操作执行之前，可取消。
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    /**
     * 表单操作执行之后，带操作结果。
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    /**
     * 确认框作答后的回调。
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    /**
     * 子界面关闭后的回调。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    /**
     * 界面关闭之前。
     */
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /**
     * 页面释放。
     */
    public void pageRelease(EventObject e) {
    }
}
