/*
 * Stand-in for the host platform's permission service: whether a user holds a permission item of
 * an entity in an org and app. The administrator (user 1) holds every item; other users hold what
 * perm_userperm records grant them (user, org, app, entity, permitem).
 */
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** 1 when the user holds the item, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        if (userId == 1L) {
            return 1;
        }
        QFilter filter = new QFilter("user", "=", userId).and("org", "=", orgId).and("app", "=", appId)
                .and("entity", "=", entityNum).and("permitem", "=", permItemId);
        return QueryServiceHelper.exists("perm_userperm", filter.toArray()) ? 1 : 0;
    }
}
