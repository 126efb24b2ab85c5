/*
 * 财资公共库组织数据帮助类 TmcOrgDataHelper 的替身：从查询结果取组织 id，按权限服务给出的有权组织和内存库里存的
 * bos_org（启用的）算出用户有权的资金组织。
 * Stand-in for the treasury library's org data helper: takes ids out of query rows, and works out the
 * user's authorised orgs from the permission service and the stored, enabled bos_org objects.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 财资组织数据帮助类。
 */
public class TmcOrgDataHelper {

    private static final String ORG_ENTITY = "bos_org";

    private TmcOrgDataHelper() {
    }

    /**
     * 各行 id 字段的值，按行的顺序。
     */
    public static List<Long> getIdList(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>(rows == null ? 0 : rows.size());
        if (rows == null) {
            return ids;
        }
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 用户在应用 appId 下对实体 entityId 的权限项 permItem 有权的资金组织 id：权限服务给出的有权组织中启用的 bos_org；
     * 用户有全部组织权限时为全部启用的 bos_org。
     */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityId, String permItem) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItem);
        QFilter filter = new QFilter("enable", "=", "1");
        if (!permOrgs.hasAllOrgPerm()) {
            List<Long> permOrgIds = permOrgs.getHasPermOrgs();
            if (permOrgIds == null || permOrgIds.isEmpty()) {
                return new ArrayList<>(0);
            }
            filter.and(new QFilter("id", "in", permOrgIds));
        }
        return getIdList(QueryServiceHelper.query(ORG_ENTITY, "id", new QFilter[]{filter}, "id"));
    }
}
