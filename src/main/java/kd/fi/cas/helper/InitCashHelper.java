/*
 * Cash initialisation of orgs (cas_cashmgtinit, one record per org: org, standardcurrency = base
 * currency, exratetable, startdate = first day the cash books run, periodtype, startperiod,
 * currentperiod, isfinishinit, ...).
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitCashHelper {

    /** 出纳初始化: org id -> its cash init record; orgs without one are absent. */
    public static Map<Long, DynamicObject> getCashInitByOrgs(Set<Long> orgIds) {
        Map<Long, DynamicObject> inits = new HashMap<>();
        DynamicObject[] found = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org,standardcurrency,exratetable,startdate,periodtype,startperiod,currentperiod,isfinishinit",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        for (DynamicObject init : found) {
            inits.put(DynamicObjectHelper.getPk(init, "org"), init);
        }
        return inits;
    }
}
