/*
 * One accounting period of an organization, as the balance queries look periods up by org and
 * date.
 */
package kd.fi.cas.business.pojo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgPeriod {

    private final Long orgId;
    private final DynamicObject period;

    public OrgPeriod(Long orgId, DynamicObject period) {
        this.orgId = orgId;
        this.period = period;
    }

    public Long getOrgId() {
        return orgId;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    /** 日期是否落在该期间内 */
    public boolean contains(Date date) {
        return !date.before(period.getDate("begindate")) && !date.after(period.getDate("enddate"));
    }
}
