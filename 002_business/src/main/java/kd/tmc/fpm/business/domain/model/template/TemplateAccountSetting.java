/*
 * Describes how one account member is set up in a template: its input type, an optional formula or
 * child template id, a leaf flag and nested child settings. Through the children list the settings
 * form a tree under ReportTemplate's account settings. The class is Serializable with a fixed
 * serialVersionUID of 1.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportInputType;

/**
 * 指标科目配置
 */
public class TemplateAccountSetting implements Serializable {
    private static final long serialVersionUID = 1L;

    /** id */
    private long id;
    /** 科目成员ID */
    private Long accountMemId;
    /** 录入类型 */
    private ReportInputType inputType;
    /** 公式 */
    private String formula;
    /** 子模板ID */
    private Long childTemplateId;
    /** 是否是最后一级 */
    private boolean isLeaf;
    /** 子科目配置 */
    private List<TemplateAccountSetting> children;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getAccountMemId() {
        return accountMemId;
    }

    public void setAccountMemId(Long accountMemId) {
        this.accountMemId = accountMemId;
    }

    public ReportInputType getInputType() {
        return inputType;
    }

    public void setInputType(ReportInputType inputType) {
        this.inputType = inputType;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * children is not initialised, so it is null until setChildren is called; isLeaf is a separate
     * flag and is not derived from this list.
     */
    public List<TemplateAccountSetting> getChildren() {
        return children;
    }

    public void setChildren(List<TemplateAccountSetting> children) {
        this.children = children;
    }
}
