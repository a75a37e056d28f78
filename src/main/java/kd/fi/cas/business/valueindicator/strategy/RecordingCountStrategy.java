/*
 * Counts, per organization, the bills of the item's entity in the AUDIT or PAY status with a
 * bizdate in the range whose business day is earlier than their creation day. executeDatabaseQuery
 * returns one row per org number and name with a summed cnt. processData emits each org's count
 * plus a final ALL total.
 */
package kd.fi.cas.business.valueindicator.strategy;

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
 * 录入数指标统计策略
 */
public class RecordingCountStrategy extends StatisticsStrategy {

    @Override
    public DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange) {
        QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAY.getValue()));
        qFilter.and("bizdate", ">=", timeRange.getStartTime());
        qFilter.and("bizdate", "<=", timeRange.getEndTime());

        // 数据库查询逻辑
        String algoKey = param.getItem().getCode();
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, param.getItem().getEntityName(),
                "org.number as orgNumber,org.name as orgName, bizdate, createtime", new QFilter[]{qFilter}, null);
        // Both times are reduced to yyyy-MM-dd text, whose fixed-width zero-padded form sorts like
        // the dates themselves. The string comparison therefore keeps only bills whose business
        // day precedes their creation day, and a bill created later on its own business day is not
        // counted.
        DataSet result = dataSet.select(new String[]{"orgNumber", "orgName", "TO_CHAR(bizdate, 'yyyy-MM-dd') as bizDate", "TO_CHAR(createtime, 'yyyy-MM-dd') as createDate", "1 as cnt"})
                .filter("bizDate < createDate")
                .filter("orgNumber is not null")
                .groupBy(new String[]{"orgNumber", "orgName"})
                .sum("cnt")
                .finish();
        // The raw query set is closed only after result has been built from it by finish().
        IOUtils.closeAllQuietly(new AutoCloseable[]{dataSet});
        return result;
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
                indicateBizList.add(new IndicatBizArgs(indicateCode, period, new IndicatBizOrgArgs(r.getString("orgNumber"), r.getString("orgName"),false), count+""));
                totalCount += count;
            }
        }
        // The ALL entry is appended even when no rows came back, in which case it holds "0".
        indicateBizList.add(new IndicatBizArgs(indicateCode, period, new IndicatBizOrgArgs("ALL", "ALL", true), totalCount+""));
        return new StatisticsResult(param.getItem(), timeRange, indicateBizList);
    }
}
