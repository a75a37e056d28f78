/*
 * Balances from the old balance table: the month-start balance of the period (cas_journalbalance,
 * type "1" cash, "2" bank) plus the journal lines booked in that period up to the day, as
 * BalanceCountHelper computes them. The period is looked up in the organization's periods.
 */
package kd.fi.cas.business.balancemodel.service.balance;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.helper.BalanceCountHelper;
import kd.fi.cas.business.pojo.OrgPeriod;
import kd.fi.cas.util.DateUtils;

public class BalanceOldData extends AbstractBalanceData {

    @Override
    protected BigDecimal opening(ResponseBalances row, Date startDate, List<OrgPeriod> orgPeriods) {
        // 期间月初余额 + 期间开始至开始日期前一天的发生额
        return balanceThrough(row, period(row, startDate, orgPeriods), DateUtils.getFrontDay(startDate, 1));
    }

    @Override
    protected BigDecimal closing(ResponseBalances row, Date endDate, List<OrgPeriod> orgPeriods) {
        return balanceThrough(row, period(row, endDate, orgPeriods), endDate);
    }

    private BigDecimal balanceThrough(ResponseBalances row, DynamicObject period, Date date) {
        if (period == null) {
            return BigDecimal.ZERO;
        }
        if (CASH.equals(row.getAcctType())) {
            return BalanceCountHelper.getCashBalamt(BigDecimal.ZERO, period, row.getAcctId(), row.getCurrencyId(), date);
        }
        return BalanceCountHelper.getJournalBalamt(BigDecimal.ZERO, period, row.getOrgId(), row.getAcctId(),
                row.getCurrencyId(), date);
    }

    private DynamicObject period(ResponseBalances row, Date date, List<OrgPeriod> orgPeriods) {
        Date day = DateUtils.truncateDate(date);
        for (OrgPeriod orgPeriod : orgPeriods) {
            if (orgPeriod.getOrgId().equals(row.getOrgId()) && orgPeriod.contains(day)) {
                return orgPeriod.getPeriod();
            }
        }
        return null;
    }
}
