/*
 * Defines the fixed flow every indicator computation follows. It runs an optional pre-check, reads
 * the item's pending periods from the indicator schedule and turns them into month or year time
 * ranges. It then picks a strategy, runs it, pushes the values and clears the periods that were
 * pushed. execute is final, so subclasses can change only the protected steps. The ranges travel
 * through the StatisticsParam: getTimeRanges stores them there and the strategy reads them back,
 * so that call must come first. Any exception is logged and rethrown to the calling scheduled
 * task.
 */
package kd.fi.cas.business.valueindicator.biz;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.valueindicator.dto.StatisticsParam;
import kd.fi.cas.business.valueindicator.dto.StatisticsResult;
import kd.fi.cas.business.valueindicator.dto.TimeRange;
import kd.fi.cas.business.valueindicator.enums.StatisticsItem;
import kd.fi.cas.util.EmptyUtil;

/**
 * 指标统计抽象类
 */
public abstract class AbstractStatisticsTask {

    private static final Log LOGGER = LogFactory.getLog(AbstractStatisticsTask.class);

    /**
     * 执行统计
     * <p>
     * 基本流程：
     * <pre>
     * 前置检查->>>获取指标的执行时间段或需要统计的时间范围-->>>组装统计策略-->>>执行统计-->>>推送结果数据
     * </pre>
     *
     * @param param 参数
     */
    public final void execute(StatisticsParam param) {
        long startTime = System.currentTimeMillis();
        StatisticsItem item = param.getItem();
        try {
            LOGGER.info("[StatisticsTask]开始执行统计任务[{}]", item.getCode());
            // 前置检查
            if (!preCheck(param)) {
                return;
            }
            // 获取需要统计的时间范围
            List<TimeRange> timeRanges = this.getTimeRanges(param);
            LOGGER.info("[StatisticsTask]需要统计的时间范围：{}", JSON.toJSONString(timeRanges));
            if (timeRanges.isEmpty()) {
                return;
            }
            // 创建策略
            StatisticsStrategy strategy = this.createStatisticsStrategy(param);
            // The factory returns null for items it has no case for, so such an item is skipped
            // without an error.
            if (strategy == null) {
                return;
            }
            // 执行统计
            List<StatisticsResult> results = doStatistics(param, strategy);
            // 推送结果数据
            this.pushStatisticsByItem(item, results);
        } catch (Exception e) {
            // Rethrowing lets the scheduled task clear its all-success flag for this item.
            LOGGER.error("[StatisticsTask]统计任务[" + item.getCode() + "]执行失败", e);
            // 抛出异常，外部决策是否中断执行
            throw e;
        }
        // Reached only on a full run; the early returns above skip this timing log.
        LOGGER.info("[StatisticsTask]统计任务[{}]完成，耗时：{}", item.getCode(), (System.currentTimeMillis() - startTime));
    }

    /**
     * 创建统计参数
     *
     * @param item 指标
     * @return 统计参数
     */
    public abstract StatisticsParam createStatisticsParam(StatisticsItem item);

    /**
     * 前置检查
     * <p>
     * <pre>
     * 如果前置检查不通过，则中止当前任务的执行
     * </pre>
     *
     * @param param 统计参数
     * @return 是否通过
     */
    protected boolean preCheck(StatisticsParam param) {
        return true;
    }

    /**
     * 创建统计策略
     *
     * @param param 统计参数
     * @return 统计策略
     */
    protected StatisticsStrategy createStatisticsStrategy(StatisticsParam param) {
        return StatisticsStrategyFactory.getStrategy(param.getItem());
    }


    /**
     * 查询指标 <p>指标待执行的时间段（如：2021-01） , 来自指标调度的指标执行时间</p>
     *
     * @param param 参数
     * @return 指标->时间段
     */
    protected Map<String, String[]> queryTimeRanges(StatisticsParam param) {
        // Asks for the one item code only; getTimeRanges then looks up just that code in the
        // reply.
        return IndicatBizServiceHelper.getIndicatPeriodRange(new String[]{param.getItem().getCode()});
    }


    /**
     * 获取统计的时间段
     * <p>
     * <p>需要根据指标调度的执行设置，获取指标的执行时间，间接的获取执行期间</p>
     * <p>
     * <pre>
     * 如果没有需要执行的时间段<br>
     *      = 无需统计
     * </pre>
     *
     * @param param 请求参数
     * @return 统计的时间范围
     * @see TimeRange
     */
    public List<TimeRange> getTimeRanges(StatisticsParam param) {

        List<TimeRange> timeRanges = new ArrayList<>(10);
        String itemCode = param.getItem().getCode();
        // 查询指标调度计划的执行时间段
        Map<String, String[]> periodMap = this.queryTimeRanges(param);
        // A null reply, a missing key or an empty array all yield an empty list, which makes
        // execute stop.
        if (periodMap != null && periodMap.containsKey(itemCode)) {
            String[] periods = periodMap.get(itemCode);
            if (EmptyUtil.isNoEmpty(periods)) {
                // Blank period strings are dropped. Periods whose format is neither yyyy nor
                // yyyy-MM come back null and are dropped too.
                Arrays.stream(periods).filter(EmptyUtil::isNoEmpty).forEach(period -> {
                    TimeRange timeRange = this.createTimeRange(period);
                    if (timeRange != null) {
                        timeRanges.add(timeRange);
                    }
                });
            }
        }
        // 设定自定义时间范围
        param.setTimeRanges(timeRanges);
        return timeRanges;
    }

    /**
     * 创建时间范围
     * <p>
     * 根据时间段字符串创建对应的时间范围对象
     *
     * @param period 时间段字符串，格式为yyyy-MM或yyyy
     * @return 时间范围对象，如果格式段数不符则返回null
     */
    private TimeRange createTimeRange(String period) {
        // Splits on the dash: "2021-01" gives two parts and a month range, and "2021" gives one
        // part and a year range. Any other part count returns null. Non-numeric parts throw
        // NumberFormatException out of execute.
        String[] dateNum = period.split("-");
        TimeRange timeRange = null;
        if (dateNum.length == 2) {
            // 月度范围
            timeRange = this.createMonthRange(Integer.parseInt(dateNum[0]), Integer.parseInt(dateNum[1]));
        } else if (dateNum.length == 1) {
            // 年度范围
            timeRange = this.createYearRange(Integer.parseInt(dateNum[0]));
        }
        if (timeRange != null) {
            // The raw period string is kept on the range so the cleanup after a push can name
            // exactly the period that was computed.
            timeRange.setPeriod(period);
        }
        return timeRange;
    }

    /**
     * 创建月度时间范围
     *
     * @param year  年份
     * @param month 月份
     * @return 月度时间范围
     */
    private TimeRange createMonthRange(int year, int month) {
        // Both ends use the system default zone; for "2021-02" the range runs from Feb 1 00:00:00
        // to Feb 28 23:59:59. A month outside 1 to 12 makes LocalDate.of throw.
        LocalDateTime startTime = LocalDate.of(year, month, 1).atStartOfDay();
        LocalDateTime endTime = LocalDate.of(year, month, 1)
                .with(TemporalAdjusters.lastDayOfMonth())
                .atTime(23, 59, 59);
        TimeRange range = new TimeRange();
        range.setStartTime(Date.from(startTime.atZone(ZoneId.systemDefault()).toInstant()));
        range.setEndTime(Date.from(endTime.atZone(ZoneId.systemDefault()).toInstant()));
        return range;
    }

    /**
     * 创建年度时间范围
     * <p>当年的范围截止到本月月末</p>
     *
     * @param year 年份
     * @return 年度时间范围
     */
    private TimeRange createYearRange(int year) {
        LocalDateTime startTime = LocalDateTime.of(year, 1, 1, 0, 0, 0);
        LocalDateTime endTime;
        // For the current year the range ends on the last day of the current month, not Dec 31. If
        // now falls in May, the year covers Jan 1 00:00:00 to May 31 23:59:59. Any other year,
        // past or future, runs to Dec 31 23:59:59.
        if (year == Year.now().getValue()) {
            endTime = LocalDate.now().with(TemporalAdjusters.lastDayOfMonth()).atTime(23, 59, 59);
        } else {
            endTime = LocalDate.of(year, 12, 31).atTime(23, 59, 59);
        }
        TimeRange range = new TimeRange();
        range.setStartTime(Date.from(startTime.atZone(ZoneId.systemDefault()).toInstant()));
        range.setEndTime(Date.from(endTime.atZone(ZoneId.systemDefault()).toInstant()));
        return range;
    }

    /**
     * 执行统计
     *
     * @param param    统计参数
     * @param strategy 统计策略
     * @return 统计结果
     */
    protected List<StatisticsResult> doStatistics(StatisticsParam param, StatisticsStrategy strategy) {
        return strategy.executeStatistics(param);
    }


    /**
     * 推送结果数据
     *
     * @param item    指标
     * @param results 统计结果
     */
    protected void pushStatisticsByItem(StatisticsItem item, List<StatisticsResult> results) {
        // Nothing pushed means nothing cleaned, so the item's periods stay pending in the
        // schedule.
        if (results == null || results.isEmpty()) {
            // 统计结果为空,无需推送
            return;
        }
        List<IndicatBizArgs> indicatorData = new ArrayList<>(10);
        // Each result may carry several IndicatBizArgs; all periods of the item go out in one push
        // call.
        results.forEach(result -> indicatorData.addAll(result.getIndicateBizList()));
        // 推送数据
        boolean pushResult = IndicatBizServiceHelper.pushIndicatData(indicatorData);
        if (pushResult) {
            // 推送成功
            Map<String, String[]> cleanIndicatePeriodRange = getCleanIndicatePeriodRange(results);
            LOGGER.info("[StatisticsTask]统计任务[{}]数据推送成功，共{}个时间维度数据，值为：{}", item.getCode(), EmptyUtil.isNoEmpty(results) ? results.size() : 0,
                    SerializationUtils.toJsonString(cleanIndicatePeriodRange));
            // 清空指标调度计划的已经执行完成的时间段
            boolean cleanResult = IndicatBizServiceHelper.cleanIndicatPeriodRange(cleanIndicatePeriodRange);
            if (!cleanResult) {
                // A failed clean throws after the data was already pushed, so the data stays
                // pushed while its periods stay pending.
                throw new KDBizException("[StatisticsTask][" + item.getCode() + "]cleanIndicatPeriodRange error");
            }
        } else {
            throw new KDBizException("[StatisticsTask][" + item.getCode() + "]pushIndicatData error");
        }
    }

    /**
     * 根据指标的执行结果获取需要清理的指标时间段
     *
     * @param results 统计结果
     * @return 指标->时间段
     */
    private Map<String, String[]> getCleanIndicatePeriodRange(List<StatisticsResult> results) {
        // Groups periods by the result's item code. Two results for item X with periods "2021-01"
        // and "2021-02" give {X: ["2021-01", "2021-02"]}. Results with the same period keep both
        // entries.
        return results.stream().collect(Collectors.groupingBy(
                res -> res.getStatisticsItem().getCode(),
                Collectors.mapping(
                        res -> res.getTimeRange().getPeriod(),
                        Collectors.collectingAndThen(
                                Collectors.toList(),
                                list -> list.toArray(new String[0])
                        )
                )
        ));
    }
}
