/*
 * Booking and cancelling the journals of general-ledger vouchers through VoucherBookService, as
 * the voucher side calls it: journals from the bank and cash entries, failures kept as
 * cas_voucherbook records, cancellation on delete.
 */
package kd.fi.cas.business.journal;

import static kd.fi.cas.business.journal.JournalFixture.account;
import static kd.fi.cas.business.journal.JournalFixture.journals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.service.VoucherBookECConsumer;
import kd.fi.cas.helper.MutexServiceHelper;

/**
 * Tests for VoucherBookService and VoucherBookECConsumer. Each test starts from a fresh
 * JournalFixture and looks at the bank journals, cash journals and cas_voucherbook records that
 * the calls leave behind.
 */
class VoucherBookServiceTest {

    private JournalFixture f;
    private DynamicObject bankAccount;
    private DynamicObject cashAccount;
    private DynamicObject income;

    @BeforeEach
    void setUp() {
        f = new JournalFixture();
        // The org's cs105 parameter is "2" here. The second test switches it to "1" to show that
        // the org then books no voucher journals.
        f.params("cs105", "2");
        bankAccount = account("bank");
        cashAccount = account("cash");
        income = account("income");
    }

    /**
     * The three entries balance: a bank debit of 200 equals an income credit of 170 plus a cash
     * credit of 30. Only the bank and cash entries carry an assist value naming the fixture's bank
     * or cash account. The income entry has none, so it should give no journal.
     */
    private DynamicObject goodVoucher(String ischeck) {
        return f.voucher("PZ-1", ischeck,
                new Object[]{bankAccount, "{\"bd_accountbanks\":" + f.bank.getPkValue() + "}", "200", "0"},
                new Object[]{income, null, "0", "170"},
                new Object[]{cashAccount, "{\"cas_accountcash\":" + f.cash.getPkValue() + "}", "0", "30"});
    }

    @Test
    void bookGivesJournalsOfBankAndCashEntriesAndRecordsFailingVouchers() {
        DynamicObject good = goodVoucher("c");
        DynamicObject payBill = f.payBill("FK-1", f.bank, "200", "2024-02-05");
        // Linking the voucher to a cas_paybill lets the test check that booking writes back to the
        // source bill.
        good.set("sourcebilltype", JournalFixture.save("bos_entityobject", "number", "cas_paybill"));
        good.set("sourcebill", payBill.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{good});
        // The bad voucher has a bank entry with no assist value, so no bank or cash account can be
        // found for it. It should fail on its own without stopping the good voucher.
        DynamicObject bad = f.voucher("PZ-2", "c", new Object[]{bankAccount, null, "80", "0"});
        Long[] ids = {good.getLong("id"), bad.getLong("id")};
        VoucherBookService service = new VoucherBookService();
        // Validation passes for both vouchers, so the bad one is caught only while booking, and it
        // is kept as an error record.
        assertTrue(service.validate(ids, "book", "audit").isEmpty());

        service.setConsistency(true);
        Set<DynamicObject> errors = service.book(ids);

        DynamicObject bank = journals("cas_bankjournal").get(0);
        assertEquals(1, journals("cas_bankjournal").size());
        // The debit of 200 lands in debitamount with direction 2. The cash credit of 30 below gets
        // direction 1.
        assertEquals(0, new BigDecimal("200").compareTo(bank.getBigDecimal("debitamount")));
        assertEquals(2, bank.getInt("direction"));
        assertEquals("gl_voucher", bank.getString("sourcebilltype"));
        // The journal points at the voucher entry that produced it, not only at the voucher.
        assertEquals(good.getDynamicObjectCollection("entries").get(0).getPkValue(), bank.get("sourcebillentryid"));
        DynamicObject cash = journals("cas_cashjournal").get(0);
        assertEquals(1, journals("cas_cashjournal").size());
        assertEquals(0, new BigDecimal("30").compareTo(cash.getBigDecimal("creditamount")));
        assertEquals(1, cash.getInt("direction"));
        // The linked pay bill gets bookdate 2024-02-10, not the 2024-02-05 it was created with.
        assertEquals(JournalFixture.d("2024-02-10"), JournalFixture.load(payBill).getDate("bookdate"));
        assertEquals(1, errors.size());
        List<DynamicObject> records = journals("cas_voucherbook");
        assertEquals(1, records.size());
        // The one failure is kept as a BOOK record against the bad voucher's id, with the
        // empty-account message.
        assertEquals(bad.getLong("id"), records.get(0).getLong("sourcebillid"));
        assertEquals("BOOK", records.get(0).getString("businesstype"));
        assertTrue(records.get(0).getString("errormsg").contains("银行账户、现金账户为空"));
    }

    @Test
    void bookLeavesOutUncheckedVouchersAndOrgsThatDoNotBookVouchers() {
        // The voucher here has ischeck "b" instead of "c". The next call uses a checked voucher
        // but with cs105 set to "1". Neither call may produce a journal.
        new VoucherBookService().book(new Long[]{goodVoucher("b").getLong("id")});
        f.params("cs105", "1");
        new VoucherBookService().book(new Long[]{goodVoucher("c").getLong("id")});
        assertTrue(journals("cas_bankjournal").isEmpty());
        assertTrue(journals("cas_cashjournal").isEmpty());
    }

    @Test
    void deleteCancelsTheVouchersJournalsUnlessTheVoucherIsInATransaction() throws Exception {
        DynamicObject voucher = goodVoucher("c");
        Long[] ids = {voucher.getLong("id")};
        new VoucherBookService().book(ids);
        // Deletion is tested after the voucher's ischeck has been set back to "b" and saved.
        voucher.set("ischeck", "b");
        SaveServiceHelper.save(new DynamicObject[]{voucher});

        // While a transaction holds an EC session registered for this voucher, validate reports
        // the voucher with a message naming PZ-1. Once the try block closes the transaction, the
        // same validation returns nothing.
        try (TXHandle tx = TX.required()) {
            ECGlobalSession.setBusinessInfo(List.of(String.valueOf(ids[0])));
            ECGlobalSession.register("fi", "gl", "VoucherSyncService", null, "PZ-1", "");
            Map<Long, String> locked = new VoucherBookService().validate(ids, "delete", "delete");
            assertTrue(locked.get(ids[0]).contains("PZ-1"));
        }
        VoucherBookService service = new VoucherBookService();
        assertTrue(service.validate(ids, "delete", "delete").isEmpty());

        // An empty result means no voucher failed, and both journals booked earlier are gone.
        assertTrue(service.delete(ids).isEmpty());
        assertTrue(journals("cas_bankjournal").isEmpty());
        assertTrue(journals("cas_cashjournal").isEmpty());
    }

    @Test
    void deleteInAClosedPeriodKeepsOneCancelRecordPerVoucher() throws Exception {
        DynamicObject voucher = goodVoucher("c");
        Long[] ids = {voucher.getLong("id")};
        new VoucherBookService().book(ids);
        voucher.set("ischeck", "b");
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        // The fixture's current period is moved to March, which leaves the booked journals in a
        // closed period.
        f.init.set("currentperiod", f.mar);
        SaveServiceHelper.save(new DynamicObject[]{f.init});

        // The one failure is returned. Calling delete a second time must not add a second record,
        // so exactly one CANCELBOOK record remains and the bank journal stays.
        assertEquals(1, new VoucherBookService().delete(ids).size());
        new VoucherBookService().delete(ids);

        List<DynamicObject> records = journals("cas_voucherbook");
        assertEquals(1, records.size());
        assertEquals("CANCELBOOK", records.get(0).getString("businesstype"));
        assertEquals(1, journals("cas_bankjournal").size());
    }

    /**
     * Builds the EC message the consumer reads: an action, the voucher ids as an array (which may
     * hold nulls or repeats) and a fixed record id of 1.
     */
    private static CommonParam message(String action, Long... voucherPks) {
        CommonParam param = new CommonParam();
        param.put("action", action);
        param.put("voucherPks", voucherPks);
        param.put("recordPk", 1L);
        return param;
    }

    @Test
    void ecConsumerLocksBooksAndUnlocksTheVouchersOfItsMessage() throws Exception {
        Long id = goodVoucher("c").getLong("id");

        // The message holds the same id twice plus a null. Still only one bank and one cash
        // journal result, and no lock on the voucher is left afterwards.
        new VoucherBookECConsumer().execute(message("book", id, null, id), null);

        assertEquals(1, journals("cas_bankjournal").size());
        assertEquals(1, journals("cas_cashjournal").size());
        assertTrue(MutexServiceHelper.getLockInfo(String.valueOf(id), "gl_voucher", "VoucherBookECConsumer").isEmpty());
    }

    @Test
    void ecConsumerFailsWhenNoVoucherCanBeLocked() {
        Long id = goodVoucher("c").getLong("id");
        List<String> ids = List.of(String.valueOf(id));
        // The lock is requested under user "2" and the current user is then restored. This way the
        // consumer, running as the original user, cannot take the only voucher and must throw
        // before booking.
        String user = kd.bos.context.RequestContext.get().getUserId();
        kd.bos.context.RequestContext.get().setUserId("2");
        MutexServiceHelper.batchRequest(ids, "gl_voucher", "VoucherBookECConsumer");
        kd.bos.context.RequestContext.get().setUserId(user);
        try {
            assertThrows(KDBizException.class, () -> new VoucherBookECConsumer().execute(message("book", id), null));
            assertTrue(journals("cas_bankjournal").isEmpty());
        } finally {
            kd.bos.context.RequestContext.get().setUserId("2");
            MutexServiceHelper.batchRelease(ids, "gl_voucher", "VoucherBookECConsumer");
            kd.bos.context.RequestContext.get().setUserId(user);
        }
    }
}
