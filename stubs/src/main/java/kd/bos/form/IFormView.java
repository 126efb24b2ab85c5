/*
 * 平台表单视图 IFormView 的替身：视图持有自己的显示参数、数据模型、页面缓存、控件和父视图，
 * 并记录被要求做的事：消息和提示、确认框（带回调）、打开的子界面（带显示参数和关闭回调）、
 * 控件的可见/可用、执行的操作、返回给父界面的数据、关闭，供宿主运行器输出和作答。
 * Stand-in for the platform's form view: holds its show parameter, model, page cache, controls and
 * parent view, and records what it was asked to do: messages, confirm boxes with their callbacks,
 * child forms with their parameters, visibility and enable changes, operations, return data, close.
 */
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    /**
     * 页面 id，每个打开的页面一个。
     */
    String getPageId();

    /**
     * 视图提供的服务：前端视图代理 IClientViewProxy、插件代理 FormViewPluginProxy；没有时返回 null。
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
     * 打开本界面的显示参数。
     */
    FormShowParameter getFormShowParameter();

    /**
     * 父界面的视图，没有时返回 null。
     */
    IFormView getParentView();

    /**
     * 按标识取控件，没有时返回 null。
     */
    <T extends Control> T getControl(String key);

    /**
     * 设置控件的可见性。
     */
    void setVisible(Boolean visible, String... keys);

    /**
     * 设置控件的可用性（锁定与否）。
     */
    void setEnable(Boolean enable, String... keys);

    /**
     * 设置分录第 row 行上这些字段的可用性。
     */
    void setEnable(Boolean enable, int row, String... keys);

    /**
     * 界面所属的实体（表单）标识。
     */
    String getEntityId();

    /**
     * 刷新界面上某个控件（字段、分录）的显示。
     */
    void updateView(String key);

    /**
     * 设置界面状态。
     */
    void setStatus(OperationStatus status);

    /**
     * 设置界面标题。
     */
    void setFormTitle(LocaleString title);

    /**
     * 打开子界面；宿主在当前事件处理完后按参数打开它。
     */
    void showForm(FormShowParameter parameter);

    /**
     * 弹出确认框，用户作答后回调 listener 的插件。
     */
    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    /**
     * 弹出带标题和类型的确认框，用户作答后回调 listener 的插件。
     */
    void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener);

    /**
     * 执行表单操作：发操作前事件（可取消）、执行、发操作后事件，返回操作结果（取消时为 null）。
     */
    OperationResult invokeOperation(String operateKey);

    /**
     * 带选项执行表单操作。
     */
    OperationResult invokeOperation(String operateKey, OperateOption option);

    /**
     * 记下关闭时返回给父界面的数据。
     */
    void returnDataToParent(Object returnData);

    /**
     * 关闭界面；宿主在当前事件处理完后发关闭前事件，并把返回数据回调给父界面。
     */
    void close();

    /**
     * 下载文件。
     */
    void download(String url);

    /**
     * 把另一个视图积攒的动作发给前端。
     */
    void sendFormAction(IFormView view);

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
