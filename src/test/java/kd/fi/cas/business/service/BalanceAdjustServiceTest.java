/*
 * Rebuilding the bank balance adjustment documents per account, currency and period: in-range
 * periods rebuilt from balances and unreconciled lines, submitted ones kept, out-of-range ones
 * dropped.
 */
package kd.fi.cas.business.service;

import static kd.fi.cas.business.helper.BalanceFixture.day;
import static kd.fi.cas.business.helper.BalanceFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.fi.cas.business.helper.BalanceFixture;

class BalanceAdjustServiceTest {

    private BalanceFixture f;
    /**
     * A fourth-month period built in setUp next to the fixture's own periods; after a rebuild no
     * adjustment document is expected to remain for it.
     */
    private DynamicObject apr;

    @BeforeEach
    void setUp() {
        f = BalanceFixture.create();
        // Shares January's period type and is not an adjustment period, so it differs from the
        // fixture's periods only in its dates.
        apr = rec("bd_period", "number", "2024-04", "name", "2024-04", "periodtype", f.jan.get("periodtype"),
                "isadjustperiod", false, "begindate", day("2024-04-01"), "enddate", day("2024-04-30"));
        // January gets a 500 debit and a 200 credit on the journal and February one 50 credit; the
        // statement has a 500 credit and a 40 debit, both in January.
        f.journal("2024-01-10", 500, 0);
        f.journal("2024-01-12", 0, 200);
        f.journal("2024-02-12", 0, 50);
        f.statement("2024-01-10", 0, 500);
        f.statement("2024-01-20", 40, 0);
    }

    /**
     * Stores an existing adjustment document numbered "OLD" for the period with the given bill
     * status, so the rebuild has something to replace or keep.
     */
    private DynamicObject adjust(DynamicObject period, String status) {
        return rec("cas_balanceadjust", "billno", "OLD", "org", f.org, "period", period, "bankaccount", f.acct,
                "currency", f.cny, "billstatus", status);
    }

    private DynamicObject find(DynamicObject period) {
        return BalanceAdjustService.getInstance().getBalanceAdjust((Long) period.getPkValue(),
                (Long) f.acct.getPkValue(), (Long) f.cny.getPkValue());
    }

    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "was " + actual);
    }

    @Test
    void rebuildsTheDocumentsOfThePeriods() {
        DynamicObject oldJan = adjust(f.jan, "A");
        // Status "B" marks the February document as one the rebuild leaves untouched.
        adjust(f.feb, "B");
        adjust(apr, "A");
        // a later period's statement line moves none of January's balances
        f.statement("2024-02-15", 0, 300);

        BalanceAdjustService.getInstance().getBalanceAdjustColls(
                Arrays.asList((Long) f.jan.getPkValue(), (Long) f.feb.getPkValue(), (Long) apr.getPkValue()),
                Collections.singletonList((Long) f.acct.getPkValue()));

        // Re-read from the store so the assertions see what the rebuild saved, not an object held
        // in memory.
        DynamicObject jan = Store.get("cas_balanceadjust", find(f.jan).getPkValue());
        // The rebuilt January document keeps the primary key of the "A" document it replaces but
        // gets a freshly generated bill number.
        assertEquals(oldJan.getPkValue(), jan.getPkValue());
        assertEquals("cas_balanceadjust-1", jan.getString("billno"));
        assertEquals("6222001", jan.getString("bankaccountnumber"));
        // Journal 1300 = opening 1000 + 500 − 200, and statement 1260 = opening 800 + 500 − 40,
        // using the fixture's opening amounts (BalanceCountServiceTest reads 1000 and 800 from
        // getInitBalance).
        assertAmount("1300", jan.get("journalbalamt"));
        // Each side is adjusted by the other side's unreconciled January lines: 1300 + 500 − 40 =
        // 1760 and 1260 + 500 − 200 = 1560.
        assertAmount("1760", jan.get("adjustjournalamt"));
        assertAmount("1260", jan.get("statmntbalamt"));
        assertAmount("1560", jan.get("adjuststatementamt"));
        // The four entries are January's two journal lines and its two statement lines; February's
        // lines fall outside the period.
        assertEquals(4, jan.getDynamicObjectCollection("enter_entry").size());
        assertEquals("OLD", Store.get("cas_balanceadjust", find(f.feb).getPkValue()).getString("billno"));
        assertNull(find(apr));
    }

    @Test
    void unfinishedInitializationAndUnknownPeriodsAreSkipped() {
        // Period id -5 matches no period, so this call creates nothing.
        BalanceAdjustService.getInstance().getBalanceAdjustColls(Collections.singletonList(-5L),
                Collections.singletonList((Long) f.acct.getPkValue()));
        // Once the cash initialization is marked unfinished, even a valid period produces no
        // document.
        f.init.set("isfinishinit", false);
        Store.save(f.init);
        BalanceAdjustService.getInstance().getBalanceAdjustColls(Collections.singletonList((Long) f.jan.getPkValue()),
                Collections.singletonList((Long) f.acct.getPkValue()));

        assertEquals(0, Store.records("cas_balanceadjust").size());
    }
}
