/*
 * Computes the sixteen document indicators by handing each item in turn to its own
 * CommStatisticsTask. These are source share, conversion rate, approval timeliness and
 * new-document count, each for payment and receiving, monthly and yearly. Exceptions are caught
 * per item and logged with the item code, so one bad item does not stop the rest. The schedule for
 * all sixteen codes is disabled only after a run in which every item completed without an
 * exception.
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

public class ValueIndicatorStatTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(ValueIndicatorStatTask.class);

    /**
     * 定时统计指标
     */
	private static final List<StatisticsItem> ITEMS = Arrays.asList(
			// [支]单据来源占比
			StatisticsItem.DOCS_CR_SOURCE_PAYMENT_M,
			// [支]单据来源占比(年)
			StatisticsItem.DOCS_CR_SOURCE_PAYMENT_Y,
			// [收]单据来源占比
			StatisticsItem.DOCS_CR_SOURCE_RECEIVING_M,
			// [收]单据来源占比(年)
			StatisticsItem.DOCS_CR_SOURCE_RECEIVING_Y,

			// [支]单据转化率
			StatisticsItem.DOCS_CR_PAYMENT_M,
			// [支]单据转化率(年)
			StatisticsItem.DOCS_CR_PAYMENT_Y,
			// [收]单据转化率
			StatisticsItem.DOCS_CR_RECEIVING_M,
			// [收]单据转化率(年)
			StatisticsItem.DOCS_CR_RECEIVING_Y,

			// [支]单据审批时效性
			StatisticsItem.APPROVAL_TIMELINESS_PAYMENT_M,
			// [支]单据审批时效性(年)
			StatisticsItem.APPROVAL_TIMELINESS_PAYMENT_Y,
			// [收]单据审批时效性
			StatisticsItem.APPROVAL_TIMELINESS_RECEIVING_M,
			// [收]单据审批时效性(年)
			StatisticsItem.APPROVAL_TIMELINESS_RECEIVING_Y,


			// [支]单据新增量
			StatisticsItem.DOCS_ADD_PAYMENT_M,
			// [支]单据新增量(年)
			StatisticsItem.DOCS_ADD_PAYMENT_Y,
			// [收]单据新增量
			StatisticsItem.DOCS_ADD_RECEIVING_M,
			// [收]单据新增量(年)
			StatisticsItem.DOCS_ADD_RECEIVING_Y
	);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOGGER.info("[ValueIndicatorStatTask]begin");
		boolean allSuccess = true;
		for (StatisticsItem item : ITEMS) {
			try {
				CommStatisticsTask task = new CommStatisticsTask();
				StatisticsParam param = task.createStatisticsParam(item);
				task.execute(param);
			} catch (Exception e) {
				// Setting the flag rather than rethrowing keeps the loop going. The error then
				// shows only in the log.
				allSuccess = false;
				LOGGER.error("[ValueIndicatorStatTask]" + item.getCode() + "统计执行失败", e);
			}
		}
		if (allSuccess) {
			// 全部执行成功，禁用调度计划
			boolean disableResult = IndicatBizServiceHelper.disableSchedule(
					ITEMS.stream().map(StatisticsItem::getCode).toArray(String[]::new));
			if (!disableResult) {
				LOGGER.error("禁用指标调度计划失败!");
			}
		}
		LOGGER.info("[ValueIndicatorStatTask]end");
	}
}
