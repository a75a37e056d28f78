/*
 * The cashier's status control of orgs, read from their cash-management initialisation: the
 * record per org (keyed by the org id as text), the current period, and the message for an org
 * that has not been initialised.
 */
package kd.fi.cas.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class SystemStatusCtrolHelper {

    public static Map<String, DynamicObject> getSystemStatusCtrol(Set<Long> orgIds) {
        Map<String, DynamicObject> out = new HashMap<>();
        InitCashHelper.getCashInitByOrgs(orgIds).forEach((orgId, init) -> out.put(String.valueOf(orgId), init));
        return out;
    }

    /** 出纳当前期间, 未初始化时为 null */
    public static DynamicObject getCurrentPeriod(Long orgId) {
        DynamicObject init = InitCashHelper.getCashInitByOrgs(Collections.singleton(orgId)).get(orgId);
        return init == null ? null : init.getDynamicObject("currentperiod");
    }

    public static String getNotInitMsg(String orgName) {
        return String.format(ResManager.loadKDString("资金组织“%s”未完成出纳初始化。", "SystemStatusCtrolHelper_0", "fi-cas-common"),
                orgName);
    }
}
