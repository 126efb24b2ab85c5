/*
 * 平台组织字段控件 OrgEdit 的替身：行为同基础资料字段控件。
 * Stand-in for the platform's organization field edit: behaves like a base data field edit.
 */
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
