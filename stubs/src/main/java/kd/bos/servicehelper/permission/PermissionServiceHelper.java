/*
 * 平台权限服务 PermissionServiceHelper 的替身：权限来自内存存储里的用户（bos_user）：
 * isadmin 为真的是超级用户，对全部组织有权；其余用户对 permorgs（多选 bos_org）里的组织有权。
 * 应用、实体、权限项不再细分。
 * Stand-in for the platform's permission service: permissions come from the stored user
 * (bos_user): "isadmin" users are super users with every org; others have the orgs in "permorgs".
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static boolean isSuperUser(long userId) {
        DynamicObject user = DataStore.load("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityId, String permItem) {
        if (isSuperUser(userId)) {
            List<Long> all = new ArrayList<>();
            for (DynamicObject org : DataStore.loadAll("bos_org")) {
                all.add(org.getLong("id"));
            }
            return new HasPermOrgResult(true, all);
        }
        return new HasPermOrgResult(false, getUserOrgs(userId));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityId, String permItem) {
        return getAllPermOrgs(userId, appId, entityId, permItem);
    }

    /**
     * 用户有权的组织 id（permorgs）。
     */
    public static List<Long> getUserOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject user = DataStore.load("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("permorgs")) {
                DynamicObject org = row.getDynamicObject("fbasedataid");
                if (org != null) {
                    orgs.add(org.getLong("id"));
                }
            }
        }
        return orgs;
    }
}
