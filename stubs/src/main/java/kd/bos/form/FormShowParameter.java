/*
 * 平台界面显示参数 FormShowParameter 的替身：打开一个界面所需的参数（表单标识、应用、标题、
 * 状态、打开方式、关闭回调和自定义参数）。宿主按它建出界面的视图和模型，插件经视图读回它。
 * Stand-in for the platform's form show parameter: what it takes to open a form (form id, app,
 * caption, status, open style, close callback, custom parameters). The host opens the form from it,
 * and the plug-ins read it back through their view.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bill.OperationStatus;

/**
 * Keeps each parameter in a plain field; each new instance takes its page id from one process-wide
 * counter (page1, page2, and so on), and starts in ADDNEW status with the MainNewTabPage show
 * type.
 */
public class FormShowParameter {

    private static final AtomicLong PAGE_SEQ = new AtomicLong();

    private String formId;

    private String appId;

    private String caption;

    private String pageId = "page" + PAGE_SEQ.incrementAndGet();

    private String parentPageId;

    private String parentFormId;

    private OperationStatus status = OperationStatus.ADDNEW;

    private final OpenStyle openStyle = new OpenStyle();

    private CloseCallBack closeCallBack;

    private final Map<String, Object> customParams = new LinkedHashMap<>();

    private boolean hasRight;

    private boolean showTitle = true;

    private boolean showClose = true;

    /**
     * 打开界面所用的显示参数，即本参数。
     */
    public FormShowParameter getShowParameter() {
        return this;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * 界面的页面 id，参数建好时即分配，打开的视图沿用它。
     */
    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /**
     * 取自定义参数，没有时返回 null。
     */
    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /**
     * 全部自定义参数（可改）。
     */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    /**
     * 放入一批自定义参数，与已有的同名参数以新值为准。
     */
    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams.putAll(customParams);
    }

    /**
     * In this stub, hasRight, showTitle and showClose have setters but no getters, so nothing
     * reads them back.
     */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }
}
