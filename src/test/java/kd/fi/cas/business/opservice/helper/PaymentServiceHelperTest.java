/*
 * An eligible payment bill whose payee is an internal company becomes a saved receipt bill in
 * the payee's org, pushed by the first matching conversion rule; ineligible bills and missing or
 * unmatched rules give none; the purchase-payment queries answer from the bill links.
 */
package kd.fi.cas.business.opservice.helper;

import static kd.fi.cas.business.opservice.helper.OpHelperFixture.day;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.obj;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.param;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.rec;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.row;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.fi.cas.enums.ConvertRuleIdEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;

/**
 * Tests for PaymentServiceHelper. Payment bills run through receipt generation against a shared
 * set of orgs, rates, accounts and conversion rules, and the purchase-payment queries are answered
 * through bill links and stubbed services.
 */
class PaymentServiceHelperTest {

    /**
     * The coordination rule's id. It is also referred to by other rules' inherit paths.
     */
    private static final String COORDINATION = ConvertRuleIdEnum.RULE_PAY_TO_REC_COORDINATION.getRuleId();

    private DynamicObject payer;
    private DynamicObject payee;
    private DynamicObject usd;
    private DynamicObject bebank;
    private DynamicObject account;
    private DynamicObject bankSettle;

    @BeforeEach
    void setUp() {
        OpHelperFixture.reset();
        payer = rec("bos_org", "name", "A");
        payee = rec("bos_org", "name", "B");
        usd = rec("bd_currency", "number", "USD");
        DynamicObject cny = rec("bd_currency", "number", "CNY");
        DynamicObject table = rec("bd_exratetable", "number", "T");
        rec("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7.1"), "effdate",
                day("2024-01-01"));
        DynamicObject period = rec("bd_period", "begindate", day("2024-05-01"));
        rec("cas_cashmgtinit", "org", payee, "standardcurrency", cny, "exratetable", table, "currentperiod", period);
        param(payee, "cs047", true);
        bebank = rec("bd_bebank", "name", "BK");
        account = rec("bd_accountbanks", "company", payee, "bankaccountnumber", "B-001", "bank", bebank, "acctstatus", "normal");
        // Settlement type "6" is the default for every bill. The ineligible test swaps in type
        // "0".
        bankSettle = rec("bd_settlementtype", "settlementtype", "6");
    }

    /**
     * Registers a conversion rule from cas_paybill to cas_recbill with the given id, condition,
     * enabled flag and inherit path.
     */
    private static void rule(String id, String condition, boolean enable, String inheritPath) {
        rec("botp_convertrule", "id", id, "sourceentitynumber", "cas_paybill", "targetentitynumber", "cas_recbill", "type", "1",
                "enable", enable, "condition", condition, "inheritpath", inheritPath);
    }

    /**
     * Five rules are registered. The coordination rule requires actpayamt above 1000, which the
     * default bill amount of 500 fails. R_OFF inherits the coordination rule but is disabled.
     * R_INHERIT is enabled and lists the coordination rule second in its inherit path.
     */
    private void rules() {
        rule(ConvertRuleIdEnum.RULE_TRANSUP_PAY_REC.getRuleId(), null, true, null);
        rule("R_PLAIN", null, true, null);
        rule(COORDINATION, "actpayamt > 1000", true, null);
        rule("R_OFF", null, false, COORDINATION);
        rule("R_INHERIT", null, true, "R_X," + COORDINATION);
    }

    /**
     * The default bill pays 500 USD at rate 1, dated 2024-05-10, from the given org to the given
     * payee, into the payee's account. The pairs override these values before the single entry
     * line of 500 is added and the bill is saved.
     */
    private DynamicObject bill(DynamicObject org, String payeeType, Object payeeId, Object... pairs) {
        DynamicObject bill = obj("cas_paybill", "billno", "P", "org", org, "payeetype", payeeType, "payee", payeeId,
                "actpayamt", new BigDecimal("500"), "currency", usd, "exchangerate", BigDecimal.ONE, "bizdate",
                day("2024-05-10"), "settletype", bankSettle, "payeeacctbank", account.getPkValue());
        for (int i = 0; i < pairs.length; i += 2) {
            bill.set((String) pairs[i], pairs[i + 1]);
        }
        row(bill, "entry", "e_actamt", new BigDecimal("500"));
        return save(bill);
    }

    private static List<DynamicObject> receipts() {
        return Store.records("cas_recbill");
    }

    @Test
    void paymentToInternalCompanyBecomesReceiptInPayeeOrg() {
        rules();
        DynamicObject bill = bill(payer, "bos_org", payee.getPkValue());

        // The single-bill overload is used here, and the array overload in the next test.
        PaymentServiceHelper.genReceivingBill(bill);

        assertEquals(1, receipts().size());
        DynamicObject rec = receipts().get(0);
        assertEquals(payee.getPkValue(), rec.getDynamicObject("org").getPkValue());
        // The receipt is created in org B with status "A" and linked back to the bill. Its payer
        // is org A and its amount is 500.
        assertEquals("A", rec.getString("billstatus"));
        assertEquals(bill.getLong("id"), rec.getLong("sourcebillid"));
        assertEquals(payer.getLong("id"), rec.getLong("payer"));
        assertEquals(0, new BigDecimal("500").compareTo(rec.getBigDecimal("actrecamt")));
        // The receipt's rate is 7.1, taken from the payee's USD to CNY table rather than the
        // bill's rate of 1. Its payee bank is the account's bank, BK.
        assertEquals(0, new BigDecimal("7.1").compareTo(rec.getBigDecimal("exchangerate")));
        assertEquals(bebank.getLong("id"), rec.getLong("payeebank"));
        assertEquals(1, rec.getDynamicObjectCollection("entry").size());
        // the plain and fund-up rules are left out once a rule inherits the coordination rule
        assertEquals("R_INHERIT", Registry.calls("botp/push").get(0)[0]);
    }

    @Test
    void payeeAccountFoundByNumberAndSupplierReceivesInItsInternalCompany() {
        rules();
        DynamicObject supplier = rec("bd_supplier", "name", "S", "internal_company", payee);
        // An account id of 0 forces a lookup by the number B-001. The second bill pays a supplier
        // whose internal company is org B.
        DynamicObject byNumber = bill(payer, "bos_org", payee.getPkValue(), "payeeacctbank", 0L, "payeebanknum", "B-001");
        DynamicObject bySupplier = bill(payer, "bd_supplier", supplier.getPkValue());

        PaymentServiceHelper.genReceivingBill(new DynamicObject[]{byNumber, bySupplier});

        assertEquals(2, receipts().size());
        for (DynamicObject rec : receipts()) {
            assertEquals(payee.getLong("id"), rec.getLong("org"));
            assertEquals(bebank.getLong("id"), rec.getLong("payeebank"));
        }
    }

    @Test
    void ineligibleBillsGiveNoReceipt() {
        rules();
        // Org C has an account but no cs047 parameter, so a bill paying it must give no receipt.
        DynamicObject noParam = rec("bos_org", "name", "C");
        rec("bd_accountbanks", "company", noParam, "bankaccountnumber", "C-001", "acctstatus", "normal");
        DynamicObject fundsUp = rec("bd_paymenttype", "biztype", PayAndRecBizTypeEnum.FUNDS_UP.getValue());
        param(payee, "cs127", false);
        // Each bill differs from the eligible default in one way. In order: a non-bank settlement
        // type, a receipt as source bill, a funds-up payment with an inner account, a payer equal
        // to the payee, a date before the 2024-05-01 period, the org without the parameter, a
        // customer payee, and an unknown account number.
        DynamicObject[] bills = {
                bill(payer, "bos_org", payee.getPkValue(), "settletype", rec("bd_settlementtype", "settlementtype", "0")),
                bill(payer, "bos_org", payee.getPkValue(), "sourcebilltype", "cas_recbill"),
                bill(payer, "bos_org", payee.getPkValue(), "paymenttype", fundsUp, "inneraccount", rec("am_inneraccount")),
                bill(payee, "bos_org", payee.getPkValue()),
                bill(payer, "bos_org", payee.getPkValue(), "bizdate", day("2024-04-30")),
                bill(payer, "bos_org", noParam.getPkValue(), "payeeacctbank", 0L, "payeebanknum", "C-001"),
                bill(payer, "bd_customer", rec("bd_customer", "name", "K").getPkValue()),
                bill(payer, "bos_org", payee.getPkValue(), "payeeacctbank", 0L, "payeebanknum", "X-404")};

        PaymentServiceHelper.genReceivingBill(bills);

        assertTrue(receipts().isEmpty());
    }

    @Test
    void missingOrUnmatchedRulesGiveNoReceiptAndAnUninitialisedOrgFails() {
        DynamicObject bill = bill(payer, "bos_org", payee.getPkValue());
        // With no rule at all, and then with only the coordination rule, whose condition 500 >
        // 1000 fails, no receipt is made.
        PaymentServiceHelper.genReceivingBill(bill);
        rule(COORDINATION, "actpayamt > 1000", true, null);
        PaymentServiceHelper.genReceivingBill(bill);
        assertTrue(receipts().isEmpty());

        rule("R_PLAIN", null, true, null);
        // Once a usable rule exists, the payee org's cash init is removed. Generation then fails
        // with a message naming org B, and still no receipt is saved.
        Store.delete("cas_cashmgtinit", Store.records("cas_cashmgtinit").get(0).getPkValue());
        KDBizException e = assertThrows(KDBizException.class, () -> PaymentServiceHelper.genReceivingBill(bill));
        assertTrue(e.getMessage().contains("B"));
        assertTrue(receipts().isEmpty());
    }

    @Test
    void purchasePaymentQueriesAnswerFromTheLinks() {
        // The supplier is a collaboration supplier and the payment type allows part payment. This
        // sets up the query to tell bills apart only by their links and payee type.
        DynamicObject supplier = rec("bd_supplier", "name", "S", "issuppcolla", true);
        DynamicObject partPay = rec("bd_paymenttype", "ispartpayment", true);
        DynamicObject open = bill(payer, "bd_supplier", supplier.getPkValue(), "paymenttype", partPay);
        DynamicObject pushed = bill(payer, "bd_supplier", supplier.getPkValue(), "paymenttype", partPay);
        DynamicObject customer = bill(payer, "bd_customer", supplier.getPkValue(), "paymenttype", partPay);
        // the bill that made a downstream pur_pay (under its own id) keeps it
        DynamicObject purPay = rec("pur_pay", "billno", "PP1");
        rec("botp_link", "sbillentity", "cas_paybill", "sbillid", pushed.getLong("id"), "tbillentity", "pur_pay", "tbillid",
                purPay.getLong("id"));

        // The bill without a link answers true. The bill linked to a pur_pay answers false. The
        // bill whose payee type is bd_customer answers false, even though it uses the supplier's
        // id.
        Map<Long, Boolean> push = PaymentServiceHelper.isPushPurPay(new DynamicObject[]{open, pushed, customer});

        assertEquals(Map.of(open.getLong("id"), true, pushed.getLong("id"), false, customer.getLong("id"), false), push);
        assertEquals("PP1", PaymentServiceHelper.getTargetBill("cas_paybill", pushed.getLong("id"), "pur_pay").getString("billno"));
        // The bill with no pur_pay link makes no call to the purchase delete service.
        PaymentServiceHelper.delPurPay(new Object[]{open.getLong("id")});
        assertTrue(Registry.calls("scm/pur/IBillGenericService/unAuditAndDeleteBill").isEmpty());
        // The stubbed service reports failure, and its message comes back unchanged in the
        // exception.
        Registry.service("scm", "pur", "IBillGenericService", "unAuditAndDeleteBill",
                args -> Map.of("success", false, "message", "PP1 is paid"));
        KDBizException e = assertThrows(KDBizException.class,
                () -> PaymentServiceHelper.delPurPay(new Object[]{pushed.getLong("id")}));
        assertEquals("PP1 is paid", e.getMessage());
        assertFalse(PaymentServiceHelper.isEntrustTargetPayBill(open));
        // A bill with an apply org and a cas_paybill source counts as an entrust target bill. The
        // plain open bill does not.
        assertTrue(PaymentServiceHelper.isEntrustTargetPayBill(obj("cas_paybill", "applyorg", payer, "sourcebilltype", "cas_paybill")));
    }
}
