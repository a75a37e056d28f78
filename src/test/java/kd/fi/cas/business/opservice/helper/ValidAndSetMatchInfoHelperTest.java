/*
 * The counterparty of a transaction detail is matched to customer, supplier, org or employee
 * base data (bank account first when enabled, then exact name, then cleaned name) and written as
 * payer or payee; an ambiguous or missing match gives its message, the older overloads throw.
 */
package kd.fi.cas.business.opservice.helper;

import static kd.fi.cas.business.opservice.helper.OpHelperFixture.obj;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.rec;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.row;
import static kd.fi.cas.business.opservice.helper.OpHelperFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Registry;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.sdk.fi.cas.extpoint.ruleenter.IRuleEnterBaseDataFilter;

/**
 * Each test starts from a fresh fixture with one enabled "HQ" company that the transaction details
 * point to.
 */
class ValidAndSetMatchInfoHelperTest {

    private DynamicObject company;

    @BeforeEach
    void setUp() {
        OpHelperFixture.reset();
        company = rec("bos_org", "name", "HQ", "enable", "1");
    }

    /**
     * Turns an extended-config switch on by storing an enabled record with value "true" under the
     * given number.
     */
    private static void config(String number) {
        rec("cas_extend_config", "number", number, "enable", "1", "configvalue", "true");
    }

    /**
     * Base data is enabled with status "C"; a bank row whose account name equals the base name is
     * added only when an account is given.
     */
    private DynamicObject base(String entity, String name, String number, String bankAccount) {
        DynamicObject base = obj(entity, "name", name, "number", number, "enable", "1", "status", "C");
        if (bankAccount != null) {
            row(base, "entry_bank", "bankaccount", bankAccount, "accountname", name);
        }
        return save(base);
    }

    /**
     * Saves a transaction detail with the counterparty name and account, then returns an unsaved
     * receipt linked to it by sourcebillid with empty payer fields for the helper to fill.
     */
    private DynamicObject receiptFrom(String oppUnit, String oppAccount) {
        DynamicObject detail = rec("bei_transdetail_cas", "billno", "T1", "oppunit", oppUnit, "company", company,
                "oppbanknumber", oppAccount);
        return obj("cas_recbill", "sourcebillid", detail.getPkValue(), "payer", 0L, "payername", "", "payernumber", "");
    }

    @Test
    void counterpartyIsMatchedByAccountFirstAndWrittenAsPayer() {
        // With NO_MATCH_ACC on, account matching is expected to run and pick C1 by its bank row.
        config(ExtendConfigHelper.NO_MATCH_ACC);
        DynamicObject holder = base("bd_customer", "ACME Ltd", "C1", "6222");
        // A second customer with the same name but no account; it would make a name-only match
        // ambiguous, so success shows the account was tried first.
        base("bd_customer", "ACME Ltd", "C2", null);
        DynamicObject bill = receiptFrom("ACME Ltd", "6222");

        String err = ValidAndSetMatchInfoHelper.validAndSetMatchInfo(bill, "bd_customer", "rec", false, null);

        // An empty string means the match succeeded and no message is returned.
        assertEquals("", err);
        assertEquals(holder.getLong("id"), bill.getLong("payer"));
        assertEquals("bd_customer", bill.getString("payertype"));
        assertEquals("C1", bill.getString("payernumber"));
        assertEquals("ACME Ltd", bill.getString("payername"));
    }

    @Test
    void ambiguousMissingAndCleanedNamesAndExtensionFilter() {
        base("bd_customer", "ACME Ltd", "C1", null);
        DynamicObject second = base("bd_customer", "ACME Ltd", "C2", null);
        DynamicObject bill = receiptFrom("ACME Ltd", "6222");

        String err = ValidAndSetMatchInfoHelper.validAndSetMatchInfo(bill, "bd_customer", "rec", false, null);
        // Without the account switch both same-named customers match; the message carries the
        // detail number T1 and the payer stays 0.
        assertTrue(err.contains("T1") && err.contains("匹配结果不唯一"), err);
        assertEquals(0L, bill.getLong("payer"));

        // The lower-case name with a doubled space and trailing dot matches no name exactly,
        // giving the not-found message.
        DynamicObject spaced = receiptFrom("acme  ltd.", "");
        assertTrue(ValidAndSetMatchInfoHelper.validAndSetMatchInfo(spaced, "bd_customer", "rec", false, null)
                .contains("基础数据不存在"));
        // Turning on name cleaning lets "acme  ltd." match the supplier "ACME Ltd"; only
        // bd_supplier is searched, so the same-named customers do not interfere.
        config("fi.cas.clean.name");
        DynamicObject supplier = base("bd_supplier", "ACME Ltd", "S1", null);
        DynamicObject pay = obj("cas_paybill", "sourcebillid", spaced.getLong("sourcebillid"), "payee", 0L);
        // On a pay bill the match is written as payee and payeetype rather than payer.
        assertEquals("", ValidAndSetMatchInfoHelper.validAndSetMatchInfo(pay, "bd_supplier", "pay", false, null));
        assertEquals(supplier.getLong("id"), pay.getLong("payee"));
        assertEquals("bd_supplier", pay.getString("payeetype"));

        // The extension adds a filter on number C2, narrowing the two same-named customers to one,
        // so the bill that was ambiguous above now matches the second.
        Registry.plugin("kd.sdk.fi.cas.extpoint.ruleenter.IRuleEnterBaseDataFilter",
                (IRuleEnterBaseDataFilter) (detailId, type) -> new QFilter("number", "=", "C2"));
        assertEquals("", ValidAndSetMatchInfoHelper.validAndSetMatchInfo(bill, "bd_customer", "rec", false, null));
        assertEquals(second.getLong("id"), bill.getLong("payer"));
    }

    @Test
    void orgAndEmployeeMatchesAndTheOlderOverloadsThrow() {
        // Account matching is on for both the org route through bd_accountbanks and the employee
        // route through er_payeer.
        config(ExtendConfigHelper.NO_MATCH_ACC);
        DynamicObject branch = rec("bos_org", "name", "Branch", "enable", "1", "status", "C", "isbizorg", "1");
        // An org is reached by an account in bd_accountbanks with status normal, not by the
        // counterparty name "someone".
        rec("bd_accountbanks", "company", branch, "bankaccountnumber", "8001", "acctstatus", "normal");
        DynamicObject user = rec("bos_user", "name", "Li", "number", "U1", "enable", "1");
        // An employee payer record links account 9001 to the user, so the counterparty "nobody"
        // still resolves to that user.
        rec("er_payeer", "isemployee", "1", "enable", "1", "payeraccount", "9001", "payer", user);

        DynamicObject byAccount = receiptFrom("someone", "8001");
        assertEquals("", ValidAndSetMatchInfoHelper.validAndSetMatchInfo(byAccount, "bos_org", "rec", false, null));
        assertEquals(branch.getLong("id"), byAccount.getLong("payer"));
        DynamicObject employee = receiptFrom("nobody", "9001");
        assertEquals("", ValidAndSetMatchInfoHelper.validAndSetMatchInfo(employee, "bos_user", "rec", false, null));
        assertEquals(user.getLong("id"), employee.getLong("payer"));

        DynamicObject older = receiptFrom("Branch", "");
        // The three-argument overload returns nothing; on success it writes the payer just as the
        // longer overload does.
        ValidAndSetMatchInfoHelper.validAndSetMatchInfo(older, "bos_org", "rec");
        assertEquals(branch.getLong("id"), older.getLong("payer"));
        // On failure the three-argument overload throws instead of returning a message, and the
        // message includes the counterparty name.
        KDBizException e = assertThrows(KDBizException.class,
                () -> ValidAndSetMatchInfoHelper.validAndSetMatchInfo(receiptFrom("Unknown", ""), "bd_customer", "rec"));
        assertTrue(e.getMessage().contains("Unknown"));
    }
}
