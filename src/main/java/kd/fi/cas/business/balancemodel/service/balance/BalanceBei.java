/*
 * Bank-enterprise balances of bank accounts: the balances the bank reported (bei_bankbalance:
 * accountbank, currency, bizdate, amount), the latest one before the day in question, and the
 * amounts of the bank statement lines between (the bank's credit is the company's receipt).
 */
package kd.fi.cas.business.balancemodel.service.balance;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.pojo.OrgPeriod;
import kd.fi.cas.util.DateUtils;

/**
 * Only bank accounts carry bank-enterprise balances, so cash combinations are rejected.
 */
public class BalanceBei extends AbstractBalanceData {

    @Override
    protected boolean accepts(ResponseBalances row) {
        return BANK.equals(row.getAcctType());
    }

    @Override
    protected BigDecimal opening(ResponseBalances row, Date startDate, List<OrgPeriod> orgPeriods) {
        // The latest balance the bank reported on a day before the start day, that is, the balance
        // at the start of the start day.
        return bankBalanceBefore(row, DateUtils.truncateDate(startDate));
    }

    @Override
    protected BigDecimal closing(ResponseBalances row, Date endDate, List<OrgPeriod> orgPeriods) {
        // Moving the cutoff to the day after endDate lets a balance reported on the end day itself
        // count as the closing balance.
        return bankBalanceBefore(row, DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1));
    }

    @Override
    protected BigDecimal[] movement(ResponseBalances row, Date startDate, Date endDate) {
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO};
        // Statement lines match by account, currency and bizdate over the same half-open day range
        // the journals use. The org is not part of this filter, so every org sharing the account
        // gets the same amounts.
        QFilter filter = new QFilter("accountbank", "=", row.getAcctId())
                .and(new QFilter("currency", "=", row.getCurrencyId()))
                .and(new QFilter("bizdate", ">=", DateUtils.truncateDate(startDate)))
                .and(new QFilter("bizdate", "<", DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1)));
        for (DynamicObject line : QueryServiceHelper.query("cas_bankstatement", "debitamount,creditamount", filter.toArray())) {
            // The sides are swapped: a statement credit is added to the debit total at index 0 and
            // a statement debit to the credit total at index 1.
            sums[0] = sums[0].add(line.getBigDecimal("creditamount"));
            sums[1] = sums[1].add(line.getBigDecimal("debitamount"));
        }
        return sums;
    }

    /** 日期之前银行反馈的最近一笔余额, 无时为 0 */
    private BigDecimal bankBalanceBefore(ResponseBalances row, Date date) {
        QFilter filter = new QFilter("accountbank", "=", row.getAcctId())
                .and(new QFilter("currency", "=", row.getCurrencyId()))
                .and(new QFilter("bizdate", "<", date));
        // Sorting by bizdate descending and taking one row returns the latest report before the
        // cutoff.
        DynamicObjectCollection balances = QueryServiceHelper.query("bei_bankbalance", "amount", filter.toArray(),
                "bizdate desc", 1);
        // With no reported balance before the cutoff, the balance is 0.
        return balances.isEmpty() ? BigDecimal.ZERO : balances.get(0).getBigDecimal("amount");
    }
}
