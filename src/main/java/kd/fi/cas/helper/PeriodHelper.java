/*
 * Accounting periods of the cash module: a period by id or by org and date, the periods of an
 * org's period type over a date span, the cash initialization of an org with its start and current
 * period, several periods by id, and the order of two periods (by begin date). An org's period type is the type of its
 * cash start period.
 */
package kd.fi.cas.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

public class PeriodHelper {

    private static final String PERIOD_FIELDS = "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate";

    public static DynamicObject getPeriodById(Long periodId) {
        return QueryServiceHelper.queryOne("bd_period", PERIOD_FIELDS, new QFilter[]{new QFilter("id", "=", periodId)});
    }

    /** 出纳初始化 (含启用期间、当前期间), 无初始化时为 null */
    public static DynamicObject getCasInitInfo(Long orgId) {
        return InitCashHelper.getCashInitByOrgs(Collections.singleton(orgId)).get(orgId);
    }

    /** 组织的期间类型: 出纳启用期间的期间类型, 未初始化时为 0 */
    public static long getPeriodTypeId(Long orgId) {
        DynamicObject init = getCasInitInfo(orgId);
        DynamicObject startPeriod = init == null ? null : init.getDynamicObject("startperiod");
        return startPeriod == null ? 0L : startPeriod.getLong("periodtype_id");
    }

    /** 期间类型下的非调整期间, 按开始日期排序 */
    public static DynamicObjectCollection getPeriodList(long periodTypeId) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId).and(new QFilter("isadjustperiod", "=", false));
        return QueryServiceHelper.query("bd_period", PERIOD_FIELDS, filter.toArray(), "begindate");
    }

    /** 日期所在的组织期间, 无时为 null */
    public static DynamicObject getPeriodByDate(Long orgId, Date date) {
        Date day = DateUtils.truncateDate(date);
        for (DynamicObject period : getPeriodList(getPeriodTypeId(orgId))) {
            if (!day.before(period.getDate("begindate")) && !day.after(period.getDate("enddate"))) {
                return period;
            }
        }
        return null;
    }

    /** 各组织与日期区间相交的期间 */
    public static Map<Long, List<DynamicObject>> getPeriodByOrgDate(List<Long> orgIds, Date startDate, Date endDate) {
        Map<Long, List<DynamicObject>> out = new HashMap<>(orgIds.size());
        Date start = DateUtils.truncateDate(startDate);
        for (Long orgId : orgIds) {
            List<DynamicObject> periods = getPeriodList(getPeriodTypeId(orgId));
            periods.removeIf(p -> p.getDate("enddate").before(start) || p.getDate("begindate").after(endDate));
            out.put(orgId, periods);
        }
        return out;
    }

    /**
     * 期初期间: 截止日期 periodEndDate 所在的组织期间, 其为空时取 endDate 所在期间
     */
    public static DynamicObject getBeginPeriodByDate(Long orgId, Date periodEndDate, Date endDate) {
        return getPeriodByDate(orgId, periodEndDate != null ? periodEndDate : endDate);
    }

    public static boolean before(DynamicObject period, DynamicObject other) {
        return period.getDate("begindate").before(other.getDate("begindate"));
    }

    public static boolean after(DynamicObject period, DynamicObject other) {
        return period.getDate("begindate").after(other.getDate("begindate"));
    }

    public static boolean equal(DynamicObject period, DynamicObject other) {
        return period.getDate("begindate").equals(other.getDate("begindate"));
    }

    /** 期间id -> 期间 */
    public static Map<Object, DynamicObject> getPeriodsByIds(Set<Long> periodIds, boolean fromCache) {
        return BusinessDataServiceHelper.loadFromCache("bd_period", new QFilter("id", "in", periodIds).toArray());
    }
}
