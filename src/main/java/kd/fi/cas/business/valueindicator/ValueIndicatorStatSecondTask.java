/*
 * Runs the twelve cashier-timeliness indicator items one after another, each through a fresh
 * CommStatisticsTask, so every item is queried, computed and pushed on its own. A failure in one
 * item is logged and swallowed, and the later items still run. Only when no item threw does the
 * task ask the indicator service to disable the schedule for all twelve codes at once. Any failure
 * leaves that schedule untouched.
 */
package kd.fi.cas.business.valueindicator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.cas.business.valueindicator.biz.CommStatisticsTask;
import kd.fi.cas.business.valueindicator.dto.StatisticsParam;
import kd.fi.cas.business.valueindicator.enums.StatisticsItem;

public class ValueIndicatorStatSecondTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(ValueIndicatorStatSecondTask.class);

    /**
     * 定时统计指标
     */
    private static final List<StatisticsItem> ITEMS = Arrays.asList(
            // [支]出纳工作及时性
            StatisticsItem.DOCS_TIMELINESS_PAYMENT_M,
            // [支]出纳工作及时性(年)
            StatisticsItem.DOCS_TIMELINESS_PAYMENT_Y,
            // [收]出纳工作及时性
            StatisticsItem.DOCS_TIMELINESS_RECEIVING_M,
            // [收]出纳工作及时性(年)
            StatisticsItem.DOCS_TIMELINESS_RECEIVING_Y,

            // [支]出纳工作支票相关及时性
            StatisticsItem.DOCS_TIMELINESS_SUPTIME_PAYMENT_M,
            // [支]出纳工作支票相关及时性(年)
            StatisticsItem.DOCS_TIMELINESS_SUPTIME_PAYMENT_Y,
            // [收]出纳工作支票相关及时性
            StatisticsItem.DOCS_TIMELINESS_SUPTIME_RECEIVING_M,
            // [收]出纳工作支票相关及时性(年)
            StatisticsItem.DOCS_TIMELINESS_SUPTIME_RECEIVING_Y,

            // [支]出纳工作同步现金日记账及时性
            StatisticsItem.DOCS_TIMELINESS_SQ_PAYMENT_M,
            // [支]出纳工作同步现金日记账及时性(年)
            StatisticsItem.DOCS_TIMELINESS_SQ_PAYMENT_Y,
            // [收]出纳工作同步现金日记账及时性
            StatisticsItem.DOCS_TIMELINESS_SQ_RECEIVING_M,
            // [收]出纳工作同步现金日记账及时性(年)
            StatisticsItem.DOCS_TIMELINESS_SQ_RECEIVING_Y
    );

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("[ValueIndicatorStatSecondTask]begin");
        // Stays true unless some item throws. An item that returns early because it has no pending
        // periods or no strategy still counts as a success.
        boolean allSuccess = true;
        for (StatisticsItem item : ITEMS) {
            try {
                // A new task object per item carries no state over from the previous item. The
                // param it builds holds only the item until getTimeRanges fills in its periods.
                CommStatisticsTask task = new CommStatisticsTask();
                StatisticsParam param = task.createStatisticsParam(item);
                task.execute(param);
            } catch (Exception e) {
                allSuccess = false;
                LOGGER.error("[ValueIndicatorStatSecondTask]" + item.getCode() + "统计执行失败", e);
            }
        }
        if (allSuccess) {
            // 全部执行成功，禁用调度计划
            boolean disableResult = IndicatBizServiceHelper.disableSchedule(
                    ITEMS.stream().map(StatisticsItem::getCode).toArray(String[]::new));
            // A failed disable is only logged, not thrown, so execute still ends normally.
            if (!disableResult) {
                LOGGER.error("禁用指标调度计划失败!");
            }
        }
        LOGGER.info("[ValueIndicatorStatSecondTask]end");
    }
}
