/*
 * 平台单据界面显示参数 BillShowParameter 的替身：打开单据（或基础资料）编辑界面的参数，
 * 多带要打开的数据主键和单据状态；有主键时宿主按主键读入数据，否则新建。
 * Stand-in for the platform's bill show parameter: also carries the primary key of the data to open
 * and the bill status; the host loads the data by key, or creates new data when there is none.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
