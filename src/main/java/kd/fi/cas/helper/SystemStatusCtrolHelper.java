/*
 * System status of the cash module per org, kept on its cash initialisation: here the exchange
 * rate table the org converts with, the current period, whether the cash module is enabled for
 * the org (it has its cash initialisation), and the message for an org that is not.
 */
package kd.fi.cas.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class SystemStatusCtrolHelper {

    /** 组织的汇率表, or null when the org has no cash initialisation or no table. */
    public static DynamicObject getExrateTable(Long orgId) {
        DynamicObject init = InitCashHelper.getCashInitByOrgs(Collections.singleton(orgId)).get(orgId);
        return init == null ? null : init.getDynamicObject("exratetable");
    }

    /** 出纳当前期间, 未初始化时为 null */
    public static DynamicObject getCurrentPeriod(Long orgId) {
        DynamicObject init = InitCashHelper.getCashInitByOrgs(Collections.singleton(orgId)).get(orgId);
        return init == null ? null : init.getDynamicObject("currentperiod");
    }

    /** 出纳是否已启用 (组织有出纳初始化) */
    public static boolean isInitEnable(Long orgId) {
        return orgId != null && InitCashHelper.getCashInitByOrgs(Collections.singleton(orgId)).containsKey(orgId);
    }

    public static String getNotInitMsg(String orgName) {
        return String.format(ResManager.loadKDString("资金组织“%s”未完成出纳初始化。", "SystemStatusCtrolHelper_0", "fi-cas-common"),
                orgName);
    }
}
