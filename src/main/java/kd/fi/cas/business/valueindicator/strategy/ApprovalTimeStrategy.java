/*
 * Computes the mean number of hours between a bill's creation and its audit, for each organization
 * and across all of them. executeDatabaseQuery reads audited or paid bills whose bizdate lies in
 * the range, keeping only rows that have an org number and both timestamps. processData walks
 * those rows and accumulates per-org counts and seconds in a map. It then emits one value per org,
 * followed by an ALL row built from the grand totals.
 */
package kd.fi.cas.business.valueindicator.strategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

import org.apache.commons.lang3.tuple.Triple;

//审批及时性（小时）
public class ApprovalTimeStrategy extends StatisticsStrategy {

    @Override
    public DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange) {
        String algoKey = param.getItem().getCode();
        // 审核日期（auditdate） 创建时间(createtime)
        QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAY.getValue()));
        qFilter.and("bizdate", ">=", timeRange.getStartTime());
        qFilter.and("bizdate", "<=", timeRange.getEndTime());
        return QueryServiceHelper.queryDataSet(algoKey,
                param.getItem().getEntityName(),
                "org.number as orgNumber, org.name as orgName, auditdate, createtime",
                new QFilter[]{qFilter},
                null)
                .filter("orgNumber is not null and auditdate is not null and createtime is not null");
    }

    @Override
    public StatisticsResult processData(DataSet dataSet, StatisticsParam param, TimeRange timeRange) {
        List<IndicatBizArgs> indicateBizList = new ArrayList<>(10);
        String indicateCode = param.getItem().getCode();
        String period = timeRange.getPeriod();

        long totalDiffSecond = 0L;
        long totalCount = 0L;

        if (dataSet != null) {
            // orgNumber -> org_name, count, diff_second
            Map<String, Triple<String, Long, Long>> tripleMap = new HashMap<>(16);
            for (Row r : dataSet) {
                String orgNumber = r.getString("orgNumber");
                String orgName = r.getString("orgName");
                Date auditTime = r.getDate("auditdate");
                Date createTime = r.getDate("createtime");
                if (auditTime != null && createTime != null) {
                    // Math.abs keeps the span non-negative even when createtime lies after
                    // auditdate; the span is taken in whole seconds.
                    long diffSeconds = Math.abs(Duration.between(auditTime.toInstant(), createTime.toInstant()).getSeconds());
                    // The first row seen for an org fixes that org's name; later rows only add one
                    // to its count and their seconds to its sum.
                    if (tripleMap.containsKey(orgNumber)) {
                        Triple<String, Long, Long> countAndSecondTriple = tripleMap.get(orgNumber);
                        tripleMap.put(orgNumber, Triple.of(countAndSecondTriple.getLeft(),
                                countAndSecondTriple.getMiddle() + 1, countAndSecondTriple.getRight() + diffSeconds));
                    } else {
                        tripleMap.put(orgNumber, Triple.of(orgName, 1L, diffSeconds));
                    }
                    totalCount++;
                    totalDiffSecond += diffSeconds;
                }
            }

            if (tripleMap.size() > 0) {
                // Org rows come out in HashMap order, not sorted, and always before the ALL row.
                tripleMap.forEach((orgNumber, triple) -> {
                    // Seconds are converted to hours and rounded to two places before dividing by
                    // the count, so rounding happens twice. For example, 7200 seconds over 2 bills
                    // gives 2.00 and then 1.00, and 100 seconds over 1 bill gives 0.03.
                    indicateBizList.add(new IndicatBizArgs(indicateCode, period,
                            new IndicatBizOrgArgs(orgNumber, triple.getLeft(), false),
                            BigDecimal.valueOf(triple.getRight()).divide(new BigDecimal(3600), 2, RoundingMode.HALF_UP)
                                    .divide(BigDecimal.valueOf(triple.getMiddle()), 2, RoundingMode.HALF_UP)
                                    .toPlainString()));
                });

            }
        }
        // The ALL value divides the grand total of seconds by the grand count, so each bill weighs
        // equally rather than each org; with no rows the value is zero.
        BigDecimal value = totalCount > 0 ?
                BigDecimal.valueOf(totalDiffSecond).divide(new BigDecimal(3600), 2, RoundingMode.HALF_UP)
                        .divide(BigDecimal.valueOf(totalCount), 2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        indicateBizList.add(new IndicatBizArgs(indicateCode, period,
                new IndicatBizOrgArgs("ALL", "ALL", true), value.toPlainString()));

        return new StatisticsResult(param.getItem(), timeRange, indicateBizList);
    }
}
