/*
 * The push-down check from payment applications to payment bills, on applications in the store:
 * a valid push-down passes; each rule stops it with its own message.
 */
package kd.fi.cas.business.writeback;

import static kd.fi.cas.business.writeback.WriteBackFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Tests the check that PayBillWriteBackPayApplyValidate runs before payment-application details
 * are pushed into a payment bill. It passes by returning null and fails by throwing KDBizException
 * with a message.
 */
class PayBillWriteBackPayApplyValidateTest {

    /**
     * No payment bill with this id is saved, so the check for saved pay bills finds no linked
     * details.
     */
    private static final long NEW_PAY_BILL = 9001L;

    private DynamicObject apply;

    @BeforeEach
    void setUp() {
        WriteBackFixture.reset();
        apply = BusinessDataServiceHelper.newDynamicObject("cas_payapplybill");
        // The valid baseline is audited (C), and the amounts agree at every level: the header is
        // 100, the entries are 60 + 40, and the payment details are 70 + 30.
        apply.set("billstatus", "C");
        apply.set("payeeamount", new BigDecimal("100"));
        apply.getDynamicObjectCollection("cas_payapplyentry").addNew().set("e_payeeamount", new BigDecimal("60"));
        apply.getDynamicObjectCollection("cas_payapplyentry").addNew().set("e_payeeamount", new BigDecimal("40"));
        // Statuses A and D are both accepted for a new push-down.
        detail("A", "70");
        detail("D", "30");
        save(apply);
    }

    private void detail(String status, String amount) {
        DynamicObject row = apply.getDynamicObjectCollection("cas_payinfo").addNew();
        row.set("entry_paystatus", status);
        row.set("entry_payeeamount", new BigDecimal(amount));
    }

    private DynamicObject firstDetail() {
        return apply.getDynamicObjectCollection("cas_payinfo").get(0);
    }

    /** the first detail pushed down into the pay bill: 70 written back */
    private List<Map<String, Object>> params(long payBillId) {
        Map<String, Object> param = new HashMap<>();
        param.put("paybillid", payBillId);
        param.put("payapplybillid", apply.getPkValue());
        param.put("payinfoid", firstDetail().getPkValue());
        param.put("postpayamount", new BigDecimal("70"));
        param.put("postactamount", new BigDecimal("70"));
        List<Map<String, Object>> out = new ArrayList<>();
        out.add(param);
        return out;
    }

    /**
     * Calls setUp first, so each rule starts from the valid application and changes just one
     * thing. The change is saved before the check reads the application back.
     */
    private String failure(Consumer<DynamicObject> change) {
        setUp();
        change.accept(apply);
        save(apply);
        return assertThrows(KDBizException.class,
                () -> PayBillWriteBackPayApplyValidate.getInstance().execute(params(NEW_PAY_BILL))).getMessage();
    }

    @Test
    void auditedApplicationWithMatchingAmountsPasses() {
        assertNull(PayBillWriteBackPayApplyValidate.getInstance().execute(params(NEW_PAY_BILL)));
    }

    @Test
    void eachRuleStopsThePushDown() {
        // Status B is not audited.
        assertEquals("单据状态为已审核才能下推。", failure(a -> a.set("billstatus", "B")));
        assertEquals("付款明细.拒付需要为否。", failure(a -> firstDetail().set("entry_invalid", true)));
        // Payment status B is outside the statuses allowed for a new push-down. The pay-bill test
        // below requires exactly this status.
        assertEquals("存在付款明细.付款状态不在（未付款/已排款）中。", failure(a -> firstDetail().set("entry_paystatus", "B")));
        // Locking 10 of the first detail's 70 leaves 60 payable, which is less than the 70 being
        // pushed down.
        assertEquals("可付金额需要大于差额。",
                failure(a -> firstDetail().set("entry_lockedamount", new BigDecimal("10"))));
        // Changing the second detail to 20 makes the details total 90, which no longer matches the
        // entries' 100 or the header's 100.
        assertEquals("付款明细.收款金额合计不等于申请明细.收款金额合计不等于单头收款金额。",
                failure(a -> a.getDynamicObjectCollection("cas_payinfo").get(1).set("entry_payeeamount", new BigDecimal("20"))));
        // a detail outside this push-down is only summed
        setUp();
        // The second detail is not among the pushed-down details, so marking it invalid changes
        // nothing: it only counts toward the totals.
        apply.getDynamicObjectCollection("cas_payinfo").get(1).set("entry_invalid", true);
        save(apply);
        assertNull(PayBillWriteBackPayApplyValidate.getInstance().execute(params(NEW_PAY_BILL)));
    }

    @Test
    void savedPayBillNeedsItsLinkedDetailsPaying() {
        // This payment bill is saved and links to the application's first detail, so its id is one
        // the check can find.
        DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        DynamicObject entry = payBill.getDynamicObjectCollection("entry").addNew();
        entry.set("e_sourcebillid", apply.getPkValue());
        entry.set("e_sourcebillentryid", firstDetail().getPkValue());
        save(payBill);
        long payBillId = (Long) payBill.getPkValue();

        KDBizException e = assertThrows(KDBizException.class,
                () -> PayBillWriteBackPayApplyValidate.getInstance().execute(params(payBillId)));
        // While the linked detail still has status A, a payment bill that already exists is
        // refused.
        assertEquals("付款明细.付款状态不为付款中。", e.getMessage());

        // Once the linked detail has status B, the same call passes.
        firstDetail().set("entry_paystatus", "B");
        save(apply);
        assertNull(PayBillWriteBackPayApplyValidate.getInstance().execute(params(payBillId)));
    }
}
