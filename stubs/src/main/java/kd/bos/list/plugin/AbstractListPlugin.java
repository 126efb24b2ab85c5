/*
 * 平台列表插件基类 AbstractListPlugin 的替身：挂在列表界面上的表单插件。列表视图按平台顺序调用这里的列表事件
 * （过滤面板初始化、建列、建取数器、设置过滤、过滤面板查询、超链接点击、打开单据前、过滤面板 F7 前），
 * 默认什么也不做，子类按需覆盖；选中的行取自列表控件。
 * Stand-in for the platform's list plug-in base: a form plug-in on a list form. The list view calls the list events
 * here in the platform's order (filter panel init, columns, data provider, set filter, filter panel search,
 * hyperlink click, before show bill, filter panel F7); they do nothing by default. The selected rows come from the
 * bill list control.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    /**
     * 列表选中的行。
     */
    public ListSelectedRowCollection getSelectedRows() {
        BillList billList = getControl(ListView.BILL_LIST_KEY);
        return billList.getSelectedRows();
    }

    /**
     * 过滤面板初始化：插件可设各常用过滤列的下拉项和默认值。
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /**
     * 建列表列之前：插件可增删列。
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    /**
     * 建取数器之前：插件可换上自己的取数器。
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    /**
     * 每次查询前：插件可增改查询条件。
     */
    public void setFilter(SetFilterEvent e) {
    }

    /**
     * 过滤面板点查询，列表查询之前。
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /**
     * 过滤面板点查询，列表查询之后。
     */
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    /**
     * 过滤面板上的基础资料字段打开 F7 之前：插件可加 F7 列表的条件。
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /**
     * 点列表行上的超链接；插件取消后不再打开单据。
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /**
     * 列表打开单据之前：插件可改单据显示参数。
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
