/*
 * 平台多选下拉字段控件 MulComboEdit 的替身：行为同下拉字段控件。
 * Stand-in for the platform's multi-select combo field edit: behaves like a combo field edit.
 */
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
