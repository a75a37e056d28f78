/*
 * Maps each statistics item to a new instance of the strategy class that computes it. Monthly (_M)
 * and yearly (_Y) items fall through to the same case and so share one strategy class, as do the
 * payment and receiving items of the same indicator. The month-or-year split comes only from the
 * period ranges built by AbstractStatisticsTask. Every item listed by the three scheduled tasks
 * has a case here.
 */
package kd.fi.cas.business.valueindicator.biz;

import kd.fi.cas.business.valueindicator.enums.StatisticsItem;
import kd.fi.cas.business.valueindicator.strategy.ApprovalTimeStrategy;
import kd.fi.cas.business.valueindicator.strategy.AuditorSameCountStrategy;
import kd.fi.cas.business.valueindicator.strategy.AuditorSameRatioStrategy;
import kd.fi.cas.business.valueindicator.strategy.ConvertRateStrategy;
import kd.fi.cas.business.valueindicator.strategy.HaveSourceBillCntStrategy;
import kd.fi.cas.business.valueindicator.strategy.NewStatStrategy;
import kd.fi.cas.business.valueindicator.strategy.RecClaimProportionStrategy;
import kd.fi.cas.business.valueindicator.strategy.RecClaimTimeStrategy;
import kd.fi.cas.business.valueindicator.strategy.RecordingCountStrategy;
import kd.fi.cas.business.valueindicator.strategy.RecordingRatioStrategy;
import kd.fi.cas.business.valueindicator.strategy.RecordingTimeStrategy;

/**
 * 统计策略工厂
 */
public class StatisticsStrategyFactory {

    /**
     * 获取统计策略
     *
     * @param item 指标
     * @return 统计策略
     */
    public static StatisticsStrategy getStrategy(StatisticsItem item) {
        // Stays null for any item without a case, which AbstractStatisticsTask.execute treats as
        // nothing to do.
        StatisticsStrategy strategy = null;
        // Switching on an enum throws NullPointerException if item is null, so callers must always
        // pass an item.
        switch (item) {
            // 支 单据来源占比
            case DOCS_CR_SOURCE_PAYMENT_M:
            case DOCS_CR_SOURCE_PAYMENT_Y:
                // 收 单据来源占比
            case DOCS_CR_SOURCE_RECEIVING_M:
            case DOCS_CR_SOURCE_RECEIVING_Y:
                // The comments between the labels do not break fall-through, so all four
                // source-share items reach this line. Each call builds a fresh strategy, so no
                // state is shared between items.
                strategy = new HaveSourceBillCntStrategy();
                break;

            // 支 单据转化率
            case DOCS_CR_PAYMENT_M:
            case DOCS_CR_PAYMENT_Y:
                // 收 单据转化率
            case DOCS_CR_RECEIVING_M:
            case DOCS_CR_RECEIVING_Y:
                strategy = new ConvertRateStrategy();
                break;


            // 支 单据审批时效性
            case APPROVAL_TIMELINESS_PAYMENT_M:
            case APPROVAL_TIMELINESS_PAYMENT_Y:
                // 收 单据审批时效性
            case APPROVAL_TIMELINESS_RECEIVING_M:
            case APPROVAL_TIMELINESS_RECEIVING_Y:
                strategy = new ApprovalTimeStrategy();
                break;


            // 支 单据新增量
            case DOCS_ADD_PAYMENT_M:
            case DOCS_ADD_PAYMENT_Y:
                // 收 单据新增量
            case DOCS_ADD_RECEIVING_M:
            case DOCS_ADD_RECEIVING_Y:
                strategy = new NewStatStrategy();
                break;

            // 支 出纳工作及时性
            case DOCS_TIMELINESS_PAYMENT_M:
            case DOCS_TIMELINESS_PAYMENT_Y:
                // 收 出纳工作及时性
            case DOCS_TIMELINESS_RECEIVING_M:
            case DOCS_TIMELINESS_RECEIVING_Y:
                // The three cashier-timeliness groups, all run by ValueIndicatorStatSecondTask,
                // get three different classes: RecordingRatioStrategy here, then
                // RecordingTimeStrategy and RecordingCountStrategy below.
                strategy = new RecordingRatioStrategy();
                break;


            // 支 出纳工作支票相关及时性
            case DOCS_TIMELINESS_SUPTIME_PAYMENT_M:
            case DOCS_TIMELINESS_SUPTIME_PAYMENT_Y:
                // 收 出纳工作支票相关及时性
            case DOCS_TIMELINESS_SUPTIME_RECEIVING_M:
            case DOCS_TIMELINESS_SUPTIME_RECEIVING_Y:
                strategy = new RecordingTimeStrategy();
                break;

            // 支 出纳工作同步现金日记账及时性
            case DOCS_TIMELINESS_SQ_PAYMENT_M:
            case DOCS_TIMELINESS_SQ_PAYMENT_Y:
                // 收 出纳工作同步现金日记账及时性
            case DOCS_TIMELINESS_SQ_RECEIVING_M:
            case DOCS_TIMELINESS_SQ_RECEIVING_Y:
                strategy = new RecordingCountStrategy();
                break;

            // 支 付款单不一致笔数
            case DOCS_COMPLIANCE_INCONSISTENT_PAYMENT_M:
            case DOCS_COMPLIANCE_INCONSISTENT_PAYMENT_Y:
                // Unlike the groups above, the compliance items cover payment only, so each of
                // these groups has just two labels.
                strategy = new AuditorSameCountStrategy();
                break;

            // 支 业务单据合规率
            case DOCS_COMPLIANCE_PAYMENT_M:
            case DOCS_COMPLIANCE_PAYMENT_Y:
                strategy = new AuditorSameRatioStrategy();
                break;

            // [支]电票回流及时性
            case TC_RECEIVE_CLAIM_TIME_M:
            case TC_RECEIVE_CLAIM_TIME_Y:
                // The e-ticket items, run by ValueIndicatorStatThirdTask, form the last two mapped
                // groups.
                strategy = new RecClaimTimeStrategy();
                break;

            // [收]电票处理合规性
            case TC_RECEIVE_CLAIM_PROPORTION_M:
            case TC_RECEIVE_CLAIM_PROPORTION_Y:
                strategy = new RecClaimProportionStrategy();
                break;

            // Unmapped items break here and the method returns null.
            default:
                break;
        }
        return strategy;
    }
}
