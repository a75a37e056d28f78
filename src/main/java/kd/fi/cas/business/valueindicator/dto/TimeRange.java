/*
 * One period to compute: its start and end times and the period text ("2021-01" or "2021") that
 * the indicator schedule named.
 */
package kd.fi.cas.business.valueindicator.dto;

import java.io.Serializable;
import java.util.Date;

//时间范围
public class TimeRange implements Serializable {
    private static final long serialVersionUID = 1L;

    //开始时间
    private Date startTime;
    //结束时间
    private Date endTime;
    //时间段
    private String period;

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }
}
