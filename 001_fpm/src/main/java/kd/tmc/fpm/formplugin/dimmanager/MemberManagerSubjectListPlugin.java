/*
 * Limits the member tree list to subject-type members by setting a dimtype filter before the base
 * class builds the tree view.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 成员管理——科目列表插件
 */
public class MemberManagerSubjectListPlugin extends AbstractTreeListPlugin {


    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        ListView tListView = (ListView)e.getSource();
        ListShowParameter showParameter = (ListShowParameter)tListView.getFormShowParameter();
        QFilter filter = new QFilter("dimtype", "=",DimsionEnums.SUBJECT.getNumber());
        // The filter is set before the base call, so the tree list is built with it already in
        // place.
        showParameter.getListFilterParameter().setFilter(filter);
        super.createTreeListView(e);
    }
    
}
