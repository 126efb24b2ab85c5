/*
 * Helpers for the "query related subordinate" flow. createLinkSearchFormShow builds the parameter
 * that opens the fpm_linksubreport page from a LinkSearchFormParam, usually made through its
 * builder, and stores the flag, entity names, ids and param class name as custom params. A view
 * hosted inside that page then calls showForm, which reads those custom params back from the
 * parent, opens the selected record in the parent's "tabap" tab control and records the opened
 * page id in the parent's page cache. removeListFilterContainerFilters and hideControl act only
 * when the param_from_link_search_child flag is true.
 */
package kd.tmc.fpm.formplugin.helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.factory.LinkSearchSubParamFactory;
import kd.tmc.fpm.common.param.LinkSearchSubParam;
import kd.tmc.fpm.formplugin.report.LinkSubReportEdit;

/**
 * 查询关联下级组件
 */
public class LinkSearchSubFormHelper {

    /**
     * 展示“查询关联”列表或引用表单上的指定单据id对应的数据表单
     * @param formView 当前表单
     * @param data List界面选择的数据行
     * @param openRefFormId 需要打开的查询关联列表或卡片Id
     * @param customParams 查询关联携带的参数
     */
    public static void showForm(IFormView formView, DynamicObject data, String openRefFormId,
                                Map<String, Object> customParams){

        // The custom params read below and the "tabap" control belong to the fpm_linksubreport
        // page, so nothing is shown when the current view has no such parent.
        IFormView parentView = formView.getParentView();
        if (Objects.isNull(parentView) || !StringUtils.equals(parentView.getFormShowParameter().getFormId(), "fpm_linksubreport")) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // Null or empty customParams leave the new parameter's custom params as they are; the
        // fixed keys set further down are written after this.
        if (Objects.nonNull(customParams) && !customParams.isEmpty()){
            formShowParameter.setCustomParams(customParams);
        }
        FormShowParameter formShowParameter2 = parentView.getFormShowParameter();
        // This is the class name that createLinkSearchFormShow stored; the factory turns it into
        // the param object that builds the caption from the selected row.
        String paramClassName = (String)formShowParameter2.getCustomParam("LINK_SEARCH_SUB_PARAM");
        //子报表打开参数
        LinkSearchSubParam linkSearchSubReportParam = LinkSearchSubParamFactory.getLinkSearchSubReportParam(paramClassName);
        //未指定要打开的表单时，使用父页面传入的表单
        formShowParameter.setFormId(EmptyUtil.isEmpty(openRefFormId) ? (String)formShowParameter2.getCustomParam("FORM_ENTITY_NAME") : openRefFormId);
        //获取标题
        formShowParameter.setCaption(linkSearchSubReportParam.getFormCaption(data));
        //子级打开id
        formShowParameter.setCustomParam("report_id", data.getPkValue());
        //携带是否来自查询关联下级的标记
        formShowParameter.setCustomParam("param_from_link_search_child",formShowParameter2.getCustomParam("param_from_link_search_child"));
        // The new tab opens read-only, with rights granted.
        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);
        //在父页面的页签控件中打开
        formShowParameter.getOpenStyle().setTargetKey("tabap");
        formShowParameter.setHasRight(true);
        //由于使用自定义关闭回调，基础框架需要使用下面的字段关联父子页面
        formShowParameter.setParentPageId(parentView.getPageId());
        // These two links must point at the parent, because the form is shown through parentView
        // and the close callback is a custom one.
        formShowParameter.setParentFormId(parentView.getFormShowParameter().getFormId());

        IPageCache pageCache = parentView.getPageCache();
        String pageIdsJsonStr = (String)pageCache.get("pageids");
        // "pageids" is a JSON map from "formId_pk" to page id, shared by every tab opened from
        // this parent; a blank cache entry starts an empty map.
        Map<String, String> pageIds = StringUtils.isBlank(pageIdsJsonStr) ? new HashMap() : (Map) SerializationUtils.fromJsonString(pageIdsJsonStr, Map.class);
        // For example, formId "someform" and pk 100 give the key "someform_100".
        String cacheKey = formShowParameter.getFormId() + '_' + data.getPkValue();

        // An existing entry is kept, so reopening the same record leaves the first page id in
        // place; the map is written back to the cache either way.
        if (!pageIds.containsKey(cacheKey)){
            pageIds.put(cacheKey,formShowParameter.getPageId());
        }
        pageCache.put("pageids", SerializationUtils.toJsonString(pageIds));

        // The callback goes to the parent's LinkSubReportEdit plugin instance, with cacheKey as
        // its action id, so the closing tab can be matched to its "pageids" entry.
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy)parentView.getService(FormViewPluginProxy.class);
        IFormPlugin plugin = pluginProxy.getPlugin(LinkSubReportEdit.class.getName());

        //添加自定义关闭回调方法
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, cacheKey));
        parentView.showForm( formShowParameter);
        // showForm was called on the parent view, not on formView, so the parent's actions are
        // sent on through the current view.
        formView.sendFormAction(parentView);
    }

  /**
   * 查询关联下级打开时，仅保留列表过滤参数中已有属性的过滤条件
   * @param listShowParameter 显示参数
   * @param qFilters 过滤条件
   */
  public static void removeListFilterContainerFilters(ListShowParameter listShowParameter, List<QFilter> qFilters) {
    // A missing flag counts as false and leaves qFilters unchanged.
    Boolean isFormLinkSearchChild = (Boolean)listShowParameter.getCustomParam("param_from_link_search_child");
    if (isFormLinkSearchChild == null || !(isFormLinkSearchChild)){
      return;
    }

    ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
    // These are the property names already present in the list's filter parameter. A filter in
    // qFilters survives only if its property is in this set, whatever its value or operator. For
    // example, with properties {org, period}, a filter on "status" is dropped.
    Set<String> collect = listFilterParameter.getQFilters().stream().map(QFilter::getProperty).collect(Collectors.toSet());

    // qFilters is changed in place through its iterator, so the caller's list must support
    // removal.
    Iterator<QFilter> iterator = qFilters.iterator();
    while (iterator.hasNext()){
      QFilter next = iterator.next();
      if (!collect.contains(next.getProperty())){
        iterator.remove();
      }
    }
    
  }

  /**
   * Hides the given controls only in views whose show parameter carries
   * param_from_link_search_child = true; otherwise it does nothing.
   */
  public static void hideControl(IFormView iFormView , String... controlKeys){
    Boolean isFormLinkSearchChild = (Boolean)iFormView.getFormShowParameter().getCustomParam("param_from_link_search_child");
    if (isFormLinkSearchChild == null || !(isFormLinkSearchChild)){
      return;
    }
    iFormView.setVisible(false,controlKeys);
  }

  /**
   * Builds, but does not show, the parameter for opening fpm_linksubreport in a new main tab in
   * view mode. linkSearchSubTypeEnum must not be null, because its type's class name is read.
   * showForm later hands that name to LinkSearchSubParamFactory.
   */
  public static FormShowParameter createLinkSearchFormShow(LinkSearchFormParam linkSearchFormParam){
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.setStatus(OperationStatus.VIEW);
    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    //打开查询关联下级页面
    formShowParameter.setFormId("fpm_linksubreport");
    // 是否来自查询关联下级
    formShowParameter.setCustomParam("param_from_link_search_child", linkSearchFormParam.isLinkSearch());
    // 获得查询关联打开的表单 formId
    formShowParameter.setCustomParam("FORM_ENTITY_NAME", linkSearchFormParam.getFormId());
    // 设置查询关联的业务对象
    formShowParameter.setCustomParam("SEARCH_ENTITY_NAME", linkSearchFormParam.getSearchFormNumber());
    // 设置查询的Id
    formShowParameter.setCustomParam("ENTITY_IDS", linkSearchFormParam.getSearchIds());
    // 设置查询关联列表名称
    formShowParameter.setCustomParam("LIST_ENTITY_NAME", linkSearchFormParam.getListForm());
    // 设置查询关联列表Id
    formShowParameter.setCustomParam("LIST_FORM_ID", linkSearchFormParam.getListFormId());
    // 设置查询关联的Param
    formShowParameter.setCustomParam("LINK_SEARCH_SUB_PARAM", linkSearchFormParam.getLinkSearchSubTypeEnum().getType().getName());
    // 设置查询关联的标题
    formShowParameter.setCaption(linkSearchFormParam.getCaption());

    //扩展自定义参数
    Optional<Function<FormShowParameter, Void>> optional = Optional.ofNullable(linkSearchFormParam.getExtendFunction());
    // The extend function runs last, so it can override any value set above; its return value is
    // ignored.
    if (optional.isPresent()){
      optional.get().apply(formShowParameter);
    }
    return formShowParameter;
  }

  /**
   * Holds the values that createLinkSearchFormShow copies one by one into custom params;
   * linkSearch defaults to true.
   */
  public static class LinkSearchFormParam{
    /**
     * Stored as FORM_ENTITY_NAME, the form that showForm opens when no openRefFormId is given.
     */
    private String formId;
    /**
     * 查询关联的业务对象
     */
    private String searchFormNumber;
    /**
     * 查询关联业务对象的界面选择的数据rowId
     */
    private List<Object> searchIds;

    /**
     * LIST卡片按钮打开的列表name
     */
    private String listForm;
    /**
     * LIST卡片按钮打开的列表Id
     */
    private String listFormId;

    /**
     * Stored as param_from_link_search_child. This flag gates removeListFilterContainerFilters and
     * hideControl, and showForm passes it on to child tabs.
     */
    private boolean linkSearch = true;

    /**
     * 查询关联的key
     */
    private LinkSearchSubTypeEnum linkSearchSubTypeEnum;

    /**
     * 查询关联页面的标题
     */
    private String caption;

    /**
     * Optional hook that receives the finished FormShowParameter; it may be null.
     */
    private Function<FormShowParameter , Void> extendFunction;

    public LinkSearchFormParam() {
    }

    public LinkSearchFormParam(String formId, String searchFormNumber, List<Object> searchIds, String listForm, String listFormId, boolean linkSearch, LinkSearchSubTypeEnum linkSearchSubTypeEnum, String caption, Function<FormShowParameter, Void> extendFunction) {
      this.formId = formId;
      this.searchFormNumber = searchFormNumber;
      this.searchIds = searchIds;
      this.listForm = listForm;
      this.listFormId = listFormId;
      this.linkSearch = linkSearch;
      this.linkSearchSubTypeEnum = linkSearchSubTypeEnum;
      this.caption = caption;
      this.extendFunction = extendFunction;
    }

    public String getFormId() {
      return formId;
    }

    public void setFormId(String formId) {
      this.formId = formId;
    }

    public String getSearchFormNumber() {
      return searchFormNumber;
    }

    public void setSearchFormNumber(String searchFormNumber) {
      this.searchFormNumber = searchFormNumber;
    }

    public List<Object> getSearchIds() {
      return searchIds;
    }

    public void setSearchIds(List<Object> searchIds) {
      this.searchIds = searchIds;
    }

    public String getListForm() {
      return listForm;
    }

    public void setListForm(String listForm) {
      this.listForm = listForm;
    }

    public String getListFormId() {
      return listFormId;
    }

    public void setListFormId(String listFormId) {
      this.listFormId = listFormId;
    }

    public boolean isLinkSearch() {
      return linkSearch;
    }

    public void setLinkSearch(boolean linkSearch) {
      this.linkSearch = linkSearch;
    }

    public LinkSearchSubTypeEnum getLinkSearchSubTypeEnum() {
      return linkSearchSubTypeEnum;
    }

    public void setLinkSearchSubTypeEnum(LinkSearchSubTypeEnum linkSearchSubTypeEnum) {
      this.linkSearchSubTypeEnum = linkSearchSubTypeEnum;
    }

    public String getCaption() {
      return caption;
    }

    public void setCaption(String caption) {
      this.caption = caption;
    }

    public Function<FormShowParameter, Void> getExtendFunction() {
      return extendFunction;
    }

    public void setExtendFunction(Function<FormShowParameter, Void> extendFunction) {
      this.extendFunction = extendFunction;
    }

    public static LinkSearchFormParamBuilder builder(){
      return new LinkSearchFormParamBuilder();
    }
  }

  /**
   * Mirrors LinkSearchFormParam's fields, including the linkSearch default of true. build passes
   * every field to the all-args constructor, so any field that was never set stays null.
   */
  public static class LinkSearchFormParamBuilder{
    private String formId;
    private String searchFormNumber;
    private List<Object> searchIds;
    private String listForm;
    private String listFormId;
    private boolean linkSearch = true;
    private LinkSearchSubTypeEnum linkSearchSubTypeEnum;
    private String caption;
    private Function<FormShowParameter , Void> extendFunction;

    public LinkSearchFormParamBuilder() {
    }

    public LinkSearchFormParamBuilder formId(String formId){
      this.formId = formId;
      return this;
    }
    public LinkSearchFormParamBuilder searchFormNumber(String searchFormNumber){
      this.searchFormNumber = searchFormNumber;
      return this;
    }

    public LinkSearchFormParamBuilder searchIds(List<Object> searchIds){
      this.searchIds = searchIds;
      return this;
    }

    public LinkSearchFormParamBuilder listForm(String listForm){
      this.listForm = listForm;
      return this;
    }

    public LinkSearchFormParamBuilder listFormId(String listFormId){
      this.listFormId = listFormId;
      return this;
    }

    public LinkSearchFormParamBuilder linkSearch(boolean linkSearch){
      this.linkSearch = linkSearch;
      return this;
    }

    public LinkSearchFormParamBuilder linkSearchSubTypeEnum(LinkSearchSubTypeEnum linkSearchSubTypeEnum){
      this.linkSearchSubTypeEnum = linkSearchSubTypeEnum;
      return this;
    }

    public LinkSearchFormParamBuilder caption(String caption){
      this.caption = caption;
      return this;
    }

    public LinkSearchFormParamBuilder extendFunction(Function<FormShowParameter, Void> extendFunction){
      this.extendFunction = extendFunction;
      return this;
    }

    public LinkSearchFormParam build(){
      return new LinkSearchFormParam(formId,searchFormNumber,searchIds,listForm,listFormId,linkSearch,linkSearchSubTypeEnum,caption,extendFunction);
    }

  }
}
