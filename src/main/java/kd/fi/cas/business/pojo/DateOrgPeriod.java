/*
 * The periods of one organization together with the span they cover, from the earliest begin
 * date to the latest end date.
 */
package kd.fi.cas.business.pojo;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DateOrgPeriod {

    private final Long orgId;
    private final List<DynamicObject> periods;
    private final Date beginDate;
    private final Date endDate;

    public DateOrgPeriod(Long orgId, List<DynamicObject> periods, Date beginDate, Date endDate) {
        this.orgId = orgId;
        this.periods = periods;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public Long getOrgId() {
        return orgId;
    }

    public List<DynamicObject> getPeriods() {
        return periods;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
