/*
 * Balances of BalanceCountHelper from journal, statement and balance records, the keyed maps, and
 * the opening statement balance traced back through an account transfer.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.BalanceFixture.day;
import static kd.fi.cas.business.helper.BalanceFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class BalanceCountHelperTest {

    private BalanceFixture f;
    private String key;

    @BeforeEach
    void setUp() {
        f = BalanceFixture.create();
        // Journals post a 500 debit and a 200 credit in January and a 50 debit in February.
        // Statements post a 500 credit on 01-10 and a 100 debit on 01-15.
        f.journal("2024-01-10", 500, 0);
        f.journal("2024-01-12", 0, 200);
        f.journal("2024-02-03", 50, 0);
        f.statement("2024-01-10", 0, 500);
        f.statement("2024-01-15", 100, 0);
        // The org-account-currency key form that the org-level maps use.
        key = f.org.getPkValue() + "-" + f.acct.getPkValue() + "-" + f.cny.getPkValue();
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "was " + actual);
    }

    @Test
    void balancesOfAnAccountAndPeriod() {
        Object acct = f.acct.getPkValue();
        Object cny = f.cny.getPkValue();
        Long org = (Long) f.org.getPkValue();
        // The journal balance includes the 1000 initial balance: 1000 + 500 − 200 = 1300 at month
        // end. Up to 01-11 only the 500 debit counts, giving 1500. The February 50 is excluded
        // from both.
        assertAmount("1300", BalanceCountHelper.getJournalBalamt(BigDecimal.ZERO, f.jan, org, acct, cny, day("2024-01-31")));
        assertAmount("1500", BalanceCountHelper.getJournalBalamt(BigDecimal.ZERO, f.jan, org, acct, cny, day("2024-01-11")));
        // From the zero passed in, the statement balance is the 500 credit less the 100 debit,
        // 400. getStateBalance over January gives the same figure, and the January month start is
        // the 800 type "3" row.
        assertAmount("400", BalanceCountHelper.getStatmntBalamt(BigDecimal.ZERO, f.jan, acct, cny, day("2024-01-31")));
        assertAmount("400", BalanceCountHelper.getStateBalance((Long) acct, (Long) cny, day("2024-01-01"), day("2024-01-31")));
        assertAmount("800", BalanceCountHelper.getStatemMonthStart(org, (Long) acct, (Long) cny, f.jan));
    }

    @Test
    void keyedMapsByOrgAccountAndCurrency() {
        // The org has one account in one currency, so one key comes back.
        Set<String> keys = BalanceCountHelper.getAcountCurrByOrgs(Collections.singleton((Long) f.org.getPkValue()));
        assertEquals(Collections.singleton(key), keys);

        Map<String, BigDecimal> journals = new HashMap<>();
        // Journals up to 02-01 leave out the 02-03 line, giving 1300.
        BalanceCountHelper.getJournalMapByOrg(journals, (Long) f.org.getPkValue(), f.jan, day("2024-02-01"), keys);
        assertAmount("1300", journals.get(key));

        Map<String, BigDecimal> statements = new HashMap<>();
        Set<Long> accounts = Collections.singleton((Long) f.acct.getPkValue());
        // With false, the seed is the 800 initial statement balance. Adding January's 400 gives
        // 1200, keyed account-currency without the org.
        BalanceCountHelper.getJournalInit(statements, accounts, false);
        BalanceCountHelper.getStatemMapByOrg(statements, null, day("2024-01-31"), accounts, null);
        assertAmount("1200", statements.get(f.acct.getPkValue() + "-" + f.cny.getPkValue()));
    }

    @Test
    void searchOriginBalanceFollowsTheAccountTransfer() {
        DynamicObject origin = rec("bos_org", "number", "O2");
        // Origin org O2 has its own init, a cas_rec_edc row and a type "3" month start of 555 for
        // the same account and currency.
        rec("cas_cashmgtinit", "org", origin, "startperiod", f.jan, "currentperiod", f.jan);
        rec("cas_rec_edc", "org", origin, "recperiod", f.jan);
        rec("cas_journalbalance", "org", origin, "period", f.jan, "accountbank", f.acct, "currency", f.cny,
                "type", "3", "monthstart", 555);
        // The am_accountbank uses the same id, is created by O1 and carries CNY. The transfer from
        // O2 has status C and is dated 01-05.
        DynamicObject am = rec("am_accountbank", "id", f.acct.getPkValue(), "createorg", f.org);
        am.getDynamicObjectCollection("currency").addNew().set("fbasedataid", f.cny);
        kd.bos.standin.Store.save(am);
        rec("am_management_transfer", "accountbank", f.acct, "originorg", origin, "billstatus", "C",
                "modifytime", day("2024-01-05"));

        BalanceCountHelper.ReturnData data = BalanceCountHelper.searchOriginBalance(
                Collections.singleton((Long) f.acct.getPkValue()), null, day("2024-01-31"));

        String acctCny = f.acct.getPkValue() + "-" + f.cny.getPkValue();
        // The balance comes from O2's 555 row, and the relation maps O2-account-currency to O1's
        // key. The earliest start date is the January begin date.
        assertAmount("555", data.getReturnData().get(acctCny).getBigDecimal("monthstart"));
        assertEquals(key, data.getRelations().get(origin.getPkValue() + "-" + acctCny));
        assertEquals(day("2024-01-01"), data.getMiniStartDate());
        // An unknown account id gives no start date.
        assertNull(BalanceCountHelper.searchOriginBalance(Collections.singleton(-1L), null, day("2024-01-31"))
                .getMiniStartDate());
    }
}
