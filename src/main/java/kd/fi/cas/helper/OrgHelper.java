/*
 * Org rules of the cash module: an org's base currency (from its cash initialisation) and the orgs
 * in which a user may work on a bank form.
 */
package kd.fi.cas.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgHelper {

    /** 本位币 (bd_currency), or null when the org has no cash initialisation or no currency. */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject init = InitCashHelper.getCashInitByOrgs(Collections.singleton(orgId)).get(orgId);
        if (init == null || init.getDynamicObject("standardcurrency") == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(init.getDynamicObject("standardcurrency").getPkValue(), "bd_currency");
    }

    /** 有权限的资金组织: orgs where the user holds the permission item on the form. */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String formId, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, permItemId);
    }
}
