/*
 * 平台日期时间字段控件 DateTimeEdit 的替身：行为同日期字段控件。
 * Stand-in for the platform's date-time field edit: behaves like a date field edit.
 */
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
