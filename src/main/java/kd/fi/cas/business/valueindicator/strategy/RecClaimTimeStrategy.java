/*
 * Measures, per organization, the average hours between a manually claimed bank transaction detail
 * being created and the creation of the receipt bill it was claimed to. executeDatabaseQuery loads
 * the qualifying details, collects their claimed bill ids, loads those bills, and joins the two to
 * get rows carrying both creation times. processData accumulates seconds and row counts per org in
 * a map and emits each org's average. It then appends an ALL average over all accumulated seconds.
 */
package kd.fi.cas.business.valueindicator.strategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.ReceredtypeEnum;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 认领时效（小时）指标统计策略
 */
public class RecClaimTimeStrategy extends StatisticsStrategy {


    @Override
    public DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange) {
        String algoKey = param.getItem().getCode();

        // 步骤1：查询已认领状态流水，认领方式为手工、手工合并、认领，且创建时间在统计期间内
        QFilter transDetailQFilter = new QFilter("receredtype", "=", ReceredtypeEnum.ACCOUNTED.getValue());
        // Details qualify if they are accounted and claimed by HAND, HANDMERGE or CLAIM, with a
        // non-zero credit amount and a claimed-bill entry of this item's entity type. Their
        // createtime must also fall in the range, so the period filter applies to the detail, not
        // to the bill.
        transDetailQFilter.and("receredway", "in", Arrays.asList(ReceredWayEnum.HAND.getValue(), ReceredWayEnum.HANDMERGE.getValue(), ReceredWayEnum.CLAIM.getValue()));
        transDetailQFilter.and(new QFilter("creditamount", "!=", 0));
        transDetailQFilter.and(QFilter.isNotNull("recedbillentry.e_recedbillid"));
        transDetailQFilter.and("recedbillentry.e_recedbilltype", "=", param.getItem().getEntityName());
        transDetailQFilter.and("createtime", ">=", timeRange.getStartTime());
        transDetailQFilter.and("createtime", "<=", timeRange.getEndTime());

        DataSet transDetailDataSet = QueryServiceHelper.queryDataSet(algoKey, "bei_transdetail_cas",
                "id as detailId, company.number as orgNumber, company.name as orgName, createtime as detailCreateTime, recedbillentry.e_recedbillid as recId", new QFilter[]{transDetailQFilter}, null);
        // 收款单id集合
        Set<Long> recIdSet = new HashSet<>(16);
        // A copy is iterated so that transDetailDataSet itself stays unread for the join below.
        // The ids gathered here limit the bill query to the bills those details point to.
        transDetailDataSet.copy().forEach(r -> recIdSet.add(r.getLong("recId")));

        // 步骤2：按流水关联的收款单id查询收款单
        QFilter recQFilter = new QFilter("id", "in", recIdSet);

        DataSet recDataSet = QueryServiceHelper.queryDataSet(algoKey, param.getItem().getEntityName(),
                "id,createtime as recCreateTime", new QFilter[]{recQFilter}, null);

        // Details whose recId matched no bill in the query get a null recCreateTime and are
        // removed by the filter on the return.
        DataSet resultDataSet = transDetailDataSet.leftJoin(recDataSet)
                // 左连接：流水关联的收款单id = 收款单id
                .on("recId", "id")
                .select(new String[]{"detailId", "orgNumber", "orgName", "recId", "detailCreateTime","recCreateTime"}).finish();
        IOUtils.closeAllQuietly(new AutoCloseable[]{transDetailDataSet, recDataSet});

        // 过滤掉未关联到收款单的数据
        return resultDataSet.filter("recCreateTime is not null");
    }

    @Override
    public StatisticsResult processData(DataSet dataSet, StatisticsParam param, TimeRange timeRange) {
        //  内存计算逻辑
        List<IndicatBizArgs> indicateBizList = new ArrayList<>(10);
        String indicateCode = param.getItem().getCode();
        String period = timeRange.getPeriod();
        // 总时间（秒）
        long totalDiffSecond = 0L;
        // 已统计的数据行数
        long totalRowCount = 0L;
        if (dataSet != null) {
            // key：组织编码 value：组织名称、数据数和总时间（秒）
            Map<String, Triple<String, Long, Long>> tripleMap = new HashMap<>(16);
            for(Row r : dataSet) {
                String orgNumber = r.getString("orgNumber");
                String orgName = r.getString("orgName");
                Date detailCreateTime = r.getDate("detailCreateTime");
                Date recCreateTime = r.getDate("recCreateTime");
                if (detailCreateTime != null && recCreateTime != null) {
                    // The absolute value makes the result independent of which time is earlier.
                    // Rows missing either time are skipped and count nowhere.
                    long diffSeconds = Math.abs(Duration.between(detailCreateTime.toInstant(), recCreateTime.toInstant()).getSeconds());
                    if (tripleMap.containsKey(orgNumber)) {
                        Triple<String, Long, Long> countAndSecondTriple = tripleMap.get(orgNumber);
                        tripleMap.put(orgNumber, Triple.of(countAndSecondTriple.getLeft(), countAndSecondTriple.getMiddle() + 1L, countAndSecondTriple.getRight() + diffSeconds));
                    } else {
                        tripleMap.put(orgNumber, Triple.of(orgName, 1L, diffSeconds));
                    }
                    // The per-org divisor and the ALL divisor both count rows, matching
                    // totalDiffSecond, which adds the seconds of every row.
                    totalDiffSecond += diffSeconds;
                    totalRowCount++;
                }

            }
            if (tripleMap.size() > 0) {
                // Seconds are first converted to hours at two decimals, then divided by the row
                // count at two decimals: 9000 seconds over 2 rows gives 2.50 hours, then 1.25.
                // HashMap order means the org entries come out in no fixed order, with ALL always
                // last.
                tripleMap.forEach((orgKey, triple) ->
                    indicateBizList.add(new IndicatBizArgs(indicateCode, period, new IndicatBizOrgArgs(orgKey, triple.getLeft(), false), BigDecimal.valueOf(triple.getRight()).divide(new BigDecimal(3600), 2, RoundingMode.HALF_UP).divide(BigDecimal.valueOf(triple.getMiddle()), 2, RoundingMode.HALF_UP).toPlainString()))
                );
            }
        }
        // With no usable rows the ALL value is 0. Otherwise it follows the same two-step rounding,
        // for example 19800 seconds over 4 rows gives 5.50, then 1.38.
        BigDecimal value = totalRowCount > 0 ? BigDecimal.valueOf(totalDiffSecond).divide(new BigDecimal(3600), 2, RoundingMode.HALF_UP).divide(BigDecimal.valueOf(totalRowCount), 2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        indicateBizList.add(new IndicatBizArgs(indicateCode, period, new IndicatBizOrgArgs("ALL", "ALL", true), value.toPlainString()));
        return new StatisticsResult(param.getItem(), timeRange, indicateBizList);
    }
}
