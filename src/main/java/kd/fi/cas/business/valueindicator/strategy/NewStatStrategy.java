/*
 * Counts, per organization, the bills of the item's entity in the AUDIT or PAY status whose
 * createtime falls inside the time range, inclusive at both ends. The query yields one row per org
 * number and name with a summed cnt, and processData emits one entry per row plus a final ALL
 * entry with the total. It works like the source-bill count strategy, except that it filters on
 * createtime instead of bizdate and has no sourcebilltype condition.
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
 * 新建单据录入数指标统计策略
 */
public class NewStatStrategy extends StatisticsStrategy {
    @Override
    public DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange) {
        QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAY.getValue()));
        qFilter.and("createtime", ">=", timeRange.getStartTime());
        qFilter.and("createtime", "<=", timeRange.getEndTime());

        // 数据库查询逻辑
        String algoKey = param.getItem().getCode();
        // A constant 1 per bill, summed per org, gives the count. Bills without an org number are
        // filtered out, so they are missing from the total as well.
        return QueryServiceHelper.queryDataSet(algoKey, param.getItem().getEntityName(),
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
        long totalCount = 0L;
        if (dataSet != null) {
            for(Row r : dataSet) {
                long count = r.getLong("cnt");
                // The count is written as its decimal string, so a group of 7 bills becomes "7".
                // The flag false marks a per-org entry, while the ALL entry at the end uses true.
                indicateBizList.add(new IndicatBizArgs(indicateCode, period, new IndicatBizOrgArgs(r.getString("orgNumber"), r.getString("orgName"), false), count+""));
                totalCount += count;
            }
        }
        indicateBizList.add(new IndicatBizArgs(indicateCode, period, new IndicatBizOrgArgs("ALL", "ALL", true), totalCount+""));
        return new StatisticsResult(param.getItem(), timeRange, indicateBizList);
    }
}
