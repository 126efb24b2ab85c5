/*
 * Pairs a template's base info with the status its base info form was opened in. Both fields are
 * plain references set through the setters, stay null until set, and are not checked.
 */
package kd.tmc.fpm.formplugin.domain;

import java.io.Serializable;

import kd.bos.bill.OperationStatus;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;

/**
 * 模板基本信息界面确认后返回给父页面的数据：基本信息及基本信息界面的打开状态（用于区分新增与修改）
 */
public class TemplateBaseInfoReturnData implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 基本信息界面的打开状态 */
    private OperationStatus viewStatus;
    /** 模板基本信息 */
    private TemplateBaseInfo templateBaseInfo;

    public OperationStatus getViewStatus() {
        return viewStatus;
    }

    public void setViewStatus(OperationStatus viewStatus) {
        this.viewStatus = viewStatus;
    }

    public TemplateBaseInfo getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    public void setTemplateBaseInfo(TemplateBaseInfo templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }
}
