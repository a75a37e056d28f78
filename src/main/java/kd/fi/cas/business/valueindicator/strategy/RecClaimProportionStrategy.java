/*
 * Computes, per organization, the percentage of the item's receipt bills created in the period
 * that came from a bank transaction detail claimed by rule. executeDatabaseQuery builds a
 * numerator of such bills and a denominator of all qualifying bills, both keyed by the bill's own
 * org number. It left-joins them into rows of orgNumber, orgName, cnt and totalCnt. processData
 * turns each row into a two-decimal percentage and adds an ALL entry computed from the summed
 * counts rather than by averaging the org percentages.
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
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款认领比例指标统计策略
 */
public class RecClaimProportionStrategy extends StatisticsStrategy {

    @Override
    public DataSet executeDatabaseQuery(StatisticsParam param, TimeRange timeRange) {
        String algoKey = param.getItem().getCode();

        // 步骤1：查询已认领状态的流水，且认领方式为规则
        QFilter transDetailQFilter = new QFilter("receredtype", "=", ReceredtypeEnum.ACCOUNTED.getValue());
        // Transaction details qualify only if they are accounted, claimed by RULE, have a non-zero
        // credit amount and have a claimed-bill entry of this item's entity type.
        transDetailQFilter.and("receredway", "=", ReceredWayEnum.RULE.getValue());
        transDetailQFilter.and("creditamount", "!=", 0);
        transDetailQFilter.and(QFilter.isNotNull("recedbillentry.e_recedbillid"));
        transDetailQFilter.and("recedbillentry.e_recedbilltype", "=", param.getItem().getEntityName());

        DataSet transDetailDataSet = QueryServiceHelper.queryDataSet(algoKey, "bei_transdetail_cas",
                "id as detailId, company.number as orgNumber, company.name as orgName", new QFilter[]{transDetailQFilter}, null);

        // 步骤2：查询收款单，符合审核或已付款状态，且为本期
        QFilter recQFilter = new QFilter("billstatus", "in", Arrays.asList(BillStatusEnum.AUDIT.getValue(), BillStatusEnum.PAY.getValue()));
        recQFilter.and("createtime", ">=", timeRange.getStartTime());
        recQFilter.and("createtime", "<=", timeRange.getEndTime());

        // This set holds receipt bills in AUDIT or PAY status created in the range, and it feeds
        // both sides of the ratio. The numerator keeps bills whose sourceBillType is bei_intelrec
        // and whose sourceBillId matches a rule-claimed detailId. The denominator counts every
        // bill that has an org number.
        DataSet recDataSet = QueryServiceHelper.queryDataSet(algoKey, param.getItem().getEntityName(),
                "id as recId, org.number as totalOrgNumber, org.name as orgName, sourcebilltype as sourceBillType, sourcebillid as sourceBillId",
                new QFilter[]{recQFilter}, null);

        // 步骤3：通过来源单据ID关联收款单和流水，找出规则认领的智能收款单
        transDetailDataSet = recDataSet.copy().filter("sourceBillType = 'bei_intelrec'")
                .leftJoin(transDetailDataSet).on("sourceBillId", "detailId")
                .select(new String[]{"totalOrgNumber as orgNumber", "detailId"}).finish();

        // 分子
        DataSet moleculeDataSet = transDetailDataSet.filter("detailId is not null")
                .select(new String[]{"orgNumber", "1 as cnt"})
                .groupBy(new String[]{"orgNumber"})
                .sum("cnt")
                .finish();
        // 分母
        DataSet totalDataSet = recDataSet.select(new String[]{"totalOrgNumber", "orgName", "1 as totalCnt"}).filter("totalOrgNumber is not null")
                .groupBy(new String[]{"totalOrgNumber", "orgName"})
                .sum("totalCnt")
                .finish();

        // Only the receipt bill's org survives the detail join, as totalOrgNumber renamed to
        // orgNumber, so numerator and denominator share the same key. An org with bills but no
        // rule-claimed ones has no numerator row, so its cnt comes through empty from this left
        // join.
        DataSet resultDataSet = totalDataSet.leftJoin(moleculeDataSet).on("totalOrgNumber", "orgNumber")
                .select(new String[]{"totalOrgNumber as orgNumber", "orgName", "cnt", "totalCnt"}).finish();

        // The inputs are closed only after resultDataSet has been built by finish().
        IOUtils.closeAllQuietly(new AutoCloseable[]{recDataSet, moleculeDataSet, totalDataSet});

        return resultDataSet;
    }

    @Override
    public StatisticsResult processData(DataSet dataSet, StatisticsParam param, TimeRange timeRange) {
        //  内存计算逻辑
        List<IndicatBizArgs> indicateBizList = new ArrayList<>(10);
        String indicateCode = param.getItem().getCode();
        String period = timeRange.getPeriod();

        long totalDoRuleCount = 0;
        long totalCount = 0;
        if (dataSet != null) {
            for(Row r : dataSet) {
                String orgNumber = r.getString("orgNumber");
                String orgName = r.getString("orgName");
                // An empty cnt, as for an org without rule-claimed bills, falls back to 0 when
                // EmptyUtil.isNoEmpty rejects it, and totalCnt is handled the same way.
                long doRuleCount = EmptyUtil.isNoEmpty(r.getLong("cnt")) ? r.getLong("cnt") : 0, totalCnt = EmptyUtil.isNoEmpty(r.getLong("totalCnt")) ? r.getLong("totalCnt") : 0;
                // Example: 3 rule-claimed bills out of 8 gives 3/8 = 0.3750 at four decimals,
                // times 100 gives 37.5000, which becomes 37.50. 1 of 3 gives 0.3333, so 33.33. A
                // totalCnt of 0 yields 0.
                BigDecimal percentage = totalCnt > 0 ? BigDecimal.valueOf(doRuleCount)
                        .divide(BigDecimal.valueOf(totalCnt), 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100"))
                        .setScale(2,RoundingMode.HALF_UP) : BigDecimal.ZERO;
                indicateBizList.add(new IndicatBizArgs(indicateCode, period, new IndicatBizOrgArgs(orgNumber, orgName, false), percentage.toPlainString()));

                totalDoRuleCount += doRuleCount;
                totalCount += totalCnt;
            }
        }
        // The ALL figure is pooled: orgs with 1 of 4 and 9 of 10 give 10/14 = 0.7143, that is
        // 71.43, not the mean of 25.00 and 90.00.
        BigDecimal value = totalCount > 0 ? BigDecimal.valueOf(totalDoRuleCount)
                .divide(BigDecimal.valueOf(totalCount), 4, RoundingMode.HALF_UP)
                .multiply(new BigDecimal("100"))
                .setScale(2,RoundingMode.HALF_UP) : BigDecimal.ZERO;
        indicateBizList.add(new IndicatBizArgs(indicateCode, period, new IndicatBizOrgArgs("ALL", "ALL", true), value.toPlainString()));
        return new StatisticsResult(param.getItem(), timeRange, indicateBizList);
    }
}
