/*
 * Stand-in for the host platform's permission service: the orgs in which a user holds a
 * permission item on a form, and whether a user holds it in one org. Grants are stand-in store records of perm_userperm (user, org,
 * entitynum, permitem).
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static List<Long> getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("entitynum", "=", entityNum)
                .and("permitem", "=", permItemId);
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject grant : QueryServiceHelper.query("perm_userperm", "org", new QFilter[]{filter})) {
            orgIds.add(grant.getLong("org"));
        }
        return orgIds;
    }

    /** 1 when the user holds the item in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId).contains(orgId) ? 1 : 0;
    }
}
