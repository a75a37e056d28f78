/*
 * Holds one computed indicator: the item it belongs to, the time range it covers, the moment it
 * was built, and the list of per-organization values. Each strategy's processData appends the ALL
 * row to that list last.
 */
package kd.fi.cas.business.valueindicator.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.fi.cas.business.valueindicator.enums.StatisticsItem;

//统计结果
public class StatisticsResult implements Serializable {
    private static final long serialVersionUID = 8296867086590026047L;

    //统计项
    protected StatisticsItem statisticsItem;
    //统计时间
    protected Date statisticsTime;
    //时间范围
    protected TimeRange timeRange;

    //指标
    private List<IndicatBizArgs> indicateBizList;

    public StatisticsResult(StatisticsItem statisticsItem, TimeRange timeRange, List<IndicatBizArgs> indicateBizList) {
        this.statisticsItem = statisticsItem;
        this.timeRange = timeRange;
        // The statistics time is the moment of construction, not the end of the range;
        // setStatisticsTime can replace it.
        this.statisticsTime = new Date();
        // The list is stored as given, so later changes made by the caller show through
        // getIndicateBizList.
        this.indicateBizList = indicateBizList;
    }



    public StatisticsItem getStatisticsItem() {
        return statisticsItem;
    }

    public void setStatisticsItem(StatisticsItem statisticsItem) {
        this.statisticsItem = statisticsItem;
    }

    public Date getStatisticsTime() {
        return statisticsTime;
    }

    public void setStatisticsTime(Date statisticsTime) {
        this.statisticsTime = statisticsTime;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public List<IndicatBizArgs> getIndicateBizList() {
        return indicateBizList;
    }

    public void setIndicateBizList(List<IndicatBizArgs> indicateBizList) {
        this.indicateBizList = indicateBizList;
    }
}
