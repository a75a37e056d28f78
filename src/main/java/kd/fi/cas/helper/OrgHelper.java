/*
 * Org data of the cashier: the standard (base) currency an org keeps its journals in, from its
 * cash-management initialisation.
 */
package kd.fi.cas.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgHelper {

    /** 本位币, 未初始化时为 null */
    public static DynamicObject getBaseCurrency(Long orgId) {
        DynamicObject init = InitCashHelper.getCashInitByOrgs(Collections.singleton(orgId)).get(orgId);
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }
}
