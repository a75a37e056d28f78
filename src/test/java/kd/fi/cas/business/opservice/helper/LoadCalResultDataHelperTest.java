/*
 * The automatic matching and write-off results saved under an operation number get
 * their rule name and their entry rows filled from the transaction details and documents.
 */
package kd.fi.cas.business.opservice.helper;

import static kd.fi.cas.business.opservice.helper.OpHelperFixture.stored;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.obj;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.rec;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.row;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Tests for LoadCalResultDataHelper and LoadWriteOffResultDataHelper. Each test saves a result
 * under an operation number, runs the helper for that number, and reads the stored result back.
 */
class LoadCalResultDataHelperTest {

    private DynamicObject org;
    private DynamicObject acct;
    private DynamicObject detail;

    @BeforeEach
    void setUp() {
        OpHelperFixture.reset();
        org = rec("bos_org", "name", "ORG");
        acct = rec("bd_accountbanks", "bankaccountnumber", "6222");
        // The detail has credit 300 and debit 40. This lets the tests show which side a row takes:
        // a "rec" scheme yields amount 300, and a "pay" scheme yields payamount 40.
        detail = rec("bei_transdetail_cas", "company", org.getPkValue(), "accountbank", acct.getPkValue(), "oppunit", "ACME",
                "oppbanknumber", "9001", "billno", "T1", "creditamount", new BigDecimal("300"), "debitamount",
                new BigDecimal("40"), "description", "in");
    }

    /**
     * Extra props are name/value pairs set on the scheme before its two rule rows are added. Only
     * the second row, "R-used", carries the match-by-entry flag.
     */
    private DynamicObject scheme(String direction, boolean byEntry, Object... props) {
        DynamicObject scheme = obj("cas_smartmatchscheme", "direction", direction);
        for (int i = 0; i < props.length; i += 2) {
            scheme.set((String) props[i], props[i + 1]);
        }
        row(scheme, "entryentity", "e_rulesname", "R-other");
        row(scheme, "entryentity", "e_rulesname", "R-used", "e_matchbyentry", byEntry);
        return save(scheme);
    }

    /**
     * Returns the id of the second rule row. The rule name must therefore be found by id and not
     * by position.
     */
    private static long ruleId(DynamicObject scheme) {
        return scheme.getDynamicObjectCollection("entryentity").get(1).getLong("id");
    }

    @Test
    void matchingResultRowsAreFilledFromDetailsAndBills() {
        // A "rec" scheme with entry matching is used, so entry-level rows take their values from
        // the bill line.
        DynamicObject scheme = scheme("rec", true);
        DynamicObject recBill = rec("cas_recbill", "org", org, "billno", "R1", "actrecamt", new BigDecimal("300"),
                "payername", "ACME", "billstatus", "D", "accountbank", acct);
        DynamicObject agent = obj("cas_agentpaybill", "org", org, "billno", "A1", "billstatus", "C", "dpamt",
                new BigDecimal("900"));
        DynamicObject line = row(agent, "entry", "payeename", "Li", "payeeacctbank", "7001", "e_amount", new BigDecimal("90"));
        save(agent);
        // The three rows use record codes "0", "1" and "3": a transaction detail, a receipt bill,
        // and a line of an agent payment bill referred to by billentryid.
        DynamicObject result = obj("cas_autocalresult", "number", "OP1", "smartmatch", scheme, "ruleentry", ruleId(scheme));
        row(result, "entryentity", "record", "0", "billid", detail.getString("id"));
        row(result, "entryentity", "record", "1", "billid", recBill.getString("id"));
        row(result, "entryentity", "record", "3", "billid", agent.getString("id"), "billentryid", line.getString("id"));
        save(result);
        // A second result under OP2 is saved so the test can show that loading OP1 leaves OP2
        // alone.
        DynamicObject other = rec("cas_autocalresult", "number", "OP2", "smartmatch", scheme, "ruleentry", ruleId(scheme));

        LoadCalResultDataHelper.loadCalResultData("OP1");

        DynamicObject saved = stored(result);
        assertEquals("R-used", saved.getString("rulename"));
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity");
        assertEquals(org.getLong("id"), rows.get(0).getLong("org"));
        assertEquals("ACME", rows.get(0).getString("acctname"));
        // In the "rec" direction the row's amount takes the detail's credit of 300, and payamount
        // stays 0.
        assertEquals(0, new BigDecimal("300").compareTo(rows.get(0).getBigDecimal("amount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(0).getBigDecimal("payamount")));
        assertEquals("R1", rows.get(1).getString("num"));
        // The receipt bill's status code "D" is shown as its status text.
        assertEquals("已收款", rows.get(1).getString("billstatus"));
        assertEquals(acct.getLong("id"), rows.get(1).getLong("bankacct"));
        // Because the rule matches by entry, the row takes the line's payee name, its account and
        // its amount of 90, not the header's 900.
        assertEquals("Li", rows.get(2).getString("acctname"));
        assertEquals("7001", rows.get(2).getString("acct"));
        assertEquals(0, new BigDecimal("90").compareTo(rows.get(2).getBigDecimal("payamount")));
        // The other result keeps an empty rule name, because only OP1 was loaded.
        assertEquals("", stored(other).getString("rulename"));
    }

    @Test
    void payDirectionAndUnknownRuleKeepHeaderValuesOfTransferRows() {
        // A "pay" scheme is used, and the result's rule id of 1 matches neither rule row.
        DynamicObject scheme = scheme("pay", true);
        DynamicObject down = obj("fca_transdownbill", "company", org, "accountbank", acct, "billno", "D1",
                "billstatus", "C", "transbilldate", OpHelperFixture.day("2024-05-02"));
        DynamicObject line = row(down, "entrys", "transamt", new BigDecimal("55"), "remark", "down",
                "subacct_company", org, "subacct", acct);
        save(down);
        DynamicObject result = obj("cas_autocalresult", "number", "OP1", "smartmatch", scheme, "ruleentry", 1L);
        row(result, "entryentity", "record", "0", "billid", detail.getString("id"));
        // Record code "5" refers to a transfer down bill; its line holds an amount of 55 and the
        // remark "down".
        row(result, "entryentity", "record", "5", "billid", down.getString("id"), "billentryid", line.getLong("id"));
        save(result);

        LoadCalResultDataHelper.loadCalResultData("OP1");

        DynamicObjectCollection rows = stored(result).getDynamicObjectCollection("entryentity");
        // In the "pay" direction the detail row's payamount is the debit of 40.
        assertEquals(0, new BigDecimal("40").compareTo(rows.get(0).getBigDecimal("payamount")));
        assertEquals("D1", rows.get(1).getString("num"));
        assertEquals(acct.getLong("id"), rows.get(1).getLong("bankacct"));
        // no rule row has that id: no entry-level matching, so the line's amount is not taken
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(1).getBigDecimal("payamount")));
        // The line's remark is not copied, so the description stays empty.
        assertEquals("", rows.get(1).getString("description"));
    }

    @Test
    void writeOffResultRowsTakeTheSchemeFieldsFromHeaderOrEntryLine() {
        DynamicObject currency = rec("bd_currency", "number", "CNY");
        // The scheme names the bill fields for date, amount, currency, org and account. The amount
        // is a field on the entry line ("entry.e_amount"); the others are header fields.
        DynamicObject scheme = scheme("rec", true, "bizdateprop", "bizdate", "bizamountprop", "entry.e_amount",
                "bizcurrencyprop", "currency", "bizorgprop", "org", "bizaccountprop", "accountbank");
        DynamicObject bill = obj("ar_finarbill", "billno", "AR1", "bizdate", OpHelperFixture.day("2024-05-01"),
                "currency", currency, "org", org, "accountbank", acct);
        row(bill, "entry", "e_amount", new BigDecimal("11"));
        // The bill has two lines, 11 and 22. The result refers to the second line, so the row's
        // amount must be 22, not 11 and not a total.
        DynamicObject line = row(bill, "entry", "e_amount", new BigDecimal("22"));
        save(bill);
        DynamicObject result = obj("cas_autowriteoffresult", "number", "W1", "smartmatch", scheme, "ruleentry",
                ruleId(scheme));
        // Write-off rows name their record by entity number rather than by code.
        row(result, "entryentity", "record", "bei_transdetail_cas", "billid", detail.getString("id"));
        row(result, "entryentity", "record", "ar_finarbill", "billid", bill.getString("id"), "billentryid",
                line.getString("id"));
        // This row points at entry id "1", which the bill does not contain.
        row(result, "entryentity", "record", "ar_finarbill", "billid", bill.getString("id"), "billentryid", "1");
        save(result);

        LoadWriteOffResultDataHelper.loadCalResultData("W1");

        DynamicObject saved = stored(result);
        assertEquals("R-used", saved.getString("rulename"));
        DynamicObjectCollection rows = saved.getDynamicObjectCollection("entryentity");
        assertEquals(0, new BigDecimal("300").compareTo(rows.get(0).getBigDecimal("amount")));
        assertEquals("T1", rows.get(0).getString("num"));
        // Number, currency and bank account come from the bill header, while the amount comes from
        // the referred line.
        assertEquals("AR1", rows.get(1).getString("num"));
        assertEquals(0, new BigDecimal("22").compareTo(rows.get(1).getBigDecimal("amount")));
        assertEquals(currency.getLong("id"), rows.get(1).getLong("currency"));
        assertEquals(acct.getLong("id"), rows.get(1).getLong("bankacct"));
        // the entry line is not there: the configured entry field gives nothing
        assertNull(rows.get(2).get("amount"));
    }
}
