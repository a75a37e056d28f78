/*
 * Accounting periods (bd_period: periodtype, begindate, enddate) of the cashier: by id, several
 * ids at once, and the period of an org's period type that holds a date.
 */
package kd.fi.cas.helper;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodHelper {

    public static final String ENTITY = "bd_period";

    public static DynamicObject getPeriodById(Long periodId) {
        return periodId == null ? null : BusinessDataServiceHelper.loadSingle(periodId, ENTITY);
    }

    public static Map<Object, DynamicObject> getPeriodsByIds(Set<Long> periodIds, boolean fromCache) {
        return BusinessDataServiceHelper.loadFromCache(ENTITY, new QFilter("id", "in", periodIds).toArray());
    }

    /** 组织出纳期间类型下包含该日期的期间, 没有时为 null */
    public static DynamicObject getPeriodByDate(Long orgId, Date date) {
        DynamicObject init = InitCashHelper.getCashInitByOrgs(Collections.singleton(orgId)).get(orgId);
        if (init == null || init.getDynamicObject("periodtype") == null || date == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", init.getDynamicObject("periodtype").getPkValue())
                .and("begindate", "<=", date).and("enddate", ">=", date);
        DynamicObject[] periods = BusinessDataServiceHelper.load(ENTITY, "id,begindate,enddate,periodtype", filter.toArray());
        return periods.length == 0 ? null : periods[0];
    }
}
