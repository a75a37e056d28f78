/*
 * System status of the cash module per org, kept on its cash initialisation: the exchange rate
 * table the org converts with, whether the cash initialization (cas_cashmgtinit) is finished, the
 * status records of several orgs (keyed by the org id as text), the current period, whether the
 * cash module is enabled for an org (it has its cash initialisation), and the message for an org
 * that has not been initialised.
 */
package kd.fi.cas.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemStatusCtrolHelper {

    /** 组织的汇率表, or null when the org has no cash initialisation or no table. */
    public static DynamicObject getExrateTable(Long orgId) {
        DynamicObject init = InitCashHelper.getCashInitByOrgs(Collections.singleton(orgId)).get(orgId);
        return init == null ? null : init.getDynamicObject("exratetable");
    }

    /** 出纳是否已结束初始化 */
    public static boolean isFinishInit(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("isfinishinit", "=", true));
        return QueryServiceHelper.exists("cas_cashmgtinit", filter.toArray());
    }

    /** 组织id(字符串) -> 出纳初始化 (启用期间、当前期间) */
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

    /** 出纳是否已启用 (组织有出纳初始化) */
    public static boolean isInitEnable(Long orgId) {
        return orgId != null && InitCashHelper.getCashInitByOrgs(Collections.singleton(orgId)).containsKey(orgId);
    }

    public static String getNotInitMsg(String orgName) {
        return String.format(ResManager.loadKDString("资金组织“%s”未完成出纳初始化。", "SystemStatusCtrolHelper_0", "fi-cas-common"),
                orgName);
    }
}
