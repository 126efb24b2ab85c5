/*
 * 平台多选基础资料字段控件 MulBasedataEdit 的替身：行为同基础资料字段控件。
 * Stand-in for the platform's multi-select base data field edit: behaves like a base data field edit.
 */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
