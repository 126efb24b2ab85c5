/*
 * 平台列表取数器创建前参数 BeforeCreateListDataProviderArgs 的替身：插件可给出自己的取数器，
 * 列表随后用它取数。
 * Stand-in for the platform's before-create-list-data-provider arguments: a plug-in may supply its
 * own data provider, which the list then uses.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
