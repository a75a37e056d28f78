/*
 * Computes, for each organisation and for all organisations together, the percentage of audited or
 * paid bills whose creation date falls after their business date within the time range.
 * executeDatabaseQuery loads the bills, builds two per-organisation counts and joins them.
 * processData then turns each joined row into a percentage and adds one combined row tagged "ALL".
 * The column names totalOrgNumber, orgName, cnt and totalCnt are the contract between the two
 * methods.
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

public class RecordingRatioStrategy extends StatisticsStrategy {

	@Override
	public DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange) {

		// The item code serves as the algo key of the query, and the item's entity name picks the
		// table that is read.
		String algoKey = param.getItem().getCode();
		QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAY.getValue()));
		//bizdate是在时间段内
		qFilter.and("bizdate", ">=", timeRange.getStartTime());
		qFilter.and("bizdate", "<=", timeRange.getEndTime());
		DataSet dataSet = QueryServiceHelper.queryDataSet(
				algoKey,
				param.getItem().getEntityName(),
				"org.number as orgNumber,org.name as orgName, bizdate, createtime",
				new QFilter[]{
						qFilter
				},
				null
		);

		// Numerator: both dates are cut to yyyy-MM-dd text, so the string comparison orders whole
		// days. A bill created on its business date is dropped, so each later recording counts
		// once, per organisation.
		DataSet moleculeDataSet = dataSet.copy()
				.select(new String[]{"orgNumber", "TO_CHAR(bizdate, 'yyyy-MM-dd') as bizDate","TO_CHAR(createtime, 'yyyy-MM-dd') as createDate", "1 as cnt"})
				.filter("bizDate < createDate") //当天记账的不算
				.filter("orgNumber is not null")
				.groupBy(new String[]{"orgNumber"})
				.sum("cnt")
				.finish();

		// Denominator: every bill that has an organisation, counted per organisation number and
		// name.
		DataSet totalDataSet = dataSet
				.select(new String[]{"orgNumber as totalOrgNumber","orgName", "1 as totalCnt"})
				.filter("totalOrgNumber is not null")
				.groupBy(new String[]{"totalOrgNumber","orgName"})
				.sum("totalCnt")
				.finish();

		// The left join keeps organisations that have no late bill; their cnt comes back null and
		// processData reads it as zero.
		DataSet result = totalDataSet
				.leftJoin(moleculeDataSet)
				.on("totalOrgNumber", "orgNumber")
				.select(new String[]{"totalOrgNumber", "orgName","cnt", "totalCnt"})
				.finish();

		// Only the intermediate sets are closed; result is still open and goes to the caller.
		IOUtils.closeAllQuietly(dataSet, moleculeDataSet, totalDataSet);
		return result;

	}

	@Override
	public StatisticsResult processData(DataSet dataSet, StatisticsParam param, TimeRange timeRange) {

		List<IndicatBizArgs> indicateBizList = new ArrayList<>(10);
		String indicateCode = param.getItem().getCode();
		String period = timeRange.getPeriod();

		long rootOrgRecordingCnt = 0; // 记账笔数
		long rootOrgTotalCnt = 0; // 总笔数

		if(dataSet != null) {
			for (Row row : dataSet) {
				String orgNumber = row.getString("totalOrgNumber");
				String orgName = row.getString("orgName");
				long count = row.getLong("cnt") == null ? 0L:row.getLong("cnt"); // 记账笔数
				long totalCount = row.getLong("totalCnt") == null ? 0L:row.getLong("totalCnt"); // 总笔数

				// Divides at four decimals, scales to percent and rounds to two places. For
				// example, cnt 3 and totalCnt 8 give 0.3750, then 37.5000, then 37.50. An
				// organisation with no bills gets 0.
				BigDecimal percentage = totalCount > 0
						? BigDecimal.valueOf(count)
						.divide(BigDecimal.valueOf(totalCount), 4, RoundingMode.HALF_UP)
				        .multiply(new BigDecimal("100"))
						.setScale(2, RoundingMode.HALF_UP)
						: BigDecimal.ZERO;

				indicateBizList.add(new IndicatBizArgs(
						indicateCode,
						period,
						new IndicatBizOrgArgs(orgNumber, orgName, false),
						percentage.toPlainString()
				));

				// Raw counts are summed, not percentages, so the combined row is weighted by bill
				// volume.
				rootOrgRecordingCnt += count;
				rootOrgTotalCnt += totalCount;
			}
		}

		// For example, 1 of 2 bills in one organisation and 0 of 8 in another give 1/10 = 10.00,
		// not the mean 25.00. With no rows at all the value is 0.
		BigDecimal value = rootOrgTotalCnt > 0
				? BigDecimal.valueOf(rootOrgRecordingCnt)
				.divide(BigDecimal.valueOf(rootOrgTotalCnt), 4, RoundingMode.HALF_UP)
				.multiply(new BigDecimal("100"))
				.setScale(2, RoundingMode.HALF_UP)
				: BigDecimal.ZERO;

		// The combined row uses the fixed number and name ALL with the root flag true, while every
		// per-organisation row passes false.
		indicateBizList.add(new IndicatBizArgs(indicateCode, period, new IndicatBizOrgArgs("ALL", "ALL", true), value.toPlainString()));


		return new StatisticsResult(param.getItem(), timeRange, indicateBizList);
	}

}
