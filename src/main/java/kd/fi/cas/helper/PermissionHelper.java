/*
 * Permission checks of the cash module for the current user.
 */
package kd.fi.cas.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionHelper {

    /** 当前用户在组织下是否有实体的权限项 */
    public static boolean checkCurrentUserPermission(String appId, Long orgId, String entity, String permItemId) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId, entity,
                permItemId) == 1;
    }
}
