/*
 * Counts, per organization, the bills of the item's entity that are in the AUDIT or PAY status,
 * have a sourcebilltype other than a single space, and have a bizdate inside the time range.
 * executeDatabaseQuery returns one row per org number and name with a summed cnt column.
 * processData turns each of those rows into an org indicator entry and then appends one ALL entry
 * holding the grand total.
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

/**
 * 来源性单据录入数指标统计策略
 */
public class HaveSourceBillCntStrategy extends StatisticsStrategy {


    @Override
    public DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange) {
        QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAY.getValue()));
        // Rows whose sourcebilltype is exactly one space are excluded, and both bizdate bounds are
        // inclusive.
        qFilter.and("sourcebilltype","!=", " ");
        qFilter.and("bizdate", ">=", timeRange.getStartTime());
        qFilter.and("bizdate", "<=", timeRange.getEndTime());

        // 数据库查询逻辑
        String itemKey = param.getItem().getCode();
        // Each bill contributes a constant 1, so summing cnt per org gives a bill count. Rows with
        // a null org number are dropped before grouping, so they count toward no org and toward no
        // total.
        return QueryServiceHelper.queryDataSet(itemKey, param.getItem().getEntityName(),
                "org.number as orgNumber,org.name as orgName, 1 as cnt", new QFilter[]{qFilter}, null)
                .filter("orgNumber is not null")
                .groupBy(new String[]{"orgNumber","orgName"})
                .sum("cnt")
                .finish();
    }

    @Override
    public StatisticsResult processData(DataSet dataSet, StatisticsParam param, TimeRange timeRange) {
        //  内存计算逻辑
        List<IndicatBizArgs> indicateBizList = new ArrayList<>(10);
        String indicateCode = param.getItem().getCode();
        String period = timeRange.getPeriod();

        long totalCount = 0;
        if (dataSet != null) {
            for(Row r : dataSet) {
                long count = r.getLong("cnt");
                indicateBizList.add(new IndicatBizArgs(indicateCode, period, new IndicatBizOrgArgs(r.getString("orgNumber"), r.getString("orgName"), false), count+""));
                totalCount += count;
            }
        }
        // The ALL entry is always added last, even for a null or empty data set, in which case it
        // carries "0".
        indicateBizList.add(new IndicatBizArgs(indicateCode, period, new IndicatBizOrgArgs("ALL", "ALL", true), totalCount+""));
        return new StatisticsResult(param.getItem(), timeRange, indicateBizList);
    }
}
