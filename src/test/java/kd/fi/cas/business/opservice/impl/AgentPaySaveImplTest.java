/*
 * AgentPaySaveImpl on a cas_agentpaybill: validate decodes amounts, shortens the description
 * and clears a delegating org equal to the operating org; process fills the unmatched amount,
 * match flags, bill properties, cleans entries, encrypts amounts, truncates the source number and
 * sets the opening org and currency defaults.
 */
package kd.fi.cas.business.opservice.impl;

import static kd.fi.cas.business.opservice.impl.OpFixture.obj;
import static kd.fi.cas.business.opservice.impl.OpFixture.rec;
import static kd.fi.cas.business.opservice.impl.OpFixture.row;
import static kd.fi.cas.business.opservice.impl.OpFixture.run;
import static kd.fi.cas.business.opservice.impl.OpFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Encryption depends on the bill type's isencrypt flag: salaryType is encrypting and plainType is
 * not.
 */
class AgentPaySaveImplTest {

    private DynamicObject org;
    private DynamicObject salaryType;
    private DynamicObject plainType;
    private DynamicObject cny;

    @BeforeEach
    void setUp() {
        OpFixture.reset();
        org = rec("bos_org", "number", "ORG1");
        salaryType = rec("bos_billtype", "number", "AP_SALARY", "isencrypt", true);
        plainType = rec("bos_billtype", "number", "AP_PLAIN", "isencrypt", false);
        cny = rec("bd_currency", "number", "CNY");
    }

    /**
     * Builds an unsaved bill for org ORG1 with the given status and bill-level dpamt and
     * matchamount, which drive the expected unmatched amount.
     */
    private DynamicObject bill(DynamicObject billType, String status, String dpamt, String matchAmount) {
        return obj("cas_agentpaybill", "billstatus", status, "billtype", billType, "org", org,
                "dpamt", new BigDecimal(dpamt), "matchamount", new BigDecimal(matchAmount));
    }

    /**
     * Expected encrypted form of an amount: Base64 of its text in UTF-8, so 600 is compared as the
     * encoding of "600".
     */
    private static String enc(String amount) {
        return Base64.getEncoder().encodeToString(amount.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void saveCleansFillsAndEncryptsTheBill() {
        DynamicObject bank = rec("bd_bebank", "name", "Payee Bank");
        DynamicObject account = rec("am_accountbank", "number", "A1", "openorg", org);
        DynamicObject bill = bill(salaryType, "A", "1000", "300");
        // A delegating org equal to the bill's own org is expected to be cleared during validate.
        bill.set("delegorg", org);
        // 300-character description and source number, above the 255 limits asserted below.
        bill.set("description", "d".repeat(300));
        bill.set("sourcebillnumber", "S".repeat(300));
        // Settlement type "6" leads to match flag "0" here, unlike type "0" in
        // matchFlagsFollowSettlementTypeAndDelegation.
        bill.set("settletype", rec("bd_settlementtype", "settlementtype", "6"));
        bill.set("payeracctbank", account);
        bill.set("currency", cny);
        bill.set("payamount", new BigDecimal("1000"));
        bill.set("exchangerate", BigDecimal.ONE);
        // Payee account with spaces and a name wrapped in an ideographic and a normal space
        // exercise entry cleaning; the second row has a zero amount.
        row(bill, "entry", "e_amount", new BigDecimal("600"), "e_localamt", new BigDecimal("600"),
                "payeeacctbank", " 6222 0201 ", "payeename", "\u3000张三 ", "payeebank", bank);
        row(bill, "entry", "e_amount", BigDecimal.ZERO, "payeename", "李四");
        save(bill);

        DynamicObject saved = run(new AgentPaySaveImpl(), "cas_agentpaybill", bill);

        assertNull(saved.get("delegorg"));
        assertEquals(255, saved.getString("description").length());
        // For status "A" the unmatched amount is dpamt 1000 less matchamount 300, giving 700.
        assertEquals(0, new BigDecimal("700").compareTo(saved.getBigDecimal("unmatchamount")));
        assertEquals("0", saved.getString("matchflag"));
        // count is set to the number of entry rows, here 2.
        assertEquals(2, saved.getInt("count"));
        DynamicObject first = saved.getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("600").compareTo(first.getBigDecimal("entryunmatchamount")));
        assertEquals("0", first.getString("entrymatchflag"));
        assertEquals("62220201", first.getString("payeeacctbank"));
        assertEquals("张三", first.getString("payeename"));
        assertEquals("Payee Bank", first.getString("payeebankname"));
        assertTrue(saved.getBoolean("isencryption"));
        assertEquals(enc("600"), first.get("e_encryptamount"));
        assertEquals(enc("600"), first.get("e_encryptlocalamt"));
        // On an encrypting bill type the plain amounts are cleared once their encrypted copies are
        // written.
        assertNull(first.get("e_amount"));
        assertNull(first.get("e_localamt"));
        DynamicObject second = saved.getDynamicObjectCollection("entry").get(1);
        // The zero-amount row gets no encrypted amount and an empty match flag.
        assertNull(second.get("e_encryptamount"));
        assertEquals("", second.getString("entrymatchflag"));
        assertEquals(255, saved.getString("sourcebillnumber").length());
        // Truncation keeps 252 characters of the source number and appends "...", giving 255.
        assertTrue(saved.getString("sourcebillnumber").endsWith("S..."));
        // The opening org is taken from the payer bank account's openorg.
        assertEquals(org.getPkValue(), saved.getDynamicObject("openorg").getPkValue());
        // The currency and exchange rate defaults are copied from currency and exchangerate.
        assertEquals(cny.getPkValue(), saved.getDynamicObject("dpcurrency").getPkValue());
        assertEquals(0, BigDecimal.ONE.compareTo(saved.getBigDecimal("dpexchangerate")));

        // saved again: validate decodes the encrypted amount, so the row's open amount is reset from it
        first.set("entryunmatchamount", BigDecimal.ZERO);
        save(saved);
        DynamicObject again = run(new AgentPaySaveImpl(), "cas_agentpaybill", saved);
        DynamicObject row = again.getDynamicObjectCollection("entry").get(0);
        assertEquals(enc("600"), row.get("e_encryptamount"));
        // The open amount is back to 600, recovered from the encrypted value since e_amount is now
        // null.
        assertEquals(0, new BigDecimal("600").compareTo(row.getBigDecimal("entryunmatchamount")));
    }

    @Test
    void unmatchedAmountFollowsStatusAndCurrency() {
        // For status "D" the asserted 900 equals actpayamount 1000 less matchamount 100, so dpamt
        // 500 is not what is used.
        DynamicObject paid = bill(plainType, "D", "500", "100");
        paid.set("actpayamount", new BigDecimal("1000"));
        save(paid);
        // Lower-case status "d" with isdiffcur and a fee of 10; the asserted 410 equals 500 − 100
        // + 10.
        DynamicObject paidDiffCur = bill(plainType, "d", "500", "100");
        paidDiffCur.set("isdiffcur", true);
        paidDiffCur.set("fee", new BigDecimal("10"));
        paidDiffCur.set("actpayamount", new BigDecimal("1000"));
        save(paidDiffCur);

        assertEquals(0, new BigDecimal("900").compareTo(
                run(new AgentPaySaveImpl(), "cas_agentpaybill", paid).getBigDecimal("unmatchamount")));
        assertEquals(0, new BigDecimal("410").compareTo(
                run(new AgentPaySaveImpl(), "cas_agentpaybill", paidDiffCur).getBigDecimal("unmatchamount")));
    }

    @Test
    void matchFlagsFollowSettlementTypeAndDelegation() {
        DynamicObject cash = bill(plainType, "A", "100", "0");
        // Settlement type "0" is expected to set match flag "3" on both the bill and its entry
        // row.
        cash.set("settletype", rec("bd_settlementtype", "settlementtype", "0"));
        row(cash, "entry", "e_amount", new BigDecimal("100"));
        save(cash);
        DynamicObject promissory = bill(plainType, "A", "100", "0");
        promissory.set("settletype", rec("bd_settlementtype", "settlementtype", "3"));
        // With settlement type "3" a preset flag "1" is kept, not replaced.
        promissory.set("matchflag", "1");
        save(promissory);
        DynamicObject delegated = bill(plainType, "A", "100", "0");
        // A delegating org different from the bill's org is kept and leads to flag "3".
        delegated.set("delegorg", rec("bos_org", "number", "ORG2"));
        save(delegated);

        DynamicObject cashSaved = run(new AgentPaySaveImpl(), "cas_agentpaybill", cash);
        assertEquals("3", cashSaved.getString("matchflag"));
        assertEquals("3", cashSaved.getDynamicObjectCollection("entry").get(0).getString("entrymatchflag"));
        assertEquals("1", run(new AgentPaySaveImpl(), "cas_agentpaybill", promissory).getString("matchflag"));
        assertEquals("3", run(new AgentPaySaveImpl(), "cas_agentpaybill", delegated).getString("matchflag"));
    }

    @Test
    void plainTypeKeepsAmountsAndMatchedRowsKeepTheirOpenAmount() {
        // With a cash account and no payer bank account, the opening org is taken from the cash
        // account's openorg.
        DynamicObject cashAccount = rec("cas_accountcash", "number", "C1", "openorg", org);
        DynamicObject bill = bill(plainType, "A", "100", "0");
        bill.set("accountcash", cashAccount);
        // A row already flagged matched, with open amount 30 of its 80.
        row(bill, "entry", "e_amount", new BigDecimal("80"), "entrymatchflag", "1", "entryunmatchamount", new BigDecimal("30"));
        save(bill);

        DynamicObject saved = run(new AgentPaySaveImpl(), "cas_agentpaybill", bill);

        assertFalse(saved.getBoolean("isencryption"));
        DynamicObject row = saved.getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("80").compareTo(row.getBigDecimal("e_amount")));
        // The encrypted copy is still written on a non-encrypting type, while e_amount stays at
        // 80.
        assertEquals(enc("80"), row.get("e_encryptamount"));
        // Because the row is already flagged matched, its open amount stays 30 and is not reset to
        // the 80 row amount.
        assertEquals(0, new BigDecimal("30").compareTo(row.getBigDecimal("entryunmatchamount")));
        assertEquals(org.getPkValue(), saved.getDynamicObject("openorg").getPkValue());
    }
}
