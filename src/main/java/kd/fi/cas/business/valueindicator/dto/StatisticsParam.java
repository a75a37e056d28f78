/*
 * The parameters of one indicator computation: the item, and the time ranges that
 * AbstractStatisticsTask.getTimeRanges stores for the strategy to read back.
 */
package kd.fi.cas.business.valueindicator.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.cas.business.valueindicator.enums.StatisticsItem;

//统计参数
public class StatisticsParam implements Serializable {
    private static final long serialVersionUID = 1L;

    //统计项
    private final StatisticsItem item;
    //统计时间范围
    private List<TimeRange> timeRanges = new ArrayList<>(10);

    public StatisticsParam(StatisticsItem item) {
        this.item = item;
    }

    public StatisticsItem getItem() {
        return item;
    }

    public List<TimeRange> getTimeRanges() {
        return timeRanges;
    }

    public void setTimeRanges(List<TimeRange> timeRanges) {
        this.timeRanges = timeRanges;
    }
}
