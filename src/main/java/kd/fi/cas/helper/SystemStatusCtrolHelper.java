/*
 * System status of the cash module per org, kept on its cash initialisation: the exchange rate
 * table the org converts with, and whether the cash initialization (cas_cashmgtinit) is finished.
 */
package kd.fi.cas.helper;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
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
}
