/*
 * RecFillPropHelper fills a receipt bill's amounts in both directions (org parameter cs117)
 * and the payer's bank fields.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.RecFixture.base;
import static kd.fi.cas.business.helper.RecFixture.dec;
import static kd.fi.cas.business.helper.RecFixture.param;
import static kd.fi.cas.business.helper.RecFixture.recBill;
import static kd.fi.cas.business.helper.RecFixture.row;
import static kd.fi.cas.business.helper.RecFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each test builds an unsaved receipt in one org with a two-decimal currency, runs one
 * RecFillPropHelper method on it, and reads the filled fields back from the same object.
 */
class RecFillPropHelperTest {

    private DynamicObject org;
    private DynamicObject cny;

    @BeforeEach
    void setUp() {
        RecFixture.reset();
        org = base("bos_org", "O1");
        cny = RecFixture.currency(2);
    }

    /**
     * Row values are compared as plain strings, so scale counts: "99" and "99.00" differ.
     */
    private static List<String> col(DynamicObject bill, String field) {
        return bill.getDynamicObjectCollection("entry").stream()
                .map(e -> e.getBigDecimal(field).toPlainString()).collect(Collectors.toList());
    }

    @Test
    void byReceivableAmountTheFeeIsSpreadWithTheRemainderOnTheLastRow() {
        // With cs117 set to "1", the rows start from the receivable amount and the header fee is
        // spread across them.
        param("cas", org, "cs117", "1");
        DynamicObject bill = recBill(org, cny);
        bill.set("fee", dec("10"));
        row(bill, "e_receivableamt", "100");
        row(bill, "e_receivableamt", "100");
        row(bill, "e_receivableamt", "100");

        // Traced: 10 / 3 rounds to 3.33 on the first two rows, and the last row takes 10 - 6.66 =
        // 3.34. Actual amounts are receivable minus fee, giving 96.67, 96.67 and 96.66, and the
        // header actrecamt sums to 290.00.
        RecFillPropHelper.fillProp(bill);

        assertEquals(List.of("3.33", "3.33", "3.34"), col(bill, "e_fee"));
        assertEquals(List.of("96.67", "96.67", "96.66"), col(bill, "e_actamt"));
        assertEquals(List.of("96.67", "96.67", "96.66"), col(bill, "e_localamt"));
        assertEquals(dec("290.00"), bill.getBigDecimal("actrecamt"));
        assertEquals(dec("290.00"), bill.getBigDecimal("localamt"));
    }

    @Test
    void byActualAmountTheRoundingGapGoesToTheLastComputedRow() {
        // Without cs117 the rows start from the actual amount. The receivable copies it, and local
        // amounts are derived at rate 0.5.
        DynamicObject bill = recBill(org, cny);
        bill.set("exchangerate", dec("0.5"));
        row(bill, "e_actamt", "10.01");
        row(bill, "e_actamt", "10.01");
        row(bill, "e_actamt", "10.01").set("e_localamt", dec("5.01"));

        RecFillPropHelper.fillProp(bill);

        // 30.03 * 0.5 = 15.02 on the header; each row alone rounds to 5.01
        assertEquals(dec("15.02"), bill.getBigDecimal("localamt"));
        // The header's 15.02, less the entered 5.01 on row three and the computed 5.01 on row one,
        // leaves 5.00. That goes to row two, the last row actually computed.
        assertEquals(List.of("5.01", "5.00", "5.01"), col(bill, "e_localamt"));
        assertEquals(List.of("10.01", "10.01", "10.01"), col(bill, "e_receivableamt"));
        assertEquals(dec("30.03"), bill.getBigDecimal("actrecamt"));
    }

    @Test
    void enteredRowFeesReplaceTheHeaderFee() {
        // Row fees of 1 and nothing sum to 1, which replaces the header's 10. Each actual amount
        // is then its receivable less its own fee.
        param("cas", org, "cs117", "1");
        DynamicObject bill = recBill(org, cny);
        bill.set("fee", dec("10"));
        row(bill, "e_receivableamt", "100").set("e_fee", dec("1"));
        row(bill, "e_receivableamt", "50");

        RecFillPropHelper.fillProp(bill);

        assertEquals(dec("1"), bill.getBigDecimal("fee"));
        assertEquals(List.of("99", "50"), col(bill, "e_actamt"));
    }

    /**
     * Each bank is saved with enable "1" and status "C", so every bank in these tests has the same
     * state for the lookups.
     */
    private DynamicObject bebank(String name) {
        DynamicObject bank = BusinessDataServiceHelper.newDynamicObject("bd_bebank");
        bank.set("name", name);
        bank.set("enable", "1");
        bank.set("status", "C");
        return save(bank);
    }

    @Test
    void payerBankIsFoundByAUniqueNameAndItsNameByTheBank() {
        // The first name is unique and becomes byName's bank. The duplicated name leaves twoBanks
        // without a bank. byBank already has a bank, so only its name is filled.
        DynamicObject icbc = bebank("ICBC");
        bebank("ABC");
        bebank("ABC");
        DynamicObject boc = bebank("BOC");
        DynamicObject byName = recBill(org, cny);
        byName.set("payerbankname", "ICBC");
        DynamicObject twoBanks = recBill(org, cny);
        twoBanks.set("payerbankname", "ABC");
        DynamicObject byBank = recBill(org, cny);
        byBank.set("f7_payerbank", boc);

        RecFillPropHelper.fillPayerBankData(new DynamicObject[]{byName, twoBanks, byBank});

        assertEquals(icbc.getPkValue(), byName.getDynamicObject("f7_payerbank").getPkValue());
        assertNull(twoBanks.getDynamicObject("f7_payerbank"));
        assertEquals("BOC", byBank.getString("payerbankname"));
    }

    private DynamicObject payerBill(String payerType, Object payer, String acctNo) {
        DynamicObject bill = recBill(org, cny);
        bill.set("payertype", payerType);
        bill.set("payer", payer);
        bill.set("payeracctbanknum", acctNo);
        return bill;
    }

    @Test
    void payerBankByAccountFillsOnlyEmptyBankFields() {
        // Each payer kind finds the account number in a different place: a customer through its
        // internal company's bank account (with internalaccsource "1"), a supplier through its
        // entry_bank rows, and a user through an er_payeer record.
        DynamicObject icbc = bebank("ICBC");
        // a customer whose internal company owns the account (internalaccsource 1)
        DynamicObject company = base("bos_org", "O2");
        DynamicObject customer = base("bd_customer", "C1");
        customer.set("internal_company", company);
        save(customer);
        param("0efa1992000000ac", org, "internalaccsource", "1");
        // The account's bank is a financial org whose bebank supplies the bank name written onto
        // the bill.
        DynamicObject finOrg = base("bd_finorginfo", "F1");
        finOrg.set("bebank", icbc);
        save(finOrg);
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        account.set("bankaccountnumber", "6222");
        account.set("acctstatus", "normal");
        account.set("company", company);
        account.set("bank", finOrg);
        save(account);
        // a supplier with its own bank row
        DynamicObject supplier = base("bd_supplier", "S1");
        DynamicObject bankRow = supplier.getDynamicObjectCollection("entry_bank").addNew();
        bankRow.set("bankaccount", "7777");
        bankRow.set("bank", icbc);
        save(supplier);
        // a person with one payee record
        DynamicObject user = base("bos_user", "U1");
        DynamicObject payeer = BusinessDataServiceHelper.newDynamicObject("er_payeer");
        payeer.set("payer", user);
        payeer.set("payeraccount", "8888");
        payeer.set("payerbank", icbc);
        payeer.set("status", "C");
        save(payeer);

        DynamicObject byAccount = payerBill("bd_customer", customer.getPkValue(), "6222");
        DynamicObject byBankRow = payerBill("bd_supplier", supplier.getPkValue(), "7777");
        DynamicObject named = payerBill("bd_supplier", supplier.getPkValue(), "7777");
        named.set("payerbankname", "entered");
        DynamicObject byPayee = payerBill("bos_user", user.getPkValue(), "8888");

        // byAccount and byPayee get the matched record's pk, with its entity in payeraccformid.
        // byBankRow gets the bank itself. named already has a bank name, so its bank fields stay
        // as they were.
        RecFillPropHelper.fillPayerBankByAcct(new DynamicObject[]{byAccount, byBankRow, named, byPayee});

        assertEquals(account.getPkValue(), byAccount.get("payeracctbank"));
        assertEquals("bd_accountbanks", byAccount.getString("payeraccformid"));
        assertEquals("ICBC", byAccount.getString("payerbankname"));
        assertEquals(icbc.getPkValue(), byBankRow.getDynamicObject("f7_payerbank").getPkValue());
        assertEquals("entered", named.getString("payerbankname"));
        assertNull(named.getDynamicObject("f7_payerbank"));
        assertEquals(payeer.getPkValue(), byPayee.get("payeracctbank"));
        assertEquals("er_payeer", byPayee.getString("payeraccformid"));
    }
}
