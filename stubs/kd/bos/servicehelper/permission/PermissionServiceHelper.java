/*
 * Stand-in for the host platform's permission service: the orgs in which a user holds a
 * permission item on a form, and whether a user holds it in one org. Grants are stand-in store records of perm_userperm (user, org,
 * entitynum, permitem). An item upgrade appends a new item to every grant of an old one; the
 * security entry ids of a mapping are not kept by the stand-in.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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

    /** Each mapping {oldForm, oldItem, newForm, newItem, entry ids}: the new item for every holder of the old one. */
    public static void appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder processInfo) {
        for (Object[] map : oldEntPerItem2NewMapList) {
            if (map == null || map.length < 4) {
                processInfo.append("skipped an incomplete mapping; ");
                continue;
            }
            int appended = 0;
            QFilter old = new QFilter("entitynum", "=", map[0]).and("permitem", "=", map[1]);
            for (DynamicObject grant : QueryServiceHelper.query("perm_userperm", "user,org", new QFilter[]{old})) {
                long userId = grant.getLong("user");
                long orgId = grant.getLong("org");
                if (checkPermission(userId, orgId, null, (String) map[2], (String) map[3]) == 0) {
                    DynamicObject added = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
                    added.set("user", userId);
                    added.set("org", orgId);
                    added.set("entitynum", map[2]);
                    added.set("permitem", map[3]);
                    SaveServiceHelper.save(new DynamicObject[]{added});
                    appended++;
                }
            }
            processInfo.append(String.format("%s.%s -> %s.%s: %d appended; ", map[0], map[1], map[2], map[3], appended));
        }
    }
}
