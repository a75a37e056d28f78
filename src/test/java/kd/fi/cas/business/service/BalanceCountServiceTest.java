/*
 * IBalanceCountService through the program's BalanceCountService: journal, statement, initial,
 * batch statement and cash balances from the store.
 */
package kd.fi.cas.business.service;

import static kd.fi.cas.business.helper.BalanceFixture.day;
import static kd.fi.cas.business.helper.BalanceFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.helper.BalanceFixture;

class BalanceCountServiceTest {

    private BalanceFixture f;
    private Long org;
    private Long acct;
    private Long cny;
    /**
     * Held through the interface, so each assertion exercises the contract that callers see.
     */
    private final IBalanceCountService service = new BalanceCountService();

    @BeforeEach
    void setUp() {
        f = BalanceFixture.create();
        org = (Long) f.org.getPkValue();
        acct = (Long) f.acct.getPkValue();
        cny = (Long) f.cny.getPkValue();
        // The journal lines match BalanceAdjustServiceTest; the statement here has a 100 debit on
        // the 15th instead of 40 on the 20th.
        f.journal("2024-01-10", 500, 0);
        f.journal("2024-01-12", 0, 200);
        f.statement("2024-01-10", 0, 500);
        f.statement("2024-01-15", 100, 0);
    }

    /**
     * Compares with compareTo so that a scale difference such as 1300 against 1300.00 does not
     * fail.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "was " + actual);
    }

    @Test
    void balancesOfAnAccount() {
        // Opening 1000 + 500 − 200 through month end.
        assertAmount("1300", service.getJournalBalance(null, org, acct, cny, day("2024-01-31")));
        // By the 11th only the 500 debit has been booked: 1000 + 500 = 1500.
        assertAmount("1500", service.getJournalBalanceByAccount(org, acct, day("2024-01-11")));
        // The trailing set holds only the id -1, which matches no record here, so the result is 0.
        assertAmount("0", service.getJournalBalanceByAccount(org, acct, day("2024-01-11"), Collections.singleton(-1L)));
        // Opening 800 + 500 credit − 100 debit = 1200.
        assertAmount("1200", service.getStatmBalance(org, acct, cny, day("2024-01-31")));
        Map<String, BigDecimal> init = service.getInitBalance(org, acct, cny);
        assertAmount("1000", init.get("journal"));
        assertAmount("800", init.get("statm"));
        // Keyed "accountId-currencyId"; on the 12th the 100 debit of the 15th is not yet counted,
        // so 800 + 500 = 1300.
        Map<String, BigDecimal> batch = service.getStatmBalanceBatch(Collections.singleton(acct), day("2024-01-12"));
        assertAmount("1300", batch.get(acct + "-" + cny));
        // For a bank account the cash-bank balance equals the journal balance.
        assertAmount("1300", service.getCashbankBalance(org, acct, cny, day("2024-01-31")));
    }

    @Test
    void cashAccountsUseTheCashJournal() {
        DynamicObject cash = rec("cas_accountcash", "org", f.org, "number", "C1");
        // A type "1" balance row with a month start of 70 for the new cash account in January.
        rec("cas_journalbalance", "org", f.org, "period", f.jan, "accountcash", cash, "currency", f.cny, "type", "1",
                "monthstart", 70);
        rec("cas_cashjournal", "org", f.org, "accountcash", cash, "currency", f.cny, "bookdate", day("2024-01-05"),
                "debitamount", 30, "creditamount", 0);

        // Month start 70 + 30 debit from the cash journal = 100.
        assertAmount("100", service.getCashbankBalance(org, (Long) cash.getPkValue(), cny, day("2024-01-31")));
        // A date before January gives 0 for the bank account.
        assertAmount("0", service.getJournalBalance(null, org, acct, cny, day("2023-12-31")));
    }
}
