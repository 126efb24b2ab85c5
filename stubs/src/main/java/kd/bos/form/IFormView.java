/*
 * 平台表单视图 IFormView 的替身：视图持有自己的数据模型、页面缓存和控件，
 * 并记录被要求显示的消息和提示，供宿主运行器输出。
 * Stand-in for the platform's form view: holds its model, page cache and controls,
 * and records what it was asked to show.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    /**
     * 页面 id，每个打开的页面一个。
     */
    String getPageId();

    /**
     * 视图提供的服务，例如前端视图代理 IClientViewProxy；没有时返回 null。
     */
    <T> T getService(Class<T> serviceClass);

    /**
     * 视图的页面缓存。
     */
    IPageCache getPageCache();

    /**
     * 视图的数据模型。
     */
    IDataModel getModel();

    /**
     * 按标识取控件，没有时返回 null。
     */
    <T extends Control> T getControl(String key);

    /**
     * 弹出消息。
     */
    void showMessage(String message);

    /**
     * 弹出带详细信息的消息。
     */
    void showMessage(String message, String detail, MessageTypes type);

    /**
     * 错误提示。
     */
    void showErrorNotification(String message);

    /**
     * 普通提示。
     */
    void showTipNotification(String message);

    /**
     * 成功提示。
     */
    void showSuccessNotification(String message);
}
