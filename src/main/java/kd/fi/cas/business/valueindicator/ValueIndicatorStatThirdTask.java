/*
 * Drives the eight compliance and e-ticket indicator items through the shared statistics flow, one
 * CommStatisticsTask per item, in the order of ITEMS. Each item's exception is caught and logged
 * with its code so the remaining items still run. When all eight get through without throwing, the
 * schedule is disabled for their codes in a single service call. A false reply from that call is
 * only logged.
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

public class ValueIndicatorStatThirdTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(ValueIndicatorStatThirdTask.class);

    /**
     * 定时统计指标
     */
    private static final List<StatisticsItem> ITEMS = Arrays.asList(
            // [支]业务单据合规率
            StatisticsItem.DOCS_COMPLIANCE_PAYMENT_M,
            // [支]业务单据合规率(年)
            StatisticsItem.DOCS_COMPLIANCE_PAYMENT_Y,
            // [支]付款单不一致笔数
            StatisticsItem.DOCS_COMPLIANCE_INCONSISTENT_PAYMENT_M,
            // [支]付款单不一致笔数(年)
            StatisticsItem.DOCS_COMPLIANCE_INCONSISTENT_PAYMENT_Y,

            // [支]电票回流及时性
            StatisticsItem.TC_RECEIVE_CLAIM_TIME_M,
            // [支]电票回流及时性(年)
            StatisticsItem.TC_RECEIVE_CLAIM_TIME_Y,
            // [收]电票处理合规性
            StatisticsItem.TC_RECEIVE_CLAIM_PROPORTION_M,
            // [收]电票处理合规性(年)
            StatisticsItem.TC_RECEIVE_CLAIM_PROPORTION_Y
    );

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("[ValueIndicatorStatThirdTask]begin");
        boolean allSuccess = true;
        // These items map to four different strategies in StatisticsStrategyFactory, yet they
        // share this loop. The task itself never sees which strategy an item uses.
        for (StatisticsItem item : ITEMS) {
            try {
                CommStatisticsTask task = new CommStatisticsTask();
                StatisticsParam param = task.createStatisticsParam(item);
                task.execute(param);
            } catch (Exception e) {
                allSuccess = false;
                LOGGER.error("[ValueIndicatorStatThirdTask]" + item.getCode() + "统计执行失败", e);
            }
        }
        // One failed item is enough to skip disabling, so the schedule for all eight codes stays
        // as it was, not just the failing one.
        if (allSuccess) {
            // 全部执行成功，禁用调度计划
            boolean disableResult = IndicatBizServiceHelper.disableSchedule(
                    ITEMS.stream().map(StatisticsItem::getCode).toArray(String[]::new));
            if (!disableResult) {
                LOGGER.error("禁用指标调度计划失败!");
            }
        }
        LOGGER.info("[ValueIndicatorStatThirdTask]end");
    }
}
