/*
 * Computes, per organization and overall, the percentage of audited or paid bills in the bizdate
 * range that carry a source bill type. executeDatabaseQuery builds a numerator set of bills with a
 * usable type and a total set of all bills, both grouped by org number, and left-joins them.
 * processData converts each joined row into a percentage and accumulates the raw counts for the
 * ALL row.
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

/**
 * 单据转化率（%）
 */
public class ConvertRateStrategy extends StatisticsStrategy {

    @Override
    public DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange) {
        QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAY.getValue()));
        qFilter.and("bizdate", ">=", timeRange.getStartTime());
        qFilter.and("bizdate", "<=", timeRange.getEndTime());
        String itemKey = param.getItem().getCode();
        DataSet dataSet = QueryServiceHelper.queryDataSet(itemKey,
                param.getItem().getEntityName(),
                "org.number as orgNumber,org.name as orgName,sourcebilltype as type, 1 as cnt",
                new QFilter[]{qFilter}, null);

        // A type counts only when it is not null, not an empty string and not a single space; sum
        // adds up the cnt column of 1s that the query selects.
        DataSet moleculeDataSet = dataSet.copy().filter("orgNumber is not null")
                .filter("type is not null and type != '' and type != ' '")
                .groupBy(new String[]{"orgNumber"})
                .sum("cnt")
                .finish();

        DataSet totalDataSet = dataSet.select(new String[]{"orgNumber as totalOrgNumber", "orgName", "1 as totalCnt"})
                .filter("totalOrgNumber is not null")
                .groupBy(new String[]{"totalOrgNumber", "orgName"})
                .sum("totalCnt")
                .finish();

        // The left join keeps orgs that have no sourced bill at all; for those orgs, cnt is null
        // in the joined row.
        DataSet result = totalDataSet
                .leftJoin(moleculeDataSet).on("totalOrgNumber", "orgNumber")
                .select(new String[]{"totalOrgNumber", "orgName", "cnt", "totalCnt"})
                .finish();

        // Closing the inputs after finish leaves only the returned set open, and the caller owns
        // that set.
        IOUtils.closeAllQuietly(dataSet, moleculeDataSet, totalDataSet);
        return result;
    }

    @Override
    public StatisticsResult processData(DataSet dataSet, StatisticsParam param, TimeRange timeRange) {
        List<IndicatBizArgs> indicateBizList = new ArrayList<>(10);
        String indicateCode = param.getItem().getCode();
        String period = timeRange.getPeriod();

        long rootSourceBillTypeNotNullCnt = 0L;
        long rootOrgTotalCnt = 0L;
        if (dataSet != null) {
            for (Row r : dataSet) {
                // A null count from the join becomes 0, which gives 0.00 for that org.
                long count = r.getLong("cnt") == null ? 0 : r.getLong("cnt");
                long totalCount = r.getLong("totalCnt") == null ? 0 : r.getLong("totalCnt");

                // The ratio is rounded to four places and then scaled to a two-place percentage.
                // For example, 3 sourced bills out of 7 give 0.4286, then 42.86. A zero total
                // yields 0.
                BigDecimal percentage = totalCount > 0 ?
                        BigDecimal.valueOf(count).divide(BigDecimal.valueOf(totalCount), 4, RoundingMode.HALF_UP)
                                .multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;


                indicateBizList.add(new IndicatBizArgs(indicateCode, period,
                        new IndicatBizOrgArgs(r.getString("totalOrgNumber"), r.getString("orgName"), false),
                        percentage.toPlainString()));

                rootSourceBillTypeNotNullCnt += count;
                rootOrgTotalCnt += totalCount;
            }
        }

        // ALL divides the summed counts rather than averaging the org percentages. For example,
        // orgs at 1 of 2 and 9 of 10 give 10 of 12, which is 83.33, not 70.00.
        BigDecimal value = rootOrgTotalCnt > 0 ?
                BigDecimal.valueOf(rootSourceBillTypeNotNullCnt).divide(BigDecimal.valueOf(rootOrgTotalCnt), 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;

        indicateBizList.add(new IndicatBizArgs(indicateCode, period,
                new IndicatBizOrgArgs("ALL", "ALL", true), value.toPlainString()));
        return new StatisticsResult(param.getItem(), timeRange, indicateBizList);
    }
}
