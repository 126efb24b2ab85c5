/*
 * 平台控件基类 Control 的替身：控件有标识，挂在一个视图上，可挂点击和工具栏项点击的监听者；
 * 宿主运行器经 fireClick / fireItemClick 模拟用户点击，控件把事件转给监听者。
 * 控件被插件改动时经视图的前端代理（IClientViewProxy）记下改动，供运行器输出。
 * Stand-in for the platform's control base: a control has a key, belongs to a view and keeps its click
 * and item click listeners; the host fires user clicks through it. Changes made by plug-ins are
 * recorded through the view's client proxy.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Control {

    private String key;

    private IFormView view;

    private final List<ClickListener> clickListeners = new ArrayList<>();

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    /**
     * 用户点击本控件：先发点击前事件，没有被取消时再发点击事件。返回点击是否发生（未被取消）。
     */
    public boolean fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.beforeClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        EventObject event = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(event);
        }
        return true;
    }

    /**
     * 用户点击本工具栏的一项：先发项点击前事件，没有被取消时再发项点击事件。返回点击是否发生（未被取消）。
     */
    public boolean fireItemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.beforeItemClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(event);
        }
        return true;
    }

    /**
     * 经视图的前端代理记下对本控件的一次改动（没有挂在视图上时不记）。
     */
    protected void clientCall(String methodName, Object... args) {
        IClientViewProxy proxy = view == null ? null : view.getService(IClientViewProxy.class);
        if (proxy != null) {
            proxy.invokeControlMethod(key, methodName, args);
        }
    }
}
