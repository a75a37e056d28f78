/*
 * The reconciliation info of an account: the stored cas_bankvccheck record overlaid with live
 * balances and states, or the stored values when the live calculation fails.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.BalanceFixture.day;
import static kd.fi.cas.business.helper.BalanceFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BankVcCheckInfoHelperTest {

    private BalanceFixture f;

    @BeforeEach
    void setUp() {
        f = BalanceFixture.create();
        // The stored record holds journalamt 1, stmtamt 2, the description "stored", both statuses
        // false and adjustment "OLD". The first test shows live values replacing these.
        rec("cas_bankvccheck", "org", f.org, "accountbank", f.acct, "currency", f.cny, "journalamt", 1, "stmtamt", 2,
                "stmtamtdesc", "stored", "verifystatus", false, "adjuststatus", false, "baladjust", "OLD",
                "bizdate", day("2023-12-31"));
        f.journal("2024-01-10", 500, 0);
        f.journal("2024-01-12", 0, 200);
        f.statement("2024-01-10", 0, 500);
        // A status A adjustment, BA-1, dated 01-20 in January.
        rec("cas_balanceadjust", "billno", "BA-1", "org", f.org, "bankaccount", f.acct, "currency", f.cny,
                "billstatus", "A", "bizdate", day("2024-01-20"), "period", f.jan);
    }

    private Map<String, Object> query() {
        return BankVcCheckInfoHelper.queryBankVcCheckInfo((Long) f.org.getPkValue(), (Long) f.acct.getPkValue(),
                (Long) f.cny.getPkValue(), day("2024-01-31"), day("2024-01-01"));
    }

    @Test
    void storedRecordOverlaidWithLiveValues() {
        Map<String, Object> info = query();

        // Journal 1000 + 500 − 200 = 1300 and statement 800 + 500 = 1300, and verifystatus comes
        // back true.
        assertEquals(0, new BigDecimal("1300").compareTo((BigDecimal) info.get("journalamt")));
        assertEquals(0, new BigDecimal("1300").compareTo((BigDecimal) info.get("stmtamt")));
        assertEquals("", info.get("stmtamtdesc"));
        assertEquals(true, info.get("verifystatus"));
        assertEquals(true, info.get("adjuststatus"));
        assertEquals("BA-1", info.get("baladjust"));
        assertEquals(day("2024-01-20"), info.get("bizdate"));
        // org and accountbank come back as maps of their fields.
        assertEquals("O1", ((Map<?, ?>) info.get("org")).get("number"));
        assertEquals("6222001", ((Map<?, ?>) info.get("accountbank")).get("bankaccountnumber"));
        // An unknown account id returns null, here also with a null begin date.
        assertNull(BankVcCheckInfoHelper.queryBankVcCheckInfo((Long) f.org.getPkValue(), -1L,
                (Long) f.cny.getPkValue(), day("2024-01-31"), null));
    }

    @Test
    void storedValuesWhenTheLiveCalculationFails() {
        // a journal line whose amount can't be read breaks the balance
        rec("cas_bankjournal", "org", f.org, "accountbank", f.acct, "currency", f.cny, "bookdate", day("2024-01-13"),
                "debitamount", "n/a", "creditamount", 0, "period", f.jan);

        // Every value comes back as stored: journalamt 1, the "stored" description, false status
        // and "OLD".
        Map<String, Object> info = query();

        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) info.get("journalamt")));
        assertEquals("stored", info.get("stmtamtdesc"));
        assertEquals(false, info.get("verifystatus"));
        assertEquals("OLD", info.get("baladjust"));
    }

    @Test
    void withoutBeginDateTheAdjustmentsOfTheLastMonthCount() {
        rec("cas_balanceadjust", "billno", "BA-2", "org", f.org, "bankaccount", f.acct, "currency", f.cny,
                "billstatus", "C", "bizdate", day("2024-02-15"), "period", f.feb);

        // With a null begin date and an end date of 02-20, the February adjustment BA-2 is
        // reported instead of January's BA-1.
        Map<String, Object> info = BankVcCheckInfoHelper.queryBankVcCheckInfo((Long) f.org.getPkValue(),
                (Long) f.acct.getPkValue(), (Long) f.cny.getPkValue(), day("2024-02-20"), null);

        assertEquals(true, info.get("adjuststatus"));
        assertEquals("BA-2", info.get("baladjust"));
    }
}
