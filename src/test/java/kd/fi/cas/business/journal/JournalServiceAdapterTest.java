/*
 * Booking and cancelling the journals of payment bills through JournalServiceAdapter, as the
 * payment side calls it, with the builder the program itself uses (PaymentBillBookJournalBuilder).
 */
package kd.fi.cas.business.journal;

import static kd.fi.cas.business.journal.JournalFixture.d;
import static kd.fi.cas.business.journal.JournalFixture.journals;
import static kd.fi.cas.business.journal.JournalFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Registry;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.sdk.fi.cas.extpoint.journal.IBookJournalExtPlugin;

class JournalServiceAdapterTest {

    private JournalFixture f;

    @BeforeEach
    void setUp() {
        f = new JournalFixture();
    }

    /**
     * validateBook with the payment builder has to run before book on the same adapter.
     */
    private void book(DynamicObject bill) {
        JournalServiceAdapter adapter = new JournalServiceAdapter();
        adapter.validateBook(new PaymentBillBookJournalBuilder(), bill);
        adapter.book(bill);
    }

    @Test
    void paidBillBooksOneBankJournalOnceAndCashAccountBooksCashJournal() {
        DynamicObject bill = f.payBill("FK-1", f.bank, "100", "2024-02-10");
        book(bill);
        // Booking the same bill twice still yields one bank journal.
        book(bill);

        List<DynamicObject> bank = journals("cas_bankjournal");
        assertEquals(1, bank.size());
        DynamicObject j = BusinessDataServiceHelper.loadSingle(bank.get(0).getPkValue(), "cas_bankjournal");
        // Paying 100 is booked as a credit of 100 with direction 1.
        assertEquals(0, new BigDecimal("100").compareTo(j.getBigDecimal("creditamount")));
        assertEquals(0, j.getBigDecimal("debitamount").signum());
        assertEquals(1, j.getInt("direction"));
        assertEquals(f.feb.getPkValue(), j.getDynamicObject("period").getPkValue());
        assertEquals(d("2024-02-10"), j.getDate("bookdate"));
        assertEquals("cas_paybill", j.getString("sourcebilltype"));
        assertEquals(bill.getPkValue(), j.get("sourcebillid"));
        assertEquals(f.bank.getPkValue(), j.getDynamicObject("accountbank").getPkValue());
        assertEquals(1, j.getDynamicObjectCollection("entry").size());
        // The bank check entry carries the bill number.
        assertEquals("FK-1", j.getDynamicObjectCollection("bankcheckentity").get(0).getString("ebankcheckflag"));
        // The bill's own bookdate is written back.
        assertEquals(d("2024-02-10"), JournalFixture.load(bill).getDate("bookdate"));

        // A cash account gives a cash journal, and the bank journal count stays 1.
        book(f.payBill("FK-2", f.cash, "30", "2024-02-11"));
        assertEquals(1, journals("cas_cashjournal").size());
        assertEquals(1, journals("cas_bankjournal").size());
    }

    @Test
    void batchKeepsEachBillsFailureAndBooksTheOthers() {
        DynamicObject a = f.payBill("FK-A", f.bank, "10", "2024-02-10");
        // Dated in January, before the current period February, so this bill fails.
        DynamicObject b = f.payBill("FK-B", f.bank, "20", "2024-01-10");
        DynamicObject c = f.payBill("FK-C", f.cash, "30", "2024-02-12");
        Map<Long, Exception> errors = new HashMap<>();
        JournalServiceAdapter adapter = new JournalServiceAdapter();

        // Collects each failing bill's exception under its id instead of stopping the batch.
        Map<Long, List<DynamicObject>> built = adapter.validateBooks(new PaymentBillBookJournalBuilder(),
                new ArrayList<>(Arrays.asList(a, b, c)), errors);
        // Books only a's id, so at this point there is one bank journal and no cash journal.
        adapter.bookBatch(Set.of(a.getLong("id")));
        assertEquals(1, journals("cas_bankjournal").size());
        assertEquals(0, journals("cas_cashjournal").size());
        // Then books the rest: c gets its cash journal, a is not booked again and b stays failed.
        adapter.book(errors, built);

        assertEquals(Set.of(b.getLong("id")), errors.keySet());
        assertTrue(errors.get(b.getLong("id")).getMessage().contains("登账日期早于出纳当前期间"));
        assertEquals(1, journals("cas_bankjournal").size());
        assertEquals(1, journals("cas_cashjournal").size());
    }

    @Test
    void cancelFindsTheBillsJournalsByLinkAndBySourceAndDeletesThem() {
        DynamicObject bill = f.payBill("FK-1", f.bank, "100", "2024-02-10");
        book(bill);
        JournalServiceAdapter adapter = new JournalServiceAdapter();
        // A single cancel deletes the bill's bank journal.
        adapter.validateCancelBook(bill);
        adapter.cancelBook(bill);
        assertEquals(0, journals("cas_bankjournal").size());

        book(bill);
        // A cash journal that names the bill as its source, plus a botp_link row from the bill to
        // it, so the batch cancel can find it both ways.
        DynamicObject linked = save("cas_cashjournal", "org", f.org, "accountcash", f.cash, "currency", f.cny,
                "bookdate", d("2024-02-15"), "sourcebilltype", "cas_paybill", "sourcebillid", bill.getLong("id"));
        save("botp_link", "sbillentity", "cas_paybill", "sbillid", bill.getLong("id"), "tbillentity", "cas_cashjournal",
                "tbillid", linked.getLong("id"));
        Map<Long, Exception> errors = new HashMap<>();
        JournalServiceAdapter batch = new JournalServiceAdapter();
        // The last argument is false here and true in the reconciliation test, where a checked
        // journal yields an error.
        batch.validateCancelBooks(Map.of(bill.getLong("id"), bill), errors, new HashMap<>(), false);
        batch.cancelBooks(Collections.singletonList(bill.getLong("id")));
        assertTrue(errors.isEmpty());
        assertEquals(0, journals("cas_bankjournal").size());
        assertEquals(0, journals("cas_cashjournal").size());
    }

    @Test
    void billIsNotBookedUnlessThePluginTheOrgAndTheSettlementTypeBookIt() {
        // The plugin answers no for FK-0 only.
        Registry.plugin("kd.sdk.fi.cas.extpoint.journal.IBookJournalExtPlugin", new IBookJournalExtPlugin() {
            @Override
            public Boolean isNeedBook(DynamicObject bill, String entityName) {
                return !"FK-0".equals(bill.getString("billno"));
            }
        });
        book(f.payBill("FK-0", f.bank, "100", "2024-02-10"));
        assertEquals(0, journals("cas_bankjournal").size());
        // Drops the plugin before the org parameter cases.
        Registry.reset();
        // With cs105 at "2" the bill is not booked; with "3" below it is, unless its settlement
        // type is excluded.
        f.params("cs105", "2");
        book(f.payBill("FK-1", f.bank, "100", "2024-02-10"));
        assertEquals(0, journals("cas_bankjournal").size());

        f.params("cs105", "3");
        // Lists settlement type "9" in the extend config, so a bill with that type is skipped.
        save("cas_extend_config", "number", "fi.cas.journal.NoBookSettleTypes", "enable", "1", "configvalue", "9");
        DynamicObject bill = f.payBill("FK-2", f.bank, "100", "2024-02-10");
        // Set on the loaded copy after saving, so the setting lives only on the in-memory bill
        // passed to book.
        bill.set("settletype", save("bd_settlementtype", "settlementtype", "9"));
        book(bill);
        assertEquals(0, journals("cas_bankjournal").size());
        book(f.payBill("FK-3", f.bank, "100", "2024-02-10"));
        assertEquals(1, journals("cas_bankjournal").size());
    }

    @Test
    void bankJournalTakesThePluginsFieldsThatCarryTheDeveloperPrefix() {
        Registry.plugin("kd.sdk.fi.cas.extpoint.journal.IBookJournalExtPlugin", new IBookJournalExtPlugin() {
            @Override
            public Map<String, Object> getBookJournalExtFields(DynamicObject bill, String entityName) {
                // cm_phone carries the prefix, and entry.cm_note targets the journal's entry
                // table. description lacks the prefix and is not taken.
                return Map.of("cm_phone", "123", "entry.cm_note", "x", "description", "plugin");
            }
        });
        // The isv.id property supplies the prefix. Clearing it in finally keeps it from leaking
        // into other tests.
        System.setProperty("isv.id", "cm_");
        try {
            book(f.payBill("FK-1", f.bank, "100", "2024-02-10"));
        } finally {
            System.clearProperty("isv.id");
        }
        DynamicObject j = BusinessDataServiceHelper.loadSingle(journals("cas_bankjournal").get(0).getPkValue(), "cas_bankjournal");
        assertEquals("123", j.getString("cm_phone"));
        assertEquals("x", j.getDynamicObjectCollection("entry").get(0).getString("cm_note"));
        assertFalse("plugin".equals(j.getString("description")));
    }

    @Test
    void bookDateBeforeTheCurrentPeriodFailsUnlessAllowedThenMovesToItsStart() {
        DynamicObject bill = f.payBill("FK-1", f.bank, "100", "2024-01-20");
        // A booking date in January, before the current period, fails validation.
        assertThrows(KDBizException.class, () -> new JournalServiceAdapter().validateBook(new PaymentBillBookJournalBuilder(), bill));

        // Once cs1044 is true the bill books, moved to 2024-02-01, the start of the current
        // period.
        f.params("cs1044", true);
        book(bill);
        DynamicObject j = journals("cas_bankjournal").get(0);
        assertEquals(d("2024-02-01"), j.getDate("bookdate"));
        assertEquals(f.feb.getPkValue(), j.getDynamicObject("period").getPkValue());

        // May lies after the last period, March; the bill is not booked and the count stays 1.
        book(f.payBill("FK-2", f.bank, "100", "2024-05-20"));
        assertEquals(1, journals("cas_bankjournal").size());
    }

    @Test
    void negativeAmountIsBookedOnTheOtherSideUnlessNegativesAreAllowed() {
        // -50 is booked as a debit of 50 with direction 2, and the entry amount is also 50.
        book(f.payBill("FK-R", f.bank, "-50", "2024-02-10"));
        DynamicObject j = journals("cas_bankjournal").get(0);
        assertEquals(0, new BigDecimal("50").compareTo(j.getBigDecimal("debitamount")));
        assertEquals(0, j.getBigDecimal("creditamount").signum());
        assertEquals(2, j.getInt("direction"));
        assertEquals(0, new BigDecimal("50").compareTo(j.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_amount")));

        // With cs1043 true, -40 stays a negative credit with direction 1.
        f.params("cs1043", true);
        book(f.payBill("FK-S", f.bank, "-40", "2024-02-10"));
        DynamicObject s = journals("cas_bankjournal").get(1);
        assertEquals(0, new BigDecimal("-40").compareTo(s.getBigDecimal("creditamount")));
        assertEquals(1, s.getInt("direction"));
    }

    @Test
    void lockedBillOrClosedAccountIsNotBooked() {
        DynamicObject bill = f.payBill("FK-1", f.bank, "100", "2024-02-10");
        List<String> ids = List.of(bill.getPkValue().toString());
        // Holds the bill's mutex under group fi-cas-business and key booklockcas_paybill. book
        // then throws, and after release it books.
        MutexServiceHelper.batchRequest(ids, "fi-cas-business", "booklockcas_paybill");
        JournalServiceAdapter adapter = new JournalServiceAdapter();
        adapter.validateBook(new PaymentBillBookJournalBuilder(), bill);
        KDBizException locked = assertThrows(KDBizException.class, () -> adapter.book(bill));
        assertTrue(locked.getMessage().contains("已被锁定"));
        MutexServiceHelper.batchRelease(ids, "fi-cas-business", "booklockcas_paybill");
        adapter.book(bill);
        assertEquals(1, journals("cas_bankjournal").size());

        // A closed cash account (closestatus "1") makes validateBook throw.
        f.cash.set("closestatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{f.cash});
        DynamicObject cashBill = f.payBill("FK-2", f.cash, "5", "2024-02-10");
        assertThrows(KDBizException.class, () -> new JournalServiceAdapter().validateBook(new PaymentBillBookJournalBuilder(), cashBill));
    }

    @Test
    void cancelIsRefusedInAClosedPeriodAfterABalanceAdjustmentOrWhenReconciled() {
        DynamicObject bill = f.payBill("FK-1", f.bank, "100", "2024-02-10");
        book(bill);
        // Moving the current period to March makes February closed, so cancelling its journal is
        // refused.
        f.init.set("currentperiod", f.mar);
        SaveServiceHelper.save(new DynamicObject[]{f.init});
        KDBizException closed = assertThrows(KDBizException.class, () -> new JournalServiceAdapter().validateCancelBook(bill));
        assertTrue(closed.getMessage().contains("已结账"));

        f.init.set("currentperiod", f.feb);
        SaveServiceHelper.save(new DynamicObject[]{f.init});
        // An adjustment in status "C" dated Feb 20, after the journal's Feb 10, blocks the cancel.
        DynamicObject adjust = save("cas_balanceadjust", "org", f.org, "bankaccount", f.bank, "currency", f.cny, "bizdate", d("2024-02-20"), "billstatus", "C");
        assertThrows(KDBizException.class, () -> new JournalServiceAdapter().validateCancelBook(bill));

        // Moving the adjustment to Feb 1, before the journal, lifts that block; the journal is
        // then marked checked.
        adjust.set("bizdate", d("2024-02-01"));
        SaveServiceHelper.save(new DynamicObject[]{adjust});
        DynamicObject j = journals("cas_bankjournal").get(0);
        j.set("ischeck", true);
        SaveServiceHelper.save(new DynamicObject[]{j});
        Map<Long, Exception> errors = new HashMap<>();
        new JournalServiceAdapter().validateCancelBooks(Map.of(bill.getLong("id"), bill), errors, new HashMap<>(), true);
        assertTrue(errors.get(bill.getLong("id")).getMessage().contains("已对账"));

        JournalServiceAdapter adapter = new JournalServiceAdapter();
        adapter.validateCancelBook(bill);
        adapter.cancelBook(bill);
        // After this single cancel the checked journal is still there.
        assertFalse(journals("cas_bankjournal").isEmpty());
    }
}
