/*
 * Common part of the three balance sources of BalanceDataService: the organization, account and
 * currency combinations of a request (bank accounts with the orgs allowed to use them, cash
 * accounts with their own org), and one answer per combination, filled as the query type asks
 * from the source's opening balance, closing balance and the debit and credit amounts between.
 */
package kd.fi.cas.business.balancemodel.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.pojo.DateOrgPeriod;
import kd.fi.cas.business.pojo.OrgPeriod;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Subclasses supply opening and closing, and may narrow accepts or replace movement. The
 * combination building and the query-type dispatch in calc are shared by every source.
 */
public abstract class AbstractBalanceData {

    /** 现金账户 */
    public static final String CASH = "1";
    /** 银行账户 */
    public static final String BANK = "2";

    /**
     * Builds every org-account-currency combination of the request and drops those the source does
     * not accept. Each remaining combination is filled by calc over the request's start and end
     * dates. The orgPeriods list is passed through unchanged to opening and closing.
     */
    public List<ResponseBalances> getBalances(RequestBalanceParameter param, BalanceQueryType queryType,
                                              List<OrgPeriod> orgPeriods, List<DateOrgPeriod> dateOrgPeriods) {
        List<ResponseBalances> out = new ArrayList<>(16);
        for (ResponseBalances row : accounts(param.getOrgIds(), param.getCashAcctIds(), param.getBankAcctIds(),
                param.getCurrencyIds())) {
            // Lets a source such as BalanceBei skip account kinds it holds no balances for; those
            // combinations are left out of the result entirely.
            if (accepts(row)) {
                out.add(calc(row, queryType, param.getStartDate(), param.getEndDate(), orgPeriods));
            }
        }
        return out;
    }

    /** 按查询类型填充一个组合在日期区间内的余额与发生额 */
    public ResponseBalances calc(ResponseBalances row, BalanceQueryType queryType, Date startDate, Date endDate,
                                 List<OrgPeriod> orgPeriods) {
        // calc fills the row it is given and returns that same object, so callers needing several
        // query types on one combination must pass separate rows.
        row.setStartDate(startDate);
        row.setEndDate(endDate);
        // BALANCE fills both opening and closing balances, while BEGIN and END fill only one of
        // them each.
        if (queryType == BalanceQueryType.BEGIN || queryType == BalanceQueryType.BALANCE) {
            row.setBeginBalance(opening(row, startDate, orgPeriods));
        }
        if (queryType == BalanceQueryType.END || queryType == BalanceQueryType.BALANCE) {
            row.setEndBalance(closing(row, endDate, orgPeriods));
        }
        // Only ACCUMULATE fills the debit and credit amounts; the balance query types leave them
        // null.
        if (queryType == BalanceQueryType.ACCUMULATE) {
            BigDecimal[] amounts = movement(row, startDate, endDate);
            row.setDebitAmount(amounts[0]);
            row.setCreditAmount(amounts[1]);
        }
        return row;
    }

    /** 该来源是否提供此类账户的余额 */
    protected boolean accepts(ResponseBalances row) {
        return true;
    }

    /** 开始日期当天开始时的余额 */
    protected abstract BigDecimal opening(ResponseBalances row, Date startDate, List<OrgPeriod> orgPeriods);

    /** 结束日期当天结束时的余额 */
    protected abstract BigDecimal closing(ResponseBalances row, Date endDate, List<OrgPeriod> orgPeriods);

    /** 日期区间内日记账的借方、贷方合计 */
    protected BigDecimal[] movement(ResponseBalances row, Date startDate, Date endDate) {
        // Index 0 holds the debit total and index 1 the credit total; they stay zero when no
        // journal line matches.
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO};
        // The range is half-open on whole days, from the start of startDate's day up to the start
        // of the day after endDate. Lines booked at any time on the end day are therefore
        // included.
        QFilter filter = journalFilter(row).and(new QFilter("bookdate", ">=", DateUtils.truncateDate(startDate)))
                .and(new QFilter("bookdate", "<", DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1)));
        for (DynamicObject line : QueryServiceHelper.query(journalEntity(row), "debitamount,creditamount", filter.toArray())) {
            // For example, lines with debits 50 and 0 and credits 0 and 20 sum to {50, 20}.
            sums[0] = sums[0].add(line.getBigDecimal("debitamount"));
            sums[1] = sums[1].add(line.getBigDecimal("creditamount"));
        }
        return sums;
    }

    protected static String journalEntity(ResponseBalances row) {
        // Any account type other than "1" reads the bank journal.
        return CASH.equals(row.getAcctType()) ? "cas_cashjournal" : "cas_bankjournal";
    }

    /** 组合的日记账条件: 组织、账户、币别 */
    protected static QFilter journalFilter(ResponseBalances row) {
        // The account column depends on the account type, so a cash row matches accountcash and
        // any other row matches accountbank.
        return new QFilter("org", "=", row.getOrgId())
                .and(new QFilter(CASH.equals(row.getAcctType()) ? "accountcash" : "accountbank", "=", row.getAcctId()))
                .and(new QFilter("currency", "=", row.getCurrencyId()));
    }

    /**
     * 组织-账户-币别组合: 银行账户按可使用组织展开, 现金账户取其所属组织; 组织、币别为空时不限
     */
    public static List<ResponseBalances> accounts(Set<Long> orgIds, Set<Long> cashAcctIds, Set<Long> bankAcctIds,
                                                  Set<Long> currencyIds) {
        List<ResponseBalances> out = new ArrayList<>(16);
        if (!EmptyUtil.isEmpty(bankAcctIds)) {
            // Maps each bank account id to the orgs allowed to use it, so a single bank account
            // can produce one row per using org.
            Map<Long, Set<Long>> useOrgs = AccountBankHelper.getUserAuthorityOrgsByAccIds(bankAcctIds);
            for (DynamicObject acct : QueryServiceHelper.query("bd_accountbanks", "id,currency.fbasedataid as currencyid",
                    new QFilter[]{new QFilter("id", "in", bankAcctIds)})) {
                // For example, an account usable by orgs A and B, with orgIds {A}, yields only the
                // A row, because add applies the org filter.
                for (Long orgId : useOrgs.get(acct.getLong("id"))) {
                    add(out, orgId, acct, BANK, orgIds, currencyIds);
                }
            }
        }
        if (!EmptyUtil.isEmpty(cashAcctIds)) {
            for (DynamicObject acct : QueryServiceHelper.query("cas_accountcash", "id,org,currency.fbasedataid as currencyid",
                    new QFilter[]{new QFilter("id", "in", cashAcctIds)})) {
                // A cash account yields a single row, for the org that owns it.
                add(out, acct.getLong("org"), acct, CASH, orgIds, currencyIds);
            }
        }
        return out;
    }

    private static void add(List<ResponseBalances> out, Long orgId, DynamicObject acct, String type, Set<Long> orgIds,
                            Set<Long> currencyIds) {
        Long currencyId = acct.getLong("currencyid");
        // A combination is kept only when its org and currency pass the optional filters and its
        // currency id is not 0.
        if ((EmptyUtil.isEmpty(orgIds) || orgIds.contains(orgId))
                && (EmptyUtil.isEmpty(currencyIds) || currencyIds.contains(currencyId)) && currencyId != 0L) {
            ResponseBalances row = new ResponseBalances();
            row.setOrgId(orgId);
            row.setAcctId(acct.getLong("id"));
            row.setAcctType(type);
            row.setCurrencyId(currencyId);
            out.add(row);
        }
    }
}
