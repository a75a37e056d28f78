/*
 * Base for one indicator computation. executeStatistics runs a query step and a processing step
 * for each time range stored in the param and collects one result per range. Subclasses supply
 * both steps.
 */
package kd.fi.cas.business.valueindicator.biz;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.io.IOUtils;
import kd.fi.cas.business.valueindicator.dto.StatisticsParam;
import kd.fi.cas.business.valueindicator.dto.StatisticsResult;
import kd.fi.cas.business.valueindicator.dto.TimeRange;

/**
 * 统计策略
 */
public abstract class StatisticsStrategy {

    /**
     * 全组织，使用此值作为key
     */
    public static final String ROOT_ORG_NAME = "ALL";

    /**
     * 执行统计
     *
     * @param param 参数
     * @return 统计结果
     */
    public final List<StatisticsResult> executeStatistics(StatisticsParam param) {
        // 遍历多个时间范围，执行数据库查询和数据处理
        List<StatisticsResult> results = new ArrayList<>(10);
        // An empty range list gives an empty result list, which the push step then skips.
        for (TimeRange timeRange : param.getTimeRanges()) {
            DataSet data = executeDatabaseQuery(param, timeRange);
            StatisticsResult result;
            try {
                result = processData(data, param, timeRange);
            } finally {
                // The DataSet is closed right after processData returns, so processData must finish
                // reading it there and cannot keep it.
                IOUtils.closeAllQuietly(data);
            }
            // Results follow the order of the time ranges.
            results.add(result);
        }
        return results;
    }

    /**
     * 执行数据库查询
     *
     * @param param     参数
     * @param timeRange 需要统计的时间范围
     * @return 结果
     */
    protected abstract DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange);

    /**
     * 处理数据,得到统计结果
     *
     * @param data      数据
     * @param param     参数
     * @param timeRange 需要统计的时间范围
     * @return 统计结果
     */
    protected abstract StatisticsResult processData(DataSet data, StatisticsParam param, TimeRange timeRange);
}
