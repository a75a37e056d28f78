/*
 * PaymentAuditImpl refuses to audit a payment bill that is not submitted, and for a bill with
 * an entrust org refuses it unless a payment-to-payment conversion rule is in normal use.
 */
package kd.fi.cas.business.opservice.impl;

import static kd.fi.cas.business.opservice.impl.OpFixture.rec;
import static kd.fi.cas.business.opservice.impl.OpFixture.run;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.errorcode.BillErrorCode;

/**
 * Audits one stored payment bill at a time. A refusal surfaces as a KDBizException that the tests
 * match on its error code or its message.
 */
class PaymentAuditImplTest {

    @BeforeEach
    void setUp() {
        OpFixture.reset();
    }

    @Test
    void onlySubmittedBillsAreAudited() {
        // "A" is the saved status and "B" the submitted status. Only the bill in "B" is expected
        // to pass.
        DynamicObject saved = rec("cas_paybill", "billno", "P1", "billstatus", "A");
        DynamicObject submitted = rec("cas_paybill", "billno", "P2", "billstatus", "B");

        KDBizException e = assertThrows(KDBizException.class, () -> run(new PaymentAuditImpl(), "cas_paybill", saved));
        // The status refusal is checked by its error code, not by its message text.
        assertEquals("STATUS_CANNOT_AUDIT", e.getErrorCode().getCode());
        assertDoesNotThrow(() -> run(new PaymentAuditImpl(), "cas_paybill", submitted));
    }

    @Test
    void entrustedBillNeedsAPaymentToPaymentRuleInUse() {
        // A submitted bill that names a separate org as entrust org, so the conversion-rule check
        // applies to it.
        DynamicObject entrusted = rec("cas_paybill", "billno", "P3", "billstatus", "B",
                "entrustorg", rec("bos_org", "number", "ORG2"));
        // A rule from cas_paybill to cas_paybill that exists but is disabled is not enough to
        // audit the entrusted bill.
        rec("botp_convertrule", "sourceentitynumber", "cas_paybill", "targetentitynumber", "cas_paybill", "enable", false);

        KDBizException e = assertThrows(KDBizException.class, () -> run(new PaymentAuditImpl(), "cas_paybill", entrusted));
        // Here the refusal is matched on the message that BillErrorCode gives for
        // WTBILL_CANNOT_PUSH.
        assertEquals(new BillErrorCode().WTBILL_CANNOT_PUSH().getMessage(), e.getMessage());

        // With an enabled rule added, the same bill passes, even though the disabled rule is still
        // stored.
        rec("botp_convertrule", "sourceentitynumber", "cas_paybill", "targetentitynumber", "cas_paybill", "enable", true);
        assertDoesNotThrow(() -> run(new PaymentAuditImpl(), "cas_paybill", entrusted));
    }
}
