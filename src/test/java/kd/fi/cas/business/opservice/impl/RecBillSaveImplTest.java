/*
 * RecBillSaveImpl fills a receipt bill before it is saved: entry open amounts, header totals
 * and settlement status, currency / rate / amounts for a pushed bill, and the returned values of
 * a manual entry for a new bill from a transaction detail, an intelligent receipt or the claim
 * center.
 */
package kd.fi.cas.business.opservice.impl;

import static kd.fi.cas.business.opservice.impl.OpFixture.obj;
import static kd.fi.cas.business.opservice.impl.OpFixture.rec;
import static kd.fi.cas.business.opservice.impl.OpFixture.row;
import static kd.fi.cas.business.opservice.impl.OpFixture.run;
import static kd.fi.cas.business.opservice.impl.OpFixture.runNew;
import static kd.fi.cas.business.opservice.impl.OpFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.params.ParamMap;

/**
 * Runs the save service on receipt bills and checks what it derives on the bill: open amounts,
 * totals, rates, local amounts, orgs and payer fields. Stored bills go through run, which reloads
 * them and never saves the result. Unstored bills go through runNew and are changed in place.
 */
class RecBillSaveImplTest {

    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject table;

    @BeforeEach
    void setUp() {
        OpFixture.reset();
        // Both currencies use two decimals. The rate table holds two USD-to-CNY rates: 7 from
        // 2024-01-01 and 6.5 from 2023-01-01. The cash-management init record gives org its
        // standard currency CNY and table T1, which a pushed foreign bill needs.
        org = rec("bos_org", "number", "ORG1", "name", "Org 1");
        cny = rec("bd_currency", "number", "CNY", "amtprecision", 2);
        usd = rec("bd_currency", "number", "USD", "amtprecision", 2);
        table = rec("bd_exratetable", "number", "T1");
        rec("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7"),
                "effdate", day("2024-01-01"));
        rec("bd_exrate", "exratetable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("6.5"),
                "effdate", day("2023-01-01"));
        rec("cas_cashmgtinit", "org", org, "standardcurrency", cny, "exratetable", table);
    }

    /**
     * Midnight in the system default zone, so a date set on a bill compares equal to one built the
     * same way later.
     */
    private static Date day(String text) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Compares by value and ignores scale, so 975 matches 975.00. The failure message shows both
     * values.
     */
    private static void same(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    /**
     * Returns an unsaved receipt bill. The source bill type chooses the path: "cas_paybill" for a
     * pushed bill, "" for a bill with no source, or an origin such as a transaction detail.
     */
    private DynamicObject bill(String sourceBillType, DynamicObject currency) {
        return obj("cas_recbill", "org", org, "currency", currency, "sourcebilltype", sourceBillType);
    }

    /**
     * Stores the JSON text as a raw string under the given key of the operation parameters.
     */
    private static ParamMap param(String key, String json) {
        ParamMap param = new ParamMap();
        param.getParams().put(key, json);
        return param;
    }

    @Test
    void pushedForeignBillGetsOpenAmountsRateAndTotals() {
        DynamicObject account = rec("am_accountbank", "number", "A1", "openorg", org);
        DynamicObject bill = bill("cas_paybill", usd);
        // The source number is 300 characters and the settlement number 2100. The service cuts
        // them to 255 and 2000.
        bill.set("sourcebillnumber", "S".repeat(300));
        bill.set("settletnumber", "N".repeat(2100));
        bill.set("settletype", rec("bd_settlementtype", "settlementtype", "6"));
        bill.set("accountbank", account);
        bill.set("payertype", "bd_customer");
        // The account number has spaces inside and around it. All of them are removed, giving
        // "622201".
        bill.set("payeracctbanknum", " 6222 01 ");
        // Entry figures: receivable 1000, locked 200, settled 300, discount 20, fee 5.005.
        row(bill, "entry", "e_receivableamt", new BigDecimal("1000"), "e_lockamt", new BigDecimal("200"),
                "e_settledamt", new BigDecimal("300"), "e_discountamt", new BigDecimal("20"), "e_fee", new BigDecimal("5.005"));
        save(bill);

        DynamicObject saved = run(new RecBillSaveImpl(), "cas_recbill", bill);

        DynamicObject entry = saved.getDynamicObjectCollection("entry").get(0);
        // Unlocked = 1000 - 200 = 800. Unsettled = 1000 - 300 = 700.
        same("800", entry.getBigDecimal("e_unlockAmt"));
        same("700", entry.getBigDecimal("e_unsettledamt"));
        // Header totals add up the entries. Because 300 is settled out of 1000, the status is
        // partly settled.
        same("300", saved.getBigDecimal("settleamount"));
        same("700", saved.getBigDecimal("unsettleamount"));
        assertEquals("partsettle", saved.getString("settlestatus"));
        assertEquals(255, saved.getString("sourcebillnumber").length());
        assertEquals(2000, saved.getString("settletnumber").length());
        assertEquals(cny.getPkValue(), saved.getDynamicObject("basecurrency").getPkValue());
        assertEquals(table.getPkValue(), saved.getDynamicObject("exratetable").getPkValue());
        // Picks 7, the newer of the two USD-to-CNY rates in table T1, and stores the quotation as
        // "0".
        same("7", saved.getBigDecimal("exchangerate"));
        assertEquals("0", saved.getString("quotation"));
        // Local amounts at rate 7: 1000 x 7 = 7000 receivable, and 20 x 7 = 140 discount.
        same("7000", entry.getBigDecimal("e_receivablelocamt"));
        same("140", entry.getBigDecimal("e_discountlocamt"));
        // Actual amount = 1000 - 20 - 5.005 = 974.995, rounded to the currency's two decimals as
        // 975.00. Local amount = 975 x 7 = 6825.
        same("975.00", entry.getBigDecimal("e_actamt"));
        same("6825", entry.getBigDecimal("e_localamt"));
        same("975", saved.getBigDecimal("actrecamt"));
        same("6825", saved.getBigDecimal("localamt"));
        // Unsettled local amount = 700 x 7 = 4900, on the entry and summed on the header.
        same("4900", entry.getBigDecimal("e_unsettledlocalamt"));
        same("4900", saved.getBigDecimal("unsettleamountbase"));
        // Both the open org and the entry's settlement org come out as the bill's org, which here
        // also opened the bank account.
        assertEquals(org.getPkValue(), saved.getDynamicObject("openorg").getPkValue());
        assertEquals(org.getPkValue(), entry.getDynamicObject("e_settleorg").getPkValue());
        assertEquals("622201", saved.getString("payeracctbanknum"));
        assertEquals("bd_customer", saved.getString("payerformid"));
        // The amount still to be matched starts at the actual amount, 975.
        same("975", saved.getBigDecimal("unmatchamountrec"));
    }

    @Test
    void ownFiguresAndOperationTypeAreKept() {
        DynamicObject cash = rec("cas_accountcash", "number", "C1", "openorg", org);
        DynamicObject bill = bill("", cny);
        // Settlement type "0" with a cash account of org, and a bank account opened by another
        // org. The service drops the bank account and takes the open org from the cash account.
        bill.set("settletype", rec("bd_settlementtype", "settlementtype", "0"));
        bill.set("accountbank", rec("am_accountbank", "number", "A1", "openorg", rec("bos_org", "number", "ORG2")));
        bill.set("accountcash", cash);
        // The first entry is settled in full (500 of 500). The second has 100 receivable and
        // nothing settled.
        row(bill, "entry", "e_receivableamt", new BigDecimal("500"), "e_settledamt", new BigDecimal("500"));
        row(bill, "entry", "e_receivableamt", new BigDecimal("100"));
        save(bill);

        DynamicObject derived = run(new RecBillSaveImpl(), "cas_recbill", new ParamMap(), bill)[0];
        // Second entry unsettled = 100 - 0 = 100. With 500 settled out of 600, the status is
        // partly settled.
        same("100", derived.getDynamicObjectCollection("entry").get(1).getBigDecimal("e_unsettledamt"));
        assertEquals("partsettle", derived.getString("settlestatus"));
        assertNull(derived.get("accountbank"));
        assertEquals(org.getPkValue(), derived.getDynamicObject("openorg").getPkValue());

        // run reloads the stored bill, so the first run's changes are not seen here. The
        // thisRecOptype flag skips the open-amount derivation: the second entry's unsettled amount
        // stays null and the status comes out "settled".
        DynamicObject kept = run(new RecBillSaveImpl(), "cas_recbill", param("thisRecOptype", "thisRecOptype"), bill)[0];
        assertNull(kept.getDynamicObjectCollection("entry").get(1).get("e_unsettledamt"));
        assertEquals("settled", kept.getString("settlestatus"));

        // ORG3 has no cash-management init record, so a pushed USD bill of ORG3 has no base
        // currency or rate table to use. The save fails with the message text checked below.
        DynamicObject noBaseOrg = rec("bos_org", "number", "ORG3");
        DynamicObject pushed = bill("cas_paybill", usd);
        pushed.set("org", noBaseOrg);
        save(pushed);
        KDBizException e = assertThrows(KDBizException.class, () -> run(new RecBillSaveImpl(), "cas_recbill", pushed));
        assertTrue(e.getMessage().contains("组织未进行初始设置"));
    }

    @Test
    void newBillFromTransactionDetailTakesTheReturnedValues() {
        DynamicObject org2 = rec("bos_org", "number", "ORG2", "name", "Org 2");
        DynamicObject recType = rec("cas_receivingbilltype", "number", "RT1", "ispartreceivable", true);
        DynamicObject flow = rec("cas_fundflowitem", "number", "FF1");
        DynamicObject customer = rec("bd_customer", "number", "CUST1", "name", "Customer 1");
        // Inner account 5000000001 has number IA-1. The returned inneracct id resolves to the bank
        // account with that same account number.
        DynamicObject inner = obj("ifm_inneracct", "number", "IA-1");
        inner.set("id", 5000000001L);
        save(inner);
        DynamicObject innerBank = rec("am_accountbank", "bankaccountnumber", "IA-1");
        // Two field mappings. The header one maps the returned ext_amt into extamount. The entry
        // one, with entryname "entry", maps ext_note into e_extnote on every entry row.
        rec("cas_billconvertfieldcfg", "billtype", "recvbill", "datatype", 2, "extendname", "ext_amt",
                "tarfieldname", "extamount", "entryname", "", "enable", "1");
        rec("cas_billconvertfieldcfg", "billtype", "recbill", "datatype", 0, "extendname", "ext_note",
                "tarfieldname", "e_extnote", "entryname", "entry", "enable", "1");
        DynamicObject bill = bill("bei_transdetail", cny);
        // Starting values of zero and "" let the mapped values be seen after the save.
        bill.set("extamount", BigDecimal.ZERO);
        row(bill, "entry", "e_receivableamt", new BigDecimal("300"), "e_settledamt", new BigDecimal("100"), "e_extnote", "");
        row(bill, "entry", "e_receivableamt", new BigDecimal("50"), "e_extnote", "");
        // Returned values for the manual entry. The receiving type is a bare id, while the fund
        // flow item is an object with an id. The payer is a customer id, and the inner account is
        // an id.
        String json = "{\"org\":" + org2.getPkValue() + ",\"e_receivingtype\":" + recType.getPkValue()
                + ",\"e_fundflowitem\":{\"id\":" + flow.getPkValue() + "},\"e_payertype\":\"bd_customer\",\"e_payer\":"
                + customer.getPkValue() + ",\"e_remark\":\"from rule\",\"inneracct\":5000000001,"
                + "\"handleBill\":\"cas_recbill\",\"ext_amt\":\"12.5\",\"ext_note\":\"N1\"}";

        // The bill is never stored, so it counts as new and the returned values are applied to it.
        DynamicObject saved = runNew(new RecBillSaveImpl(), param("returnDataByOpHand", json), bill);

        assertEquals(org2.getPkValue(), saved.getDynamicObject("org").getPkValue());
        assertEquals(recType.getPkValue(), saved.getDynamicObject("receivingtype").getPkValue());
        DynamicObject first = saved.getDynamicObjectCollection("entry").get(0);
        // For a new matched bill, both open amounts take the full 300 receivable, even though 100
        // of it is settled.
        same("300", first.getBigDecimal("e_unsettledamt"));
        same("300", first.getBigDecimal("e_unlockamt"));
        assertEquals(flow.getPkValue(), first.getDynamicObject("e_fundflowitem").getPkValue());
        assertEquals("bd_customer", saved.getString("payertype"));
        // The payer is set as an id, and its name and number are copied from the customer record.
        assertEquals(customer.getPkValue(), saved.get("payer"));
        assertEquals("Customer 1", saved.getString("payername"));
        assertEquals("CUST1", saved.getString("payernumber"));
        assertEquals("from rule", saved.getString("txt_description"));
        assertEquals(innerBank.getPkValue(), saved.getDynamicObject("inneraccount").getPkValue());
        same("12.5", saved.getBigDecimal("extamount"));
        // The entry-level mapping fills every entry, not only the first.
        saved.getDynamicObjectCollection("entry").forEach(row -> assertEquals("N1", row.getString("e_extnote")));

        // the same data on a stored bill: an edited bill is not matched again
        DynamicObject stored = save(bill("bei_transdetail", cny));
        row(stored, "entry", "e_receivableamt", new BigDecimal("10"));
        save(stored);
        // The same returned data on a stored bill leaves its org as org, not ORG2.
        DynamicObject edited = run(new RecBillSaveImpl(), "cas_recbill", param("returnDataByOpHand", json), stored)[0];
        assertEquals(org.getPkValue(), edited.getDynamicObject("org").getPkValue());
    }

    @Test
    void mergedIntelligentReceiptAndClaimCenterBills() {
        DynamicObject recType = rec("cas_receivingbilltype", "number", "RT1", "ispartreceivable", true);
        DynamicObject flow = rec("cas_fundflowitem", "number", "FF1");
        DynamicObject merged = bill("bei_intelrec", cny);
        // Two entries: 300 receivable, 290 actual, 100 settled; and 50 receivable, 45 actual, 5
        // locked.
        row(merged, "entry", "e_receivableamt", new BigDecimal("300"), "e_actamt", new BigDecimal("290"),
                "e_settledamt", new BigDecimal("100"), "e_lockamt", BigDecimal.ZERO);
        row(merged, "entry", "e_receivableamt", new BigDecimal("50"), "e_actamt", new BigDecimal("45"),
                "e_settledamt", BigDecimal.ZERO, "e_lockamt", new BigDecimal("5"));
        String json = "{\"e_receivingtype\":" + recType.getPkValue() + ",\"e_fundflowitem\":" + flow.getPkValue()
                + ",\"e_payertype\":\"other\",\"e_payer\":\"Walk-in payer\"}";

        // The merge key takes the returned values like the single key does. Here the fund flow
        // item is a bare id.
        runNew(new RecBillSaveImpl(), param("returnDataByOpHandMerge", json), merged);

        DynamicObject first = merged.getDynamicObjectCollection("entry").get(0);
        DynamicObject second = merged.getDynamicObjectCollection("entry").get(1);
        // The first entry's unsettled amount is its 300 receivable. The second takes its 45 actual
        // amount, and its unlocked amount is 45 - 5 = 40.
        same("300", first.getBigDecimal("e_unsettledamt"));
        same("45", second.getBigDecimal("e_unsettledamt"));
        same("40", second.getBigDecimal("e_unlockamt"));
        assertEquals(flow.getPkValue(), second.getDynamicObject("e_fundflowitem").getPkValue());
        // With payer type "other", e_payer is taken as the payer's name text and no payer id is
        // set.
        assertEquals("Walk-in payer", merged.getString("payername"));
        assertNull(merged.get("payer"));

        DynamicObject claim = rec("cas_claimcenterbill", "billno", "CL1", "claimstatus", "unclaimed");
        DynamicObject claimed = bill("cas_claimcenterbill", usd);
        claimed.set("sourcebillid", claim.getPkValue());
        // 2023-06-01 falls after the 6.5 rate starts and before the 7 rate does. So the claim
        // bill's business date picks 6.5 and becomes its rate date.
        claimed.set("bizdate", day("2023-06-01"));
        row(claimed, "entry", "e_receivableamt", new BigDecimal("10"));
        runNew(new RecBillSaveImpl(), param("returnDataByOpHand", "{\"e_remark\":\"claimed\"}"), claimed);

        assertEquals(day("2023-06-01"), claimed.getDate("exratedate"));
        same("6.5", claimed.getBigDecimal("exchangerate"));
        assertEquals("claimed", claimed.getString("txt_description"));
        // Saving the receipt writes back to the stored claim-center bill, moving it from unclaimed
        // to accounted.
        assertEquals("accounted", BusinessDataServiceHelper.loadSingle(claim.getPkValue(), "cas_claimcenterbill")
                .getString("claimstatus"));
    }
}
