/*
 * Builds permission filters over the body system entity fpm_bodysysmanage for the current user,
 * and checks report types before they are switched on or off. Access comes by two routes: direct
 * grants on the body system record (creator, listed users, listed user groups, or super-user), and
 * organization permissions mapped through fpm_member rows, whose sourceid holds an org id, to the
 * body system each member belongs to. getCacheUserPermission asks the permission service for the
 * user's orgs and returns null for all-org permission; getAuthorizedOrg and
 * getAuthorizedOrgAndViewType then keep only enabled bos_org rows. Validators return a Pair of a
 * pass flag and a localized message for the first failing row.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ModelHelper {


    /**
     * Used only by getCacheUserPermission, to log its inputs and the org ids it returns.
     */
    private static final Log logger = LogFactory.getLog(ModelHelper.class);

    /**
     * 获取有权限的体系集合
     */
    public static DynamicObject[] getAuthModelData(){

        QFilter authQFilter = getAuthQFilter();
        // Loads just the id field under the enable-and-grant filter, then reloads those ids with
        // the full entity type so callers get every field; an empty first result is returned at
        // once and the second load is skipped.
        DynamicObject[] idss = TmcDataServiceHelper.load("fpm_bodysysmanage", "id", new QFilter[]{authQFilter});
        if (idss.length ==0){
            return idss;
        }
        List<Object> idList = Stream.of(idss).map(e -> e.get("id")).collect(Collectors.toList());
        return TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
    }

    /**
     * 获取体系管理有权限的条件QFilter
     */
    public static QFilter getAuthQFilter(){
        // Only enabled systems pass; the enable field is compared with the string "1".
        QFilter enableQFilter = new QFilter("enable", "=", "1");
        return enableQFilter.and(getAllAuthQFilter());
    }
    /**
     * Applies or with the org-based filter from getOrgAuthModelQFilter to the filter from
     * getAuthQFilter and returns that filter object; the org part queries fpm_member on every
     * call.
     */
    public static QFilter getAuthQFilter1(){
        QFilter authQFilter = getAuthQFilter();
        authQFilter.or(getOrgAuthModelQFilter());
        return authQFilter;
    }

    public static QFilter getAuthQFilter2(){
        // 不限制启用状态，仅按有权限组织对应的成员过滤
        QFilter authQFilter = QFilter.isNotNull("enable");
        List<Object> tAuthOrgIdS = getAuthOrgAndViewTypeIdS();
        // When the user's orgs map to no members, a condition that matches no row is added.
        if(tAuthOrgIdS!=null && tAuthOrgIdS.size() > 0){
            // Unlike getOrgAuthModelQFilter, the ids matched here are fpm_member row ids from
            // getAuthOrgAndViewTypeIdS, not body system ids.
            authQFilter.and(new QFilter("id", "in", tAuthOrgIdS));
        }else {
            authQFilter.and(new QFilter("1", "=", 0));
        }
        return authQFilter;
    }

    public static QFilter getAllAuthQFilter(){
        Long userId = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isSuperUser(userId);
        // A super-user gets a condition that always holds, so getAuthQFilter reduces to the enable
        // check.
        if(adminUser){
            return new QFilter("1", "=", 1);
        }
        //创建者
        QFilter creatorQFilter =  new QFilter("creatormanage.id", "=", userId);
        //用户
        QFilter userQFilter =  new QFilter("usermanage.fbasedataid.id", "=", userId);
        //用户组
        QFilter userGQFilter =  new QFilter("usergroupmanage.fbasedataid.entryentity.userfield.id", "in", new Object[]{userId});


        // Any other user passes a row if they created it, appear in its usermanage multi-select,
        // or belong to a user group listed in usergroupmanage; the three conditions are joined
        // with or.
        return creatorQFilter.or(userQFilter).or(userGQFilter);
    }
    /**
     * 获取组织权限下的体系数据集合
     */
    public static DynamicObject[] getOrgAuthModelData(){
        // 获取组织权限：人员所有组织 和 指定组织
        List<Long> orgIds = getAuthorizedOrg(RequestContext.get().getCurrUserId(), "fpm", "fpm_report", "47150e89000000ac");
        // 通过人员所有组织 获取权限体系
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        // distinct keeps each body system once when several of the user's orgs are members of the
        // same system; e.g. members from orgs A and B both in system 7 give the single id 7, which
        // is then loaded as a full fpm_bodysysmanage object.
        List<Object> bodySystemIdList = orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
        return TmcDataServiceHelper.load(bodySystemIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_bodysysmanage"));
    }

    /**
     * 获取组织有权限的数据条件
     */
    public static QFilter getOrgAuthModelQFilter(){

        // 获取组织权限：人员所有组织 和 指定组织
        List<Long> orgIds = getAuthorizedOrg(RequestContext.get().getCurrUserId(), "fpm", "fpm_report", "47150e89000000ac");
        // 通过人员所有组织 获取权限体系
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        List<Object> bodySystemIdList = orgMemberColl.stream().map(item -> item.getLong("bodysystem")).distinct().collect(Collectors.toList());
        // Same member-to-system mapping as getOrgAuthModelData, but handed back as an id-in
        // condition instead of loaded objects.
        return new QFilter("id", "in", bodySystemIdList);
    }

    //根据用户有权限的组织获取对应成员Id
    public static List<Object> getAuthOrgIdS(){

        // 获取组织权限：人员所有组织 和 指定组织
        List<Long> orgIds = getAuthorizedOrg(RequestContext.get().getCurrUserId(), "fpm", "fpm_report", "47150e89000000ac");
        // 通过人员所有组织 获取组织成员
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        // Returns fpm_member row ids, not body system ids, and uses only orgs from
        // getAuthorizedOrg, without the view-01 orgs that getAuthOrgAndViewTypeIdS can add.
        return orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());

    }
    /**
     * 获取组织和视图支持组织中有权限组织对应的成员Id
     */
    public static List<Object>  getAuthOrgAndViewTypeIdS(){

        // 获取组织权限：人员所有组织 和 指定组织
        List<Long> orgIds = getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), "fpm", "fpm_report", "47150e89000000ac");
        // 通过人员所有组织 获取组织成员
        QFilter qFilter = new QFilter("sourceid", "in", orgIds);
        // Differs from getAuthOrgIdS only in taking orgs from getAuthorizedOrgAndViewType.
        DynamicObjectCollection orgMemberColl = QueryServiceHelper.query("fpm_member", "id,bodysystem", new QFilter[]{qFilter});
        return orgMemberColl.stream().map(item -> item.getLong("id")).distinct().collect(Collectors.toList());

    }
    /**
     * 编报类型启用禁用状态检验
     */
    public static Pair<Boolean, String> reReportTypeEnableValidator(List<DynamicObject> dataList){
        for (DynamicObject dy : dataList) {
            // Stops at the first row whose linked report type is disabled, so the message names
            // only that type; e.g. rows A enabled, B disabled, C disabled return FALSE naming B.
            // An empty list passes.
            if(!dy.getBoolean("rerporttype.enable")){
                Object name = dy.get("rerporttype.name");
                return Pair.of(Boolean.FALSE,
                        String.format(ResManager.loadKDString("编报类型'%s'基础资料已被禁用。", "ModelHelper_0", "tmc-fpm-formplugin", new Object[0]), name));
            }
        }
        return Pair.of(Boolean.TRUE,null);
    }
    /**
     * 编报类型体系级使用状态检验
     */
    public static Pair<Boolean, String> reReportTypeDisableValidator(Object bodysystem, List<DynamicObject> dataList){
        // One timestamp taken before the loop means every row is checked against the same instant.
        Date nowDate = new Date();
        for (DynamicObject selected : dataList) {
            DynamicObject rerporttype = selected.getDynamicObject("rerporttype");
            if(rerporttype == null){
                continue;
            }
            // A row already marked disable is skipped, and later rows are still examined.
            if("disable".equals(selected.getString("rereporttypestatus"))){
                    continue;
            }else {
                // A row blocks disabling when some fpm_report of this body system has a report
                // period of this report type whose declaration window contains now; both bounds
                // are inclusive, so a window ending exactly now still blocks.
                QFilter tQFilter = new QFilter("bodysys", "=", bodysystem);
                tQFilter.and("declarestartdate", "<=", nowDate);
                tQFilter.and("declaredeadline", ">=", nowDate);
                tQFilter.and("reportperiod.reporttype", "=", rerporttype.getPkValue());
                DynamicObject reportperiod = TmcDataServiceHelper.loadSingle("fpm_report", "reportperiod", new QFilter[]{tQFilter});
                if(reportperiod!=null){
                    // The first blocking row ends the check; the message carries the report type
                    // name and the period name.
                    return Pair.of(Boolean.FALSE, String.format(
                            ResManager.loadKDString("%s（%s）已开启申报，暂不可进行禁用处理，请确认后再操作", "BodySysManageEdit_10",
                                    "tmc-fpm-formplugin", new Object[0]), rerporttype.getString("name"),
                            reportperiod.getString("reportperiod.name")));
                }
            }
        }
        return Pair.of(Boolean.TRUE,null);

    }
    /**
     * 编报类型启用状态检验
     */
    public static Boolean reReportTypeOpenValidator(List<DynamicObject> dataList){
        if(dataList == null || dataList.size() ==0 ){
            return Boolean.TRUE;
        }
        List<DynamicObject> enableList = dataList.stream().filter(i -> "enable".equals(i.get("rereporttypestatus"))).collect(Collectors.toList());
        if(enableList.size()>0){

        }
        return Boolean.TRUE;
    }

    /**
     * 编报类型关闭状态检验
     */
    public static Boolean reReportTypeCloseValidator(List<DynamicObject> dataList){
        if(dataList == null || dataList.size() ==0 ){
            return Boolean.TRUE;
        }
        List<DynamicObject> enableList = dataList.stream().filter(i -> "enable".equals(i.get("rereporttypestatus"))).collect(Collectors.toList());
        if(enableList.size()>0){

        }
        return Boolean.TRUE;
    }

    /**
     * 授权给定用户下有权限的所有组织
     */
    public static List<Long> getAuthorizedOrg(Long userID, String appId, String entityID, String permissionItem) {
        // Only a null result, meaning all-org permission, skips the id condition, so such a user
        // gets every enabled bos_org row; otherwise permitted orgs that are disabled are dropped.
        List<Long> orgIdList = getCacheUserPermission(userID, null, appId, entityID, permissionItem);
        QFilter filter = new QFilter("enable", "=", "1");
        //存在有权限的组织
        if (orgIdList != null) {
            filter = filter.and(new QFilter("id", "in", orgIdList));
        }
        //组织
        DynamicObjectCollection orgColl = QueryServiceHelper.query("bos_org", "id", filter.toArray());
        return TmcOrgDataHelper.getIdList(orgColl);
    }
    /**
     * 授权给定用户下有权限的所有组织，包括管理视图支持的组织
     */
    public static List<Long> getAuthorizedOrgAndViewType(Long userID, String appId, String entityID, String permissionItem) {
        List<Long> orgIdList = getCacheUserPermission(userID, null, appId, entityID, permissionItem);

        // The view-01 lookup happens only when some dimension is built on the view-01 business org
        // tree.
        if(existsBizBodySystem()){
            // 仅在存在业务视图组织体系时追加视图01下有权限的组织
            List<Long> orgIdListByViewType = getCacheUserPermission(userID, "01", appId, entityID, permissionItem);
            // When both lists exist the view-01 orgs are appended; otherwise the view-01 result
            // replaces the first. Trace: first null (all orgs) and view [5,6] gives [5,6]; first
            // [1] and view null gives null, so every enabled org is returned. Overlap between the
            // lists is harmless because the bos_org query returns each org row once.
            if(orgIdList !=null && orgIdListByViewType != null){
                orgIdList.addAll(orgIdListByViewType);
            }else {
                orgIdList = orgIdListByViewType;
            }
        }

        QFilter filter = new QFilter("enable", "=", "1");
        //存在有权限的组织
        if (orgIdList != null) {
            filter = filter.and(new QFilter("id", "in", orgIdList));
        }
        //组织
        DynamicObjectCollection query = QueryServiceHelper.query("bos_org", "id", filter.toArray());

        return TmcOrgDataHelper.getIdList(query);
    }

    private static List<Long> getCacheUserPermission(Long userId, String orgViewType, String appId, String entityId, String permItem) {
        logger.info("执行组织帮助类getCacheUserPermission，userId=" + userId + ",orgViewType=" + orgViewType+ ",appId=" + appId+ ",entityId=" + entityId+ ",permItem=" + permItem);
        List<Long> orgIdsList = new ArrayList<>();
        // A non-empty appId, as passed by callers, is swapped for the id held in the app metadata
        // cache before the permission call.
        if (EmptyUtil.isNoEmpty(appId))
            appId = AppMetadataCache.getAppInfo(appId).getId();



        HasPermOrgResult result = null;
        // Without a view type the permission service is asked for the default org view; otherwise
        // for the named view, e.g. "01".
        if (orgViewType == null) {
            result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItem);
        } else {
            result = PermissionServiceHelper.getAllPermOrgs(userId.longValue(), orgViewType, appId, entityId, permItem);
        }

        // null, not a list, signals all-org permission; callers read it as no org restriction.
        if (result.hasAllOrgPerm()) {
            return null;
        }
        orgIdsList = result.getHasPermOrgs();
        logger.info(SerializationUtils.toJsonString(orgIdsList));
        return orgIdsList;
    }

    /***
     * 功能说明：是否存在以业务视图01组织为维度的体系
     * @return boolean
     */
    public static boolean existsBizBodySystem(){
        //业务组织视图，固定编码
        QFilter tQFilter = new QFilter("fnumber","=","01");
        DynamicObject bos_org_biz = QueryServiceHelper.queryOne("bos_org_biz", "id", new QFilter[]{tQFilter});
        // True only when a bos_org_biz row with fnumber 01 exists with a non-zero id and at least
        // one fpm_dimension has basedata Org bound to that view through basedatabiz.
        if(bos_org_biz != null && bos_org_biz.getLong("id")!=0){
            tQFilter = new QFilter("basedata", "=", "Org");
            tQFilter.and("basedatabiz", "=", bos_org_biz.getLong("id"));
            return QueryServiceHelper.exists("fpm_dimension", new QFilter[]{tQFilter});
        }
        return false;
    }
}
