/*
 * 平台表单配置 FormConfig 的替身：实体的列表表单和 F7 列表表单，取自实体元数据的
 * "listform" 和 "f7listform"，缺省为 bos_list 和 bos_listf7。
 * Stand-in for the platform's form config: the entity's list form and F7 list form, from its metadata.
 */
package kd.bos.form;

public class FormConfig {

    private final String listFormId;

    private final String f7ListFormId;

    public FormConfig(String listFormId, String f7ListFormId) {
        this.listFormId = listFormId;
        this.f7ListFormId = f7ListFormId;
    }

    public String getListFormId() {
        return listFormId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
