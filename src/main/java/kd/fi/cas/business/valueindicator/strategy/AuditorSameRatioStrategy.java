/*
 * Computes, per organization and overall, the percentage of audited or paid bills in the bizdate
 * range whose creator is also the auditor. It counts the opposite case, where creator differs from
 * auditor, against each org's total and reports one minus that ratio. executeDatabaseQuery builds
 * both counts from one query and left-joins them by org number. processData turns each joined row
 * into a percentage and sums the raw counts for the ALL row.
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

//制单人等于审核人率（%）
public class AuditorSameRatioStrategy extends StatisticsStrategy {
    @Override
    public DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange) {
        // 分子：制单人不等于审核人的单据数；分母：各组织单据总数
        String algoKey = param.getItem().getCode();
        QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAY.getValue()));
        qFilter.and("bizdate", ">=", timeRange.getStartTime());
        qFilter.and("bizdate", "<=", timeRange.getEndTime());

        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,
                param.getItem().getEntityName(),
                "org.number as orgNumber,org.name as orgName, creator, auditor",
                new QFilter[]{qFilter}, null);
        DataSet moleculeDataSet = dataSet.copy().filter("orgNumber is not null")
                .filter("creator != auditor")
                .select(new String[]{"orgNumber", "1 as cnt"})
                .groupBy(new String[]{"orgNumber"})
                .sum("cnt")
                .finish(); //分子结果集

        // The totals get distinct column names, totalOrgNumber and totalCnt, so that the join key
        // and count columns do not clash with those of the numerator set.
        DataSet totalDataSet = dataSet.select(new String[]{"orgNumber as totalOrgNumber", "orgName", "1 as totalCnt"})
                .filter("totalOrgNumber is not null")
                .groupBy(new String[]{"totalOrgNumber", "orgName"})
                .sum("totalCnt").finish();
        // The left join keeps orgs where every bill has creator equal to auditor; for those orgs,
        // cnt comes back null.
        DataSet result = totalDataSet
                .leftJoin(moleculeDataSet).on("totalOrgNumber", "orgNumber")
                .select(new String[]{"totalOrgNumber", "orgName", "cnt", "totalCnt"})
                .finish();
        // The source set and both intermediate sets are closed once the joined result is finished,
        // so only the returned result stays open.
        IOUtils.closeAllQuietly(dataSet, moleculeDataSet, totalDataSet);
        return result;
    }

    @Override
    public StatisticsResult processData(DataSet dataSet, StatisticsParam param, TimeRange timeRange) {
        List<IndicatBizArgs> indicateBizList = new ArrayList<>(10);
        String indicateCode = param.getItem().getCode();
        String period = timeRange.getPeriod();

        long rootOrgAuditorDiffCnt = 0L;
        long rootOrgTotalCnt = 0L;
        if (dataSet != null) {
            for (Row r : dataSet) {
                String orgNumber = r.getString("totalOrgNumber");
                String orgName = r.getString("orgName");

                // A null cnt from the left join counts as 0, which yields 100.00 for that org.
                long count = r.getLong("cnt") != null ? r.getLong("cnt"): 0L;
                long totalCount = r.getLong("totalCnt") != null ? r.getLong("totalCnt"): 0L;

                // The ratio is rounded to four places before it is subtracted from one. For
                // example, 1 differing bill out of 3 gives 0.3333, then 0.6667, then 66.67. With a
                // zero total the ratio is zero and the value reads 100.00.
                BigDecimal percentage = totalCount > 0 ? BigDecimal.valueOf(count)
                        .divide(BigDecimal.valueOf(totalCount), 4, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                BigDecimal res = BigDecimal.ONE.subtract(percentage).multiply(new BigDecimal("100"))
                        .setScale(2, RoundingMode.HALF_UP);
                indicateBizList.add(new IndicatBizArgs(indicateCode, period,
                        new IndicatBizOrgArgs(orgNumber, orgName, false), res.toPlainString()));

                rootOrgAuditorDiffCnt += count;
                rootOrgTotalCnt += totalCount;
            }
        }
        // The ALL value recomputes the ratio from the summed counts, so larger orgs weigh more;
        // with no rows it also reads 100.00.
        BigDecimal value = rootOrgTotalCnt > 0 ?
                BigDecimal.valueOf(rootOrgAuditorDiffCnt).divide(BigDecimal.valueOf(rootOrgTotalCnt), 4, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        BigDecimal res = BigDecimal.ONE.subtract(value).multiply(new BigDecimal("100"))
                .setScale(2, RoundingMode.HALF_UP);
        indicateBizList.add(new IndicatBizArgs(indicateCode, period,
                new IndicatBizOrgArgs("ALL", "ALL", true), res.toPlainString()));

        return new StatisticsResult(param.getItem(), timeRange, indicateBizList);
    }
}
