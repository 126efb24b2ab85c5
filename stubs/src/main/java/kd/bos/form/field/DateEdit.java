/*
 * 平台日期字段控件 DateEdit 的替身：保存插件设置的最小可选日期。
 * Stand-in for the platform's date field edit: keeps the earliest selectable date.
 */
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {

    private Date minDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        clientCall("setMinDate", minDate);
    }
}
