/*
 * 平台列表显示参数 ListShowParameter 的替身：打开一个列表界面（或 F7 选择列表）的参数：列表的实体（单据标识）、
 * 是否为查找（F7）方式、能否多选，以及预置的列表过滤参数。宿主以列表视图打开它（本类载入时登记视图工厂）。
 * Stand-in for the platform's list show parameter: the parameter for opening a list form (or an F7 selection list):
 * the list's entity (bill form id), whether it is a lookup, whether several rows may be selected, and the preset
 * list filter parameter. The host opens it with a list view (the view factory is registered when this class loads).
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.list.ListView;

public class ListShowParameter extends FormShowParameter {

    static {
        FormDispatcher.registerViewFactory(ListShowParameter.class, ListView::create);
    }

    private String billFormId;

    private boolean lookUp;

    private boolean multiSelect = true;

    private boolean showApproved = true;

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    /**
     * 列表的实体标识。
     */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /**
     * 是否为查找（F7）方式打开。
     */
    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /**
     * 能否选多行；不能时选行只留最后一行。
     */
    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * 查找时是否只列已审核的数据；替身列表只记下它，不按它过滤。
     */
    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
