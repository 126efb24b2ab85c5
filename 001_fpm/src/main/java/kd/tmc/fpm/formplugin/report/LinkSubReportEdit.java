/*
 * Opens the documents linked to a report inside this container's tab control. afterBindData loads
 * the ids given in the show parameters and asks the LinkSearchSubParam chosen by class name
 * whether the row count calls for a list. It then opens either one filtered list or one view-mode
 * tab per row. Each document tab records its page id under a "formId_pk" key in the page cache and
 * passes that key as its close action id, so closedCallBack can drop the entry again.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.factory.LinkSearchSubParamFactory;
import kd.tmc.fpm.common.param.LinkSearchSubParam;

/**
 * @description: 查询关联下级（fpm_linksubreport）容器插件：
 * 按打开参数查询关联的单据，行数较多时在页签中展示列表（由列表通过 LinkSearchSubFormHelper 打开单据），
 * 否则直接在页签中逐张打开单据；单据页签关闭后清除其在“pageids”缓存中的记录
 */
public class LinkSubReportEdit extends AbstractFormPlugin {

    /**
     * Keys of the custom parameters the opener passes in. PARAM_FROM_LINK_SEARCH_CHILD is
     * forwarded unchanged to every list or document opened here.
     */
    private static final String PARAM_FORM_ENTITY_NAME = "FORM_ENTITY_NAME";
    private static final String PARAM_SEARCH_ENTITY_NAME = "SEARCH_ENTITY_NAME";
    private static final String PARAM_ENTITY_IDS = "ENTITY_IDS";
    private static final String PARAM_LIST_ENTITY_NAME = "LIST_ENTITY_NAME";
    private static final String PARAM_LIST_FORM_ID = "LIST_FORM_ID";
    private static final String PARAM_LINK_SEARCH_SUB_PARAM = "LINK_SEARCH_SUB_PARAM";
    private static final String PARAM_FROM_LINK_SEARCH_CHILD = "param_from_link_search_child";
    private static final String CACHE_PAGEIDS = "pageids";
    private static final String TAB_KEY = "tabap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Object> entityIds = showParameter.getCustomParam(PARAM_ENTITY_IDS);
        String searchEntityName = showParameter.getCustomParam(PARAM_SEARCH_ENTITY_NAME);
        // With no ids or no entity to search, nothing is opened and the container stays empty.
        if (EmptyUtil.isEmpty(entityIds) || StringUtils.isBlank(searchEntityName)) {
            return;
        }
        // Ids may come back from the page as Integer after serialization, so all are made Long.
        List<Long> ids = new ArrayList<>(entityIds.size());
        for (Object entityId : entityIds) {
            // Going through String.valueOf accepts Integer, Long or numeric strings alike; a
            // non-numeric value throws NumberFormatException.
            ids.add(Long.valueOf(String.valueOf(entityId)));
        }
        // Whole rows are loaded because the row count decides between list and tabs below, and
        // showBillForm builds each tab caption from its row.
        DynamicObject[] rows = TmcDataServiceHelper.load(ids.toArray(),
                MetadataServiceHelper.getDataEntityType(searchEntityName));
        String paramClassName = showParameter.getCustomParam(PARAM_LINK_SEARCH_SUB_PARAM);
        LinkSearchSubParam linkSearchSubParam = LinkSearchSubParamFactory.getLinkSearchSubReportParam(paramClassName);
        // The sub-type decides from the row count whether the list comes first, e.g. sub-reports
        // only above five rows and the default type above one row.
        if (linkSearchSubParam.showFormList(rows.length)) {
            this.showList(showParameter, searchEntityName, ids);
        } else {
            for (DynamicObject row : rows) {
                this.showBillForm(showParameter, linkSearchSubParam, row);
            }
        }
    }

    /**
     * 在页签中打开关联单据的列表，列表仅显示关联的单据
     */
    private void showList(FormShowParameter showParameter, String searchEntityName, List<Long> ids) {
        String listEntityName = showParameter.getCustomParam(PARAM_LIST_ENTITY_NAME);
        if (StringUtils.isBlank(listEntityName)) {
            listEntityName = searchEntityName;
        }
        String listFormId = showParameter.getCustomParam(PARAM_LIST_FORM_ID);
        // Without a given list form, the entity's own list form is used.
        if (StringUtils.isBlank(listFormId)) {
            listFormId = FormMetadataCache.getListFormConfig(listEntityName).getListFormId();
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(listEntityName);
        listShowParameter.setFormId(listFormId);
        listShowParameter.setCaption(showParameter.getCaption());
        // The id filter goes into the list filter parameter, whose properties are the only ones
        // LinkSearchSubFormHelper.removeListFilterContainerFilters keeps.
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        listShowParameter.setCustomParam(PARAM_FROM_LINK_SEARCH_CHILD, showParameter.getCustomParam(PARAM_FROM_LINK_SEARCH_CHILD));
        listShowParameter.setHasRight(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        // The list and the document tabs all target the same "tabap" control, so they open as tabs
        // of this container.
        listShowParameter.getOpenStyle().setTargetKey(TAB_KEY);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 在页签中以查看状态打开一张关联单据，与 LinkSearchSubFormHelper.showForm 从列表打开时的参数一致
     */
    private void showBillForm(FormShowParameter showParameter, LinkSearchSubParam linkSearchSubParam, DynamicObject row) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(showParameter.getCustomParam(PARAM_FORM_ENTITY_NAME));
        formShowParameter.setCaption(linkSearchSubParam.getFormCaption(row));
        formShowParameter.setCustomParam("report_id", row.getPkValue());
        formShowParameter.setCustomParam(PARAM_FROM_LINK_SEARCH_CHILD, showParameter.getCustomParam(PARAM_FROM_LINK_SEARCH_CHILD));
        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setTargetKey(TAB_KEY);
        formShowParameter.setHasRight(true);

        // One key per form and document; for example, form id X with primary key 42 gives "X_42".
        // The same key also serves as the close callback id below.
        String cacheKey = formShowParameter.getFormId() + '_' + row.getPkValue();
        Map<String, String> pageIds = this.getPageIds();
        // If the key is already present, the first recorded page id is kept and the new one is not
        // stored, but the form is still shown.
        if (!pageIds.containsKey(cacheKey)) {
            pageIds.put(cacheKey, formShowParameter.getPageId());
        }
        // The whole map is written back after each row. When afterBindData opens several rows,
        // each call re-reads what the previous one wrote, so the cache ends up holding all their
        // keys.
        this.getPageCache().put(CACHE_PAGEIDS, SerializationUtils.toJsonString(pageIds));
        // The action id is the cache key, so closing the tab removes its own entry.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, cacheKey));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 单据页签关闭：回调标识即“表单标识_主键”，从“pageids”缓存中移除，之后可再次打开该单据
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Map<String, String> pageIds = this.getPageIds();
        // A null action id or one that is not a recorded key changes nothing. The cache is
        // rewritten only when an entry was actually removed.
        if (actionId != null && pageIds.remove(actionId) != null) {
            this.getPageCache().put(CACHE_PAGEIDS, SerializationUtils.toJsonString(pageIds));
        }
    }

    /**
     * 页面缓存中“表单标识_主键”到页面id的映射，未缓存时为空映射
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getPageIds() {
        String pageIdsJsonStr = this.getPageCache().get(CACHE_PAGEIDS);
        // Callers change the returned map and must put it back into the cache themselves, as
        // showBillForm and closedCallBack do. Changes to the map alone do not reach the cache.
        return StringUtils.isBlank(pageIdsJsonStr) ? new HashMap<>(4)
                : (Map<String, String>) SerializationUtils.fromJsonString(pageIdsJsonStr, Map.class);
    }
}
