/*
 * Automatic refund confirmation: for a payment bill and for chosen entries of an agent-payment
 * bill, with the transaction detail the money came back on, a receipt is pushed, prepared, saved,
 * received and refunded, the refund detail id is linked, a log is written and the detail is handed
 * to automatic matching; a bill or detail locked elsewhere and a failing or throwing step come back
 * as failed results.
 */
package kd.fi.cas.business.refund;

import static kd.fi.cas.business.helper.BalanceFixture.day;
import static kd.fi.cas.business.helper.BalanceFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.param.AutoMatchInfoParam;

class RefundServiceTest {

    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject acct;
    private DynamicObject detail;
    /**
     * Collects the option of every refund_backstage call in order. setUp does not clear it, but in
     * the last test the replacement handler adds nothing, so it is still empty at the end.
     */
    private final List<OperateOption> refunds = new ArrayList<>();

    @BeforeEach
    void setUp() {
        // Stored records and registered operations start empty. The user id is set because the
        // lock test shows a lock held by user 2 refuses user 1.
        Store.reset();
        Registry.reset();
        RequestContext.get().setUserId("1");
        org = rec("bos_org", "number", "O1", "name", "Org 1");
        cny = rec("bd_currency", "number", "CNY", "amtprecision", 2L);
        acct = rec("bd_accountbanks", "number", "A1", "openorg", org, "company", org);
        rec("cas_cashmgtinit", "org", org, "standardcurrency", cny);
        // The detail's credit of 200 matches the bill's 200 payment. Its date, later than the
        // bill's, is the one the receipt takes as its business date. refundsource starts empty and
        // markrenote sets it.
        detail = rec("bei_transdetail_cas", "billno", "T1", "company", org, "accountbank", acct, "currency", cny,
                "bizdate", day("2024-03-10"), "creditamount", 200, "debitamount", 0, "bankcheckflag", "F1",
                "refundsource", "");
        // the bank-enterprise module marks the detail; the receipt form's operations receive and refund
        Registry.operation("bei_transdetail_cas/markrenote", (entity, pks, option) -> {
            DynamicObject d = Store.get(entity, pks[0]);
            d.set("refundsource", "renote");
            Store.save(d);
            return new OperationResult();
        });
        // Receiving sets status D and saves it, which the tests read as the receipt having been
        // received.
        Registry.operation("cas_recbill/receivingrec", (entity, pks, option) -> {
            DynamicObject r = Store.get(entity, pks[0]);
            r.set("billstatus", "D");
            Store.save(r);
            return new OperationResult();
        });
        // Records the option instead of changing the receipt, so the tests can inspect what the
        // refund step was given.
        Registry.operation("cas_recbill/refund_backstage", (entity, bills, option) -> {
            refunds.add(option);
            return new OperationResult();
        });
    }

    private DynamicObject payBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("billno", "P1");
        bill.set("org", org);
        bill.set("currency", cny);
        bill.set("payeracctbank", acct);
        bill.set("actpayamt", new BigDecimal("200"));
        bill.set("payeename", "Supplier");
        // The bank number contains a space, which the receipt must no longer have.
        bill.set("payeebanknum", "6222 0001");
        bill.set("bizdate", day("2024-03-01"));
        bill.set("billstatus", "D");
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_actamt", new BigDecimal("200"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Asserts there is exactly one receipt, then reads it again by pk.
     */
    private static DynamicObject onlyReceipt() {
        List<DynamicObject> receipts = Store.records("cas_recbill");
        assertEquals(1, receipts.size());
        return Store.get("cas_recbill", receipts.get(0).getPkValue());
    }

    private static DynamicObject onlyLog() {
        List<DynamicObject> logs = Store.records("cas_refundlog");
        assertEquals(1, logs.size());
        return logs.get(0);
    }

    /**
     * compareTo ignores scale, so "200" equals 200.00. The message shows both values on failure.
     */
    private static void same(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void confirmsTheRefundOfAPaymentBill() {
        DynamicObject pay = payBill();

        // One call pushes, saves, receives and refunds the receipt, links the detail and writes
        // the log. The asserts below check each step's trace.
        OperationResult result = new RefundService().autoRenote((Long) pay.getPkValue(), "cas_paybill", (Long) detail.getPkValue());

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject receipt = onlyReceipt();
        assertEquals("D", receipt.getString("billstatus"));
        assertEquals(pay.getPkValue(), receipt.getLong("sourcebillid"));
        assertEquals(detail.getPkValue(), receipt.getLong("refunddetailid"));
        assertEquals(day("2024-03-10"), receipt.getDate("bizdate"));
        assertEquals(acct.getPkValue(), receipt.getDynamicObject("accountbank").getPkValue());
        // The space in the bill's payee bank number is gone from the receipt's payer number.
        assertEquals("62220001", receipt.getString("payeracctbanknum"));
        same("200", receipt.getBigDecimal("actrecamt"));
        same("200", receipt.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt"));
        DynamicObject storedPay = Store.get("cas_paybill", pay.getPkValue());
        assertEquals(detail.getPkValue(), storedPay.getLong("refunddetailid"));
        assertEquals("P1", storedPay.getString("billno"));
        assertEquals("renote", Store.get("bei_transdetail_cas", detail.getPkValue()).getString("refundsource"));
        // The refund option carries the operate key and the paying bill's id as a string.
        assertEquals("renote", refunds.get(0).getVariableValue("operateKey"));
        assertEquals(String.valueOf(pay.getPkValue()), refunds.get(0).getVariableValue("billId"));
        DynamicObject log = onlyLog();
        assertTrue(log.getBoolean("success"));
        assertEquals("paybillAutoRenote", log.getString("operate"));
        @SuppressWarnings("unchecked")
        List<AutoMatchInfoParam> matched = (List<AutoMatchInfoParam>) Registry.calls("tmc/bei/AutoMatchHelperService/excute").get(0)[0];
        assertEquals("bei_intelrec", matched.get(0).getSourceEntity());
        assertEquals("rec", matched.get(0).getDirection());
        same("200", matched.get(0).getAmount());
        assertEquals("5", Store.records("cas_flowconfirmlog").get(0).getString("receredway"));
    }

    @Test
    void confirmsTheRefundOfChosenAgentPaymentEntries() {
        DynamicObject agent = BusinessDataServiceHelper.newDynamicObject("cas_agentpaybill");
        agent.set("billno", "AG1");
        agent.set("org", org);
        agent.set("currency", cny);
        agent.set("payeracctbank", acct);
        agent.set("bizdate", day("2024-03-01"));
        agent.set("billstatus", "D");
        // There are two entries, 300 and 200. Only the second is refunded, so the receipt gets one
        // entry and 200 rather than 500.
        agent.getDynamicObjectCollection("entry").addNew().set("e_amount", new BigDecimal("300"));
        agent.getDynamicObjectCollection("entry").addNew().set("e_amount", new BigDecimal("200"));
        SaveServiceHelper.save(new DynamicObject[]{agent});
        Long refundedRow = agent.getDynamicObjectCollection("entry").get(1).getLong("id");

        OperationResult result = new RefundService().autoRenote((Long) agent.getPkValue(), "cas_agentpaybill",
                Collections.singletonList(refundedRow), (Long) detail.getPkValue());

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject receipt = onlyReceipt();
        assertEquals(1, receipt.getDynamicObjectCollection("entry").size());
        same("200", receipt.getBigDecimal("actrecamt"));
        // The chosen entry ids reach the refund option as a bracketed list string.
        assertEquals("[" + refundedRow + "]", refunds.get(0).getVariableValue("entryIds"));
        DynamicObject stored = Store.get("cas_agentpaybill", agent.getPkValue());
        // Only the chosen row gets the detail id; the other row keeps 0.
        assertEquals(0L, stored.getDynamicObjectCollection("entry").get(0).getLong("refunddetailid"));
        assertEquals(detail.getPkValue(), stored.getDynamicObjectCollection("entry").get(1).getLong("refunddetailid"));
        assertEquals("agentbillAutoRenote", onlyLog().getString("operate"));
    }

    @Test
    void aBillOrDetailLockedElsewhereIsRefused() {
        DynamicObject pay = payBill();
        // User 2 takes the detail's lock and user 1 is restored, so the service, running as user
        // 1, finds the detail held by another user.
        RequestContext.get().setUserId("2");
        MutexServiceHelper.request(String.valueOf(detail.getPkValue()), "bei_transdetail_cas", "autoRenote");
        RequestContext.get().setUserId("1");

        OperationResult result = new RefundService().autoRenote((Long) pay.getPkValue(), "cas_paybill", (Long) detail.getPkValue());

        assertFalse(result.isSuccess());
        // The detail-lock message comes back, no receipt is pushed and a failed log is written.
        assertEquals("交易明细已在确认退票中。", result.getMessage());
        assertTrue(Store.records("cas_recbill").isEmpty());
        assertFalse(onlyLog().getBoolean("success"));
        // the bill's own lock was given back
        RequestContext.get().setUserId("2");
        // User 2 can take the bill's lock, so the service gave its own back after the refusal.
        // With the bill now held by user 2, the next call is refused with the bill message
        // instead.
        assertTrue(MutexServiceHelper.request(String.valueOf(pay.getPkValue()), "cas_paybill", "autoRenote"));
        RequestContext.get().setUserId("1");
        assertEquals("业务单据已在确认退票中。",
                new RefundService().autoRenote((Long) pay.getPkValue(), "cas_paybill", (Long) detail.getPkValue()).getMessage());
    }

    @Test
    void aFailingOrThrowingStepComesBackAsAFailedResult() {
        DynamicObject pay = payBill();
        // Replaces the refund handler with one that reports failure and adds nothing to refunds.
        Registry.operation("cas_recbill/refund_backstage", (entity, bills, option) -> {
            OperationResult failed = new OperationResult();
            failed.setSuccess(false);
            failed.setMessage("refund refused");
            return failed;
        });

        OperationResult refused = new RefundService().autoRenote((Long) pay.getPkValue(), "cas_paybill", (Long) detail.getPkValue());

        assertFalse(refused.isSuccess());
        assertEquals("refund refused", refused.getMessage());
        // The receipt exists and was received before the refund failed, but the bill is not linked
        // to the detail.
        assertEquals("D", onlyReceipt().getString("billstatus"));
        assertEquals(0L, Store.get("cas_paybill", pay.getPkValue()).getLong("refunddetailid"));
        assertFalse(onlyLog().getBoolean("success"));

        Store.reset();
        // setUp resets Store and Registry again and registers the default handlers before the
        // second scenario. refunds keeps what the first half left, which is nothing.
        setUp();
        pay = payBill();
        // This handler saves status D and then throws. The receipt ends at C, so the status saved
        // inside the failing step is not kept. The exception message becomes the result, and the
        // refund step never runs.
        Registry.operation("cas_recbill/receivingrec", (entity, pks, option) -> {
            DynamicObject r = Store.get(entity, pks[0]);
            r.set("billstatus", "D");
            Store.save(r);
            throw new KDBizException("receiving failed");
        });

        OperationResult thrown = new RefundService().autoRenote((Long) pay.getPkValue(), "cas_paybill", (Long) detail.getPkValue());

        assertFalse(thrown.isSuccess());
        assertEquals("receiving failed", thrown.getMessage());
        assertEquals("C", onlyReceipt().getString("billstatus"));
        assertTrue(refunds.isEmpty());
    }
}
