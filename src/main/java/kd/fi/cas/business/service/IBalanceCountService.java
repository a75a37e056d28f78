/*
 * Declares the balance lookups for bank accounts: journal balance, statement balance, cash or bank
 * balance and initial balance. Each is computed per org, account, currency and date. The overloads
 * for the journal balance differ only in how much context the caller supplies, such as a set of
 * bank ids or a preloaded account map.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBalanceCountService {

    BigDecimal getJournalBalanceByAccount(Long orgId, Long bankAcct, Date date,
                                          Set<Long> bankIds, Map<Long, DynamicObject> accountMap);

    BigDecimal getJournalBalanceByAccount(Long orgId, Long bankAcct, Date date,
                                          Set<Long> bankIds);
    BigDecimal getJournalBalanceByAccount(Long orgId, Long bankAcct, Date date);

    BigDecimal getJournalBalance(DynamicObject accountbank, Long orgId,
                                        Long bankAcct, Long currencyId, Date date);

    BigDecimal getStatmBalance(Long orgId, Long bankAcct, Long currencyId,
                               Date date);

    Map<String, BigDecimal> getInitBalance(Long orgId, Long bankAcct, Long currencyId);

    /**
     * The batch variants take a set of account ids and return several balances in one map keyed by
     * String. The key format is fixed by the implementation, not by this interface.
     */
    Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> bankAcctIds, Date date);

    Map<String, BigDecimal> getStatmBalanceBatch(Set<Long> bankAcctIds,
                                                        Map<Long, Set<Long>> oldOrgId_currencyIds, Date date);

    BigDecimal getCashbankBalance(Long orgId, Long bankAcct, Long currencyId,Date date);
}
