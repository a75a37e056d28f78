/*
 * Computes, for each organisation and for all organisations, the average number of days between
 * business date and creation date. It covers audited or paid bills that were recorded after their
 * business date. executeDatabaseQuery narrows the bills to those late recordings, sums the day
 * gaps and counts the bills per organisation, then joins both results. processData divides gap by
 * count for each row and for the totals, adding a combined row tagged "ALL". Both methods rely on
 * the column names totalOrgNumber, orgName, diffDay and totalCnt.
 */
package kd.fi.cas.business.valueindicator.strategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.valueindicator.biz.StatisticsStrategy;
import kd.fi.cas.business.valueindicator.dto.StatisticsParam;
import kd.fi.cas.business.valueindicator.dto.StatisticsResult;
import kd.fi.cas.business.valueindicator.dto.TimeRange;
import kd.fi.cas.enums.BillStatusEnum;

public class RecordingTimeStrategy extends StatisticsStrategy {

	@Override
	public DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange) {

		String algoKey = param.getItem().getCode();
		QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAY.getValue()));
		//bizdate是在时间段内
		qFilter.and("bizdate", ">=", timeRange.getStartTime());
		qFilter.and("bizdate", "<=", timeRange.getEndTime());
		// The same-day filter is applied before both aggregations below, so the averages are taken
		// over late bills only. Dates as yyyy-MM-dd text compare in day order.
		DataSet dataSet = QueryServiceHelper.queryDataSet(
				algoKey,
				param.getItem().getEntityName(),
				"org.number as orgNumber,org.name as orgName, bizdate, createtime",
				new QFilter[]{
						qFilter
				},
				null
		).select(new String[]{"orgNumber","orgName", "TO_CHAR(bizdate, 'yyyy-MM-dd') as bizDate", "TO_CHAR(createtime, 'yyyy-MM-dd') as createDate"})
		.filter("orgNumber is not null")
		.filter("bizDate < createDate"); //当天记账的不算

		// The day gap of each bill comes from DATEDIF on the two reparsed dates and is summed per
		// organisation number.
		DataSet moleculeDataSet = dataSet.copy()
				.addField("DATEDIF(TO_DATE(bizDate, 'yyyy-MM-dd'), TO_DATE(createDate, 'yyyy-MM-dd'), 'D')", "diffDay")
				.groupBy(new String[]{"orgNumber"})
				.sum("diffDay")
				.finish();
		//计算非当天记账的单据数量
		DataSet totalDataSet = dataSet
				.select(new String[]{"orgNumber as totalOrgNumber","orgName", "1 as totalCnt"})
				.groupBy(new String[]{"totalOrgNumber","orgName"})
				.sum("totalCnt")
				.finish();
		//合并数据
		DataSet result = totalDataSet
				.leftJoin(moleculeDataSet)
				.on("totalOrgNumber", "orgNumber")
				.select(new String[]{"totalOrgNumber", "orgName", "diffDay", "totalCnt"})
				.finish();

		// Only the intermediate sets are closed; the joined result stays open for processData. The
		// left join keeps every organisation from the count side, and any missing diffDay is read
		// as zero later.
		IOUtils.closeAllQuietly(dataSet, moleculeDataSet, totalDataSet);
		return result;
	}

	@Override
	public StatisticsResult processData(DataSet dataSet, StatisticsParam param, TimeRange timeRange) {
		List<IndicatBizArgs> indicateBizList = new ArrayList<>(10);
		String indicateCode = param.getItem().getCode();
		String period = timeRange.getPeriod();
		long totalDiffDay = 0L;
		long totalCount = 0L;

		if(dataSet != null) {
			for (Row row : dataSet) {
				String orgNumber = row.getString("totalOrgNumber");
				String orgName = row.getString("orgName");
				// A null day sum or count is read as 0, so such a row yields an average of 0
				// rather than failing.
				long diffDay = row.getLong("diffDay") == null ? 0L : row.getLong("diffDay");
				long count = row.getLong("totalCnt") == null ? 0L : row.getLong("totalCnt");

				// Average gap per organisation at two decimals, HALF_UP. For example, gaps of 3, 1
				// and 2 days give 6 / 3 = 2.00.
				BigDecimal avgDiffDay = count > 0
						? BigDecimal.valueOf(diffDay)
						.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP)
						: BigDecimal.ZERO;

				indicateBizList.add(new IndicatBizArgs(
						indicateCode,
						period,
						new IndicatBizOrgArgs(orgNumber, orgName, false),
						avgDiffDay.toPlainString()
				));

				// Gaps and counts are summed across organisations, so the combined average is
				// weighted by bill count. For example, 6 days over 3 bills plus 10 over 2 gives 16
				// / 5 = 3.20.
				totalDiffDay += diffDay;
				totalCount += count;
			}
		}

		// With no late bills at all the combined value is 0.
		BigDecimal value = totalCount > 0
				? BigDecimal.valueOf(totalDiffDay).divide(BigDecimal.valueOf(totalCount), 2, RoundingMode.HALF_UP)
				: BigDecimal.ZERO;

		// 根组织
		indicateBizList.add(new IndicatBizArgs(indicateCode, period, new IndicatBizOrgArgs("ALL", "ALL", true), value.toPlainString()));

		return new StatisticsResult(param.getItem(), timeRange, indicateBizList);
	}

}
