/*
 * A concrete statistics task that keeps every default step of the base flow and only builds a
 * StatisticsParam wrapping the given item.
 */
package kd.fi.cas.business.valueindicator.biz;

import kd.fi.cas.business.valueindicator.dto.StatisticsParam;
import kd.fi.cas.business.valueindicator.enums.StatisticsItem;

/**
 * 统计任务
 * <p>简单的任务,直接执行即可,无需重写</p>
 */
public class CommStatisticsTask extends AbstractStatisticsTask {


    /**
     * 创建统计参数
     *
     * @param item 指标
     * @return 统计参数
     */
    @Override
    public StatisticsParam createStatisticsParam(StatisticsItem item) {
        return new StatisticsParam(item);
    }
}
