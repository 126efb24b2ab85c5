/*
 * 平台数值字段控件 DecimalEdit 的替身：行为同字段控件。
 * Stand-in for the platform's decimal field edit: behaves like a field edit.
 */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
