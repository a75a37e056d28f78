/*
 * The cash-management initialisation of orgs (cas_cashmgtinit): start period, current period,
 * period type, standard currency and whether initialisation is finished, one record per org.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitCashHelper {

    public static final String ENTITY = "cas_cashmgtinit";

    /** 组织id -> 出纳初始化 */
    public static Map<Long, DynamicObject> getCashInitByOrgs(Set<Long> orgIds) {
        Map<Long, DynamicObject> out = new HashMap<>();
        DynamicObject[] inits = BusinessDataServiceHelper.load(ENTITY,
                "org,startperiod,currentperiod,periodtype,standardcurrency,isfinishinit",
                new QFilter("org", "in", orgIds).toArray());
        for (DynamicObject init : inits) {
            out.put(DynamicObjectHelper.getPk(init, "org"), init);
        }
        return out;
    }
}
