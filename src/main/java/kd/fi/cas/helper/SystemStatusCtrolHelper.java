/*
 * System status of the cash module per org, kept on its cash initialisation: here the exchange
 * rate table the org converts with.
 */
package kd.fi.cas.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

public class SystemStatusCtrolHelper {

    /** 组织的汇率表, or null when the org has no cash initialisation or no table. */
    public static DynamicObject getExrateTable(Long orgId) {
        DynamicObject init = InitCashHelper.getCashInitByOrgs(Collections.singleton(orgId)).get(orgId);
        return init == null ? null : init.getDynamicObject("exratetable");
    }
}
