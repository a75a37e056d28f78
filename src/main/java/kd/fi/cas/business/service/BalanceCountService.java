/*
 * The module's balance lookups for bank and cash accounts (IBalanceCountService), computed from
 * the store through BalanceCountHelper: the journal balance is the period's month-start balance
 * (cas_journalbalance type "2") plus the journal lines of the period up to the date; the statement
 * balance is the period's statement opening (type "3") plus the statement lines; the batch
 * statement balances are the initial statement balances plus every statement line up to the date,
 * keyed "account-currency"; the initial balances come from the cash initialization.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.BalanceCountHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Missing periods or accounts give zero and never an exception, so callers cannot tell "no data"
 * from a real zero balance.
 */
public class BalanceCountService implements IBalanceCountService {

    /**
     * 账户在默认币别下的日记账余额; bankIds 非空时只计其中银行(开户行)的账户
     */
    @Override
    public BigDecimal getJournalBalanceByAccount(Long orgId, Long bankAcct, Date date, Set<Long> bankIds,
                                                 Map<Long, DynamicObject> accountMap) {
        // The given map serves as a cache of accounts; the store is queried only when the map is
        // null or lacks the account.
        DynamicObject account = accountMap == null ? null : accountMap.get(bankAcct);
        if (account == null) {
            account = QueryServiceHelper.queryOne("bd_accountbanks", "id,bank,defaultcurrency",
                    new QFilter[]{new QFilter("id", "=", bankAcct)});
        }
        // With bankIds {10, 20} an account of bank 30 gives zero; a null or empty bankIds set
        // skips the bank check.
        if (account == null || (!EmptyUtil.isEmpty(bankIds) && !bankIds.contains(account.getLong("bank")))) {
            return BigDecimal.ZERO;
        }
        // The account's default currency decides which currency's journal balance is computed.
        return getJournalBalance(account, orgId, bankAcct, account.getLong("defaultcurrency"), date);
    }

    @Override
    public BigDecimal getJournalBalanceByAccount(Long orgId, Long bankAcct, Date date, Set<Long> bankIds) {
        // A null map always makes the account come from the store.
        return getJournalBalanceByAccount(orgId, bankAcct, date, bankIds, null);
    }

    @Override
    public BigDecimal getJournalBalanceByAccount(Long orgId, Long bankAcct, Date date) {
        // With no bank filter and no map, any existing account is counted.
        return getJournalBalanceByAccount(orgId, bankAcct, date, null, null);
    }

    @Override
    public BigDecimal getJournalBalance(DynamicObject accountbank, Long orgId, Long bankAcct, Long currencyId, Date date) {
        // The period is looked up by org and date; a date in no period gives zero.
        DynamicObject period = PeriodHelper.getPeriodByDate(orgId, date);
        if (period == null) {
            return BigDecimal.ZERO;
        }
        // Zero is passed as the start amount.
        return BalanceCountHelper.getJournalBalamt(BigDecimal.ZERO, period, orgId, bankAcct, currencyId, date);
    }

    @Override
    public BigDecimal getStatmBalance(Long orgId, Long bankAcct, Long currencyId, Date date) {
        DynamicObject period = PeriodHelper.getPeriodByDate(orgId, date);
        if (period == null) {
            return BigDecimal.ZERO;
        }
        // The month-start statement balance of the period is computed first and then carried
        // forward with the statement lines up to the date.
        BigDecimal monthStart = BalanceCountHelper.getStatemMonthStart(orgId, bankAcct, currencyId, period);
        return BalanceCountHelper.getStatmntBalamt(monthStart, period, bankAcct, currencyId, date);
    }

    /** 出纳初始化的日记账余额(journal)与对账单余额(statm), 无初始化时为 0 */
    @Override
    public Map<String, BigDecimal> getInitBalance(Long orgId, Long bankAcct, Long currencyId) {
        // Both keys exist even with no initialization row, and every matching row is added, so two
        // entries of 100 and 50 give a journal balance of 150.
        Map<String, BigDecimal> balances = new HashMap<>(2);
        balances.put("journal", BigDecimal.ZERO);
        balances.put("statm", BigDecimal.ZERO);
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("entrybank.bank_accountbank", "=", bankAcct))
                .and(new QFilter("entrybank.bank_currency", "=", currencyId));
        for (DynamicObject init : QueryServiceHelper.query("cas_cashmgtinit",
                "entrybank.bank_journalbalance as journal,entrybank.bank_statementbalance as statm", filter.toArray())) {
            balances.put("journal", balances.get("journal").add(init.getBigDecimal("journal")));
            balances.put("statm", balances.get("statm").add(init.getBigDecimal("statm")));
        }
        return balances;
    }

    @Override
    public Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> bankAcctIds, Date date) {
        return getStatmBalanceBatch(bankAcctIds, null, date);
    }

    /** 账户-币别 -> 对账单余额 (初始化对账单余额 + 截止日期前的对账单发生额) */
    @Override
    public Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> bankAcctIds, Map<Long, Set<Long>> oldOrgId_currencyIds,
                                                        Date date) {
        Map<String, BigDecimal> statmMap = new HashMap<>(16);
        // Initial statement balances are filled into the map first; the statement lines are then
        // merged into the same map, here with a null org.
        BalanceCountHelper.getJournalInit(statmMap, bankAcctIds, false);
        BalanceCountHelper.getStatemMapByOrg(statmMap, null, date, bankAcctIds, oldOrgId_currencyIds);
        return statmMap;
    }

    /** 现金账户取现金日记账余额, 否则取银行日记账余额 */
    @Override
    public BigDecimal getCashbankBalance(Long orgId, Long bankAcct, Long currencyId, Date date) {
        // An account found in cas_accountcash takes the cash journal path; any other goes to
        // getJournalBalance with a null account object.
        boolean cash = QueryServiceHelper.exists("cas_accountcash", new QFilter[]{new QFilter("id", "=", bankAcct)});
        if (!cash) {
            return getJournalBalance(null, orgId, bankAcct, currencyId, date);
        }
        DynamicObject period = PeriodHelper.getPeriodByDate(orgId, date);
        // A date outside every period gives zero for a cash account too.
        return period == null ? BigDecimal.ZERO
                : BalanceCountHelper.getCashBalamt(BigDecimal.ZERO, period, bankAcct, currencyId, date);
    }
}
