/*
 * Counts, per organization and overall, the audited or paid bills in the bizdate range whose
 * auditor is the same as their creator. The query does the counting itself by summing a constant 1
 * per bill, grouped by org number and name. processData only copies each group's sum into an
 * IndicatBizArgs and adds the sums up for the ALL row.
 */
package kd.fi.cas.business.valueindicator.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.valueindicator.biz.StatisticsStrategy;
import kd.fi.cas.business.valueindicator.dto.StatisticsParam;
import kd.fi.cas.business.valueindicator.dto.StatisticsResult;
import kd.fi.cas.business.valueindicator.dto.TimeRange;
import kd.fi.cas.enums.BillStatusEnum;

//制单人等于审核人(笔）
public class AuditorSameCountStrategy extends StatisticsStrategy {

    @Override
    public DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange) {
        QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAY.getValue()));
        qFilter.and("bizdate", ">=", timeRange.getStartTime());
        qFilter.and("bizdate", "<=", timeRange.getEndTime());
        // The expression compares two fields of the same bill with each other, not a field with a
        // fixed value.
        qFilter.and(QFilter.of("auditor == creator"));
        String algoKey = param.getItem().getCode();
        return QueryServiceHelper.queryDataSet(algoKey,
                param.getItem().getEntityName(),
                "org.number as orgNumber,org.name as orgName, 1 as cnt",
                new QFilter[]{qFilter},
                null).filter("orgNumber is not null")
                .groupBy(new String[]{"orgNumber", "orgName"}).sum("cnt").finish();
    }

    @Override
    public StatisticsResult processData(DataSet dataSet, StatisticsParam param, TimeRange timeRange) {
        List<IndicatBizArgs> indicateBizList = new ArrayList<>(10);
        String indicateCode = param.getItem().getCode();
        String period = timeRange.getPeriod();

        long totalCount = 0L;
        if (dataSet != null) {
            for (Row r : dataSet) {
                long count = r.getLong("cnt");
                indicateBizList.add(new IndicatBizArgs(indicateCode, period,
                        new IndicatBizOrgArgs(r.getString("orgNumber"), r.getString("orgName"), false), count + ""));
                totalCount += count;
            }
        }
        // The ALL row is always added, with 0 when the data set is null or empty.
        indicateBizList.add(new IndicatBizArgs(indicateCode, period,
                new IndicatBizOrgArgs("ALL", "ALL", true), totalCount + ""));
        return new StatisticsResult(param.getItem(), timeRange, indicateBizList);
    }
}
