/*
 * PaymentFillPropHelper fills a payment bill (payee, currencies, payer account, rates, channel,
 * different-currency data, amounts), converts its amounts, and its standalone fills.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.PayFixture.currency;
import static kd.fi.cas.business.helper.PayFixture.day;
import static kd.fi.cas.business.helper.PayFixture.dec;
import static kd.fi.cas.business.helper.PayFixture.obj;
import static kd.fi.cas.business.helper.PayFixture.param;
import static kd.fi.cas.business.helper.PayFixture.rate;
import static kd.fi.cas.business.helper.PayFixture.rec;
import static kd.fi.cas.business.helper.PayFixture.row;
import static kd.fi.cas.business.helper.PayFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.payment.MatchDetailAmount;

/**
 * Covers PaymentFillPropHelper on cas_paybill objects built in memory: the full fillProp pass,
 * calculateAmt's rounding, different-currency rates and loss, the choice of payee account, a
 * matched payment result, and cross-border fills. setUp stores CNY and USD, rate table T1 with USD
 * to CNY at 7.1, and an org whose cash initialisation names CNY as standard currency and T1 as its
 * table. Amounts are compared with equals where the scale itself is checked, and with compareTo
 * where only the value matters.
 */
class PaymentFillPropHelperTest {

    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject table;
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        PayFixture.reset();
        cny = currency("CNY");
        usd = currency("USD");
        table = rec("bd_exratetable", "number", "T1");
        rate(table, usd, cny, "7.1");
        org = rec("bos_org", "number", "ORG1", "name", "Org 1");
        rec("cas_cashmgtinit", "org", org, "standardcurrency", cny, "exratetable", table, "startdate", day("2024-01-01"));
    }

    @Test
    void fillPropCompletesTheBillInOrder() {
        // Settlement type JS06 is the only type listed on the payer account below.
        DynamicObject settle = rec("bd_settlementtype", "number", "JS06", "settlementtype", "6");
        DynamicObject country = rec("bd_country", "number", "CN");
        DynamicObject payerBank = rec("bd_finorginfo", "number", "BK1", "name", "Bank 1", "country", country);
        // A default-pay, normal USD account of the org with bank interface and opened bank set,
        // which fillProp picks as the payer account.
        DynamicObject account = obj("bd_accountbanks", "company", org, "bankaccountnumber", "6222", "bank", payerBank,
                "isdefaultpay", true, "acctstatus", "normal", "openorg", org, "issetbankinterface", true, "isopenbank", true);
        row(account, "currency", "fbasedataid", usd);
        row(account, "settlementtype", "fbasedataid", settle);
        save(account);
        DynamicObject payeeBank = rec("bd_bebank", "name", "Payee bank", "union_number", "102",
                "provincetxt", "Guangdong", "citytxt", "Shenzhen");
        DynamicObject supplier = obj("bd_supplier", "name", "Supp", "email", "s@x.cn");
        row(supplier, "entry_bank", "bankaccount", "A0", "accountname", "Other", "bank", payeeBank);
        // The second bank row is the default and its account name equals the supplier's, so it is
        // the one taken.
        row(supplier, "entry_bank", "bankaccount", "A1", "accountname", "Supp", "bank", payeeBank, "isdefault_bank", true);
        save(supplier);
        DynamicObject flowItem = rec("bd_fundflowitem", "number", "F1");
        DynamicObject payType = rec("cas_paymentbilltype", "number", "PT", "fundflowitem", flowItem);

        // Only org, currency, settlement type, payment type and payee are given; fillProp derives
        // the rest.
        DynamicObject bill = obj("cas_paybill", "org", org, "currency", usd, "settletype", settle, "paymenttype", payType,
                "payee", supplier.getLong("id"), "payeetype", "bd_supplier");
        // Rows of 100 less 10 and 50.55 less 0 give actpayamt 90 + 50.55 = 140.55.
        row(bill, "entry", "e_payableamt", dec("100"), "e_discountamt", dec("10"));
        row(bill, "entry", "e_payableamt", dec("50.55"), "e_discountamt", dec("0"));

        PaymentFillPropHelper.fillProp(bill, false);

        assertEquals("A1", bill.getString("payeebanknum"));
        assertEquals("Supp", bill.getString("recaccbankname"));
        assertEquals("Payee bank", bill.getString("payeebankname"));
        assertEquals("102", bill.getString("recbanknumber"));
        assertEquals("Shenzhen", bill.getString("reccity"));
        assertEquals(cny.getPkValue(), bill.getDynamicObject("basecurrency").getPkValue());
        assertEquals(account.getPkValue(), bill.getDynamicObject("payeracctbank").getPkValue());
        assertEquals(payerBank.getPkValue(), bill.getDynamicObject("payerbank").getPkValue());
        assertEquals(country.getPkValue(), bill.getDynamicObject("paycountry").getPkValue());
        assertEquals(table.getPkValue(), bill.getDynamicObject("exratetable").getPkValue());
        assertEquals(0, dec("7.1").compareTo(bill.getBigDecimal("exchangerate")));
        assertEquals("bei", bill.getString("paymentchannel"));
        assertEquals(usd.getPkValue(), bill.getDynamicObject("dpcurrency").getPkValue());
        assertEquals(0, dec("1").compareTo(bill.getBigDecimal("agreedrate")));
        assertEquals(dec("140.55"), bill.getBigDecimal("actpayamt"));
        // 140.55 × 7.1 = 997.905, rounded to 997.91.
        assertEquals(dec("997.91"), bill.getBigDecimal("localamt"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        // Row 0 is 90 × 7.1 = 639.00, and row 1 takes the rest, 997.91 - 639.00 = 358.91.
        assertEquals(dec("639.00"), rows.get(0).getBigDecimal("e_localamt"));
        assertEquals(dec("358.91"), rows.get(1).getBigDecimal("e_localamt"));
        // The unsettled amount is the payable 100, not the 90 paid.
        assertEquals(dec("100"), rows.get(0).getBigDecimal("e_unsettledamt"));
        assertEquals(org.getPkValue(), rows.get(0).getDynamicObject("settleorg").getPkValue());
        assertEquals(flowItem.getPkValue(), rows.get(1).getDynamicObject("e_fundflowitem").getPkValue());
        // The paying currency equals the bill currency, so agreedrate is 1 and dpamt equals
        // actpayamt, with no loss.
        assertEquals(dec("140.55"), bill.getBigDecimal("dpamt"));
        assertEquals(0, bill.getBigDecimal("lossamt").signum());
    }

    @Test
    void calculateAmtGivesTheRoundingRemainderToTheLastRow() {
        // With payquotation "1" the 30 in total turns into 10.00 local at rate 3.
        DynamicObject bill = obj("cas_paybill", "basecurrency", cny, "currency", usd, "exchangerate", dec("3"),
                "payquotation", "1", "dpexchangerate", dec("3"), "dppayquotation", "1", "agreedrate", dec("1"));
        for (int i = 0; i < 3; i++) {
            row(bill, "entry", "e_payableamt", dec("10"), "e_discountamt", dec("0"));
        }

        PaymentFillPropHelper.calculateAmt(bill);

        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        assertEquals(dec("10.00"), bill.getBigDecimal("localamt"));
        // Each row is 10 / 3, rounded to 3.33; the last row takes 10.00 - 6.66 = 3.34 so the rows
        // add up to the header.
        assertEquals(dec("3.33"), rows.get(0).getBigDecimal("e_localamt"));
        assertEquals(dec("3.33"), rows.get(1).getBigDecimal("e_localamt"));
        assertEquals(dec("3.34"), rows.get(2).getBigDecimal("e_localamt"));
    }

    @Test
    void differentCurrencyRatesComeFromTheTableAndGiveTheExchangeLoss() {
        DynamicObject eur = currency("EUR");
        // EUR to CNY at 7.7, and USD to EUR at 0.9, in table T1.
        rate(table, eur, cny, "7.7");
        rate(table, usd, eur, "0.9");
        DynamicObject bill = obj("cas_paybill", "org", org, "basecurrency", cny, "currency", usd, "exchangerate", dec("7.1"),
                "isdiffcur", true, "dpcurrency", eur, "exratetable", table, "exratedate", day("2024-06-01"));
        row(bill, "entry", "e_payableamt", dec("100"), "e_discountamt", dec("0"));

        // setDiffPayInfo fills the rates from the table before calculateAmt uses them.
        PaymentFillPropHelper.setDiffPayInfo(bill, org.getLong("id"));
        PaymentFillPropHelper.calculateAmt(bill);

        assertEquals(0, dec("7.7").compareTo(bill.getBigDecimal("dpexchangerate")));
        assertEquals(0, dec("0.9").compareTo(bill.getBigDecimal("agreedrate")));
        // localamt is 100 × 7.1 = 710.00, dpamt is 100 × 0.9 = 90.00, dplocalamt is 90 × 7.7 =
        // 693.00, and lossamt is 710.00 - 693.00 = 17.00.
        assertEquals(dec("710.00"), bill.getBigDecimal("localamt"));
        assertEquals(dec("90.00"), bill.getBigDecimal("dpamt"));
        assertEquals(dec("693.00"), bill.getBigDecimal("dplocalamt"));
        assertEquals(dec("17.00"), bill.getBigDecimal("lossamt"));
    }

    @Test
    void payeeAccountIsTheReceiverOwnOrRegisteredOpenAccount() {
        DynamicObject receiver = rec("bos_org", "number", "ORG2");
        DynamicObject other = rec("bos_org", "number", "ORG3");
        DynamicObject supplier = rec("bd_supplier", "name", "Inner", "internal_company", receiver);
        // The receiver's own account CLOSED1 is closed.
        rec("bd_accountbanks", "bankaccountnumber", "CLOSED1", "company", receiver, "acctstatus", "closed");
        DynamicObject shared = rec("bd_accountbanks", "bankaccountnumber", "SHARED1", "company", other, "acctstatus", "normal");
        // SHARED1 belongs to another org but is registered for use by the receiver.
        rec("bd_accountbanksusereg", "useorgid", receiver.getLong("id"), "dataid", shared.getLong("id"));

        DynamicObject toShared = obj("cas_paybill", "payee", supplier.getLong("id"), "payeetype", "bd_supplier",
                "payeebanknum", "SHARED1");
        DynamicObject toClosed = obj("cas_paybill", "payee", supplier.getLong("id"), "payeetype", "bd_supplier",
                "payeebanknum", "CLOSED1");
        PaymentFillPropHelper.fillPayeeAcctInfo(toShared);
        PaymentFillPropHelper.fillPayeeAcctInfo(toClosed);

        // The registered open account is taken, and the closed own account yields nothing.
        assertEquals(shared.getLong("id"), toShared.getLong("payeeacctbank"));
        assertNull(toClosed.get("payeeacctbank"));
    }

    @Test
    void matchedPaymentResultSetsAmountsAndTheSyncedBookDate() {
        // Cas parameter cs1052 is set for the org; with it, the book date follows the match date
        // passed in.
        param(org, "cs1052", true);
        DynamicObject bill = obj("cas_paybill", "org", org, "basecurrency", cny, "dpexchangerate", dec("7"),
                "dppayquotation", "0", "localamt", dec("710"), "bookdate", day("2024-03-01"));

        // Match values 100, 2 and 0.98, with a match date later than the bill's book date.
        PaymentFillPropHelper.changePayBillInfo(bill, new MatchDetailAmount(dec("100"), dec("2"), dec("0.98"), day("2024-03-05")));

        // dpamt becomes 98; with dppayquotation "0" and rate 7, dplocalamt is 98 × 7 = 686.00, and
        // lossamt is 710 - 686 = 24.00.
        assertEquals(dec("98"), bill.getBigDecimal("dpamt"));
        assertEquals(dec("686.00"), bill.getBigDecimal("dplocalamt"));
        assertEquals(dec("24.00"), bill.getBigDecimal("lossamt"));
        assertEquals(day("2024-03-05"), bill.getDate("bookdate"));
    }

    @Test
    void crossBorderFillsTakeTheVisibleTradeCodeAndThePaidAmount() {
        DynamicObject tranType = obj("bei_crosstrantype", "number", "CT1");
        // The trade code field is marked visible in the cross-border transaction type.
        row(tranType, "entry", "fieldkey", "tradecode", "issee", true);
        save(tranType);
        DynamicObject tradeCode = rec("bd_tradecode", "number", "121010");
        DynamicObject bill = obj("cas_paybill", "iscrosspay", true, "crosstrantype", tranType, "tradecode", tradeCode,
                "isdiffcur", true, "matchflag", "3", "actpayamt", dec("100"), "agreedquotation", "0",
                "dppayquotation", "0", "dpexchangerate", dec("7"), "localamt", dec("710"));

        // The map records, per transaction type, whether the trade code is visible, and
        // setTransactionCode uses it to copy the trade code's number.
        Map<Long, Boolean> visible = PaymentFillPropHelper.getCrossTranTypeMap(new DynamicObject[]{bill});
        PaymentFillPropHelper.setTransactionCode(bill, visible);
        // The paid amount "95" against actpayamt 100 gives agreedrate 95 / 100 = 0.95 at scale 10,
        // dplocalamt 95 × 7 = 665, and lossamt 710 - 665 = 45.
        PaymentFillPropHelper.fillCrossBorderPaymentAmt(bill, "95");

        assertEquals("121010", bill.getString("transactioncode"));
        assertEquals(dec("95"), bill.getBigDecimal("dpamt"));
        assertEquals(dec("0.9500000000"), bill.getBigDecimal("agreedrate"));
        assertEquals(dec("665.0000000000"), bill.getBigDecimal("dplocalamt"));
        assertEquals(dec("45.0000000000"), bill.getBigDecimal("lossamt"));
    }
}
