/*
 * Balances from the balance model: the account's initial balance from the cash initialization
 * (cas_cashmgtinit: bank_journalbalance for bank accounts, cash_balance for cash accounts) plus
 * the net of every journal line (debit minus credit) booked before the day in question.
 */
package kd.fi.cas.business.balancemodel.service.balance;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.pojo.OrgPeriod;
import kd.fi.cas.util.DateUtils;

/**
 * Opening and closing balances are cumulative from the initial balance, not per period, so
 * orgPeriods is ignored.
 */
public class BalanceNewData extends AbstractBalanceData {

    @Override
    protected BigDecimal opening(ResponseBalances row, Date startDate, List<OrgPeriod> orgPeriods) {
        // Counts lines booked before the start day, so lines of the start day itself are excluded
        // from the opening balance.
        return balanceBefore(row, DateUtils.truncateDate(startDate));
    }

    @Override
    protected BigDecimal closing(ResponseBalances row, Date endDate, List<OrgPeriod> orgPeriods) {
        // The cutoff is the day after endDate, so every line booked on the end day is included in
        // the closing balance.
        return balanceBefore(row, DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1));
    }

    /** 初始余额 + 日期之前的日记账净发生额 */
    private BigDecimal balanceBefore(ResponseBalances row, Date date) {
        // Every matching journal line is summed, whatever its age. For example, an initial 100
        // plus a line with debit 50 and credit 0 and another with debit 0 and credit 30 gives 120.
        BigDecimal balance = initBalance(row);
        QFilter filter = journalFilter(row).and(new QFilter("bookdate", "<", date));
        for (DynamicObject line : QueryServiceHelper.query(journalEntity(row), "debitamount,creditamount", filter.toArray())) {
            balance = balance.add(line.getBigDecimal("debitamount")).subtract(line.getBigDecimal("creditamount"));
        }
        return balance;
    }

    private BigDecimal initBalance(ResponseBalances row) {
        boolean cash = CASH.equals(row.getAcctType());
        // The field prefix selects the entry rows: cash rows read entrycash.cash_accountcash,
        // cash_currency and cash_balance, and bank rows read entrybank.bank_accountbank,
        // bank_currency and bank_journalbalance.
        String entry = cash ? "entrycash.cash_" : "entrybank.bank_";
        QFilter filter = new QFilter("org", "=", row.getOrgId())
                .and(new QFilter(entry + (cash ? "accountcash" : "accountbank"), "=", row.getAcctId()))
                .and(new QFilter(entry + "currency", "=", row.getCurrencyId()));
        // Every matching initialization row is added together, and the result is 0 when none
        // exists.
        BigDecimal balance = BigDecimal.ZERO;
        for (DynamicObject init : QueryServiceHelper.query("cas_cashmgtinit",
                entry + (cash ? "balance" : "journalbalance") + " as amount", filter.toArray())) {
            balance = balance.add(init.getBigDecimal("amount"));
        }
        return balance;
    }
}
