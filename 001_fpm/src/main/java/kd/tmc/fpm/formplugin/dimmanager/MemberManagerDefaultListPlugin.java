/*
 * Sets up the default tree list of dimension members so that members of the subject type are left
 * out.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * Module			:司库 - 资金计划管理
 * 成员维护默认单据列表
 */
public class MemberManagerDefaultListPlugin extends AbstractTreeListPlugin {

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
		// 维度类型为科目的不展示在默认列表
        ListView tListView = (ListView) e.getSource();
        ListShowParameter showParameter = (ListShowParameter) tListView.getFormShowParameter();
        List<String> notdimtype = new ArrayList();
        notdimtype.add(DimsionEnums.SUBJECT.getNumber());
        // The filter is set on the show parameter before the superclass builds the tree list, so
        // the view is built with it already in place.
        QFilter filter = new QFilter("dimtype", "not in", notdimtype);
        showParameter.getListFilterParameter().setFilter(filter);

        super.createTreeListView(e);
    }

}
