/*
 * PayBillHepler as the payment bill's operations and forms call it: reversal, LC and
 * arrival write-backs, journal / settlement / draft / channel checks, payee bank fills.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.PayFixture.currency;
import static kd.fi.cas.business.helper.PayFixture.day;
import static kd.fi.cas.business.helper.PayFixture.dec;
import static kd.fi.cas.business.helper.PayFixture.obj;
import static kd.fi.cas.business.helper.PayFixture.rec;
import static kd.fi.cas.business.helper.PayFixture.row;
import static kd.fi.cas.business.helper.PayFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackFixture;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * Exercises PayBillHepler's static methods against records kept in Store. Each test saves base
 * data, builds cas_paybill objects with PayFixture, calls one method, and reads the outcome back
 * from Store, from the bill object, or from calls recorded by Registry. setUp gives every test an
 * org with finished cash initialisation in the jan period and CNY as standard currency, plus a
 * normal bank account opened by that org. For the write-back tests, WriteBackFixture supplies the
 * arrival source and its paid total, and its config call is made before the method under test.
 */
class PayBillHeplerTest {

    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject bank;

    @BeforeEach
    void setUp() {
        PayFixture.reset();
        cny = currency("CNY");
        org = rec("bos_org", "name", "A");
        DynamicObject type = rec("bd_periodtype", "number", "month");
        DynamicObject jan = rec("bd_period", "periodtype", type, "begindate", day("2024-01-01"), "enddate", day("2024-01-31"));
        rec("cas_cashmgtinit", "org", org, "periodtype", type, "startperiod", jan, "currentperiod", jan,
                "standardcurrency", cny, "isfinishinit", true);
        bank = rec("bd_accountbanks", "number", "6222001", "openorg", org, "acctstatus", "normal");
    }

    /**
     * Compares with compareTo, so 100 and 100.00 count as equal despite their scales, and the
     * failure message is built only when the check fails.
     */
    private static void amt(String expected, BigDecimal actual) {
        assertEquals(0, dec(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    /**
     * Primary keys are cast to Long, matching the id sets and lists that the helper methods take
     * and return.
     */
    private static List<Long> ids(DynamicObject... objs) {
        return Arrays.stream(objs).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
    }

    private static DynamicObject pay(Object... pairs) {
        return obj("cas_paybill", pairs);
    }

    private static DynamicObject settleType(SettleMentTypeEnum kind) {
        return rec("bd_settlementtype", "settlementtype", kind.getValue());
    }

    /**
     * A saved bill in status D whose header and single entry carry the same amount, with the entry
     * fully settled; it is reloaded so callers work on stored data.
     */
    private DynamicObject paidBill(String billno, String amount) {
        DynamicObject bill = pay("billno", billno, "org", org, "billstatus", "D", "payeracctbank", bank,
                "currency", cny, "actpayamt", dec(amount), "localamt", dec(amount), "bizdate", day("2024-01-10"));
        row(bill, "entry", "e_payableamt", dec(amount), "e_actamt", dec(amount), "e_localamt", dec(amount),
                "e_settledamt", dec(amount));
        return Store.get("cas_paybill", save(bill).getPkValue());
    }

    /**
     * validateBook runs before book with the payment-bill journal builder.
     */
    private static void book(DynamicObject bill) {
        JournalServiceAdapter adapter = new JournalServiceAdapter();
        adapter.validateBook(new PaymentBillBookJournalBuilder(), bill);
        adapter.book(bill);
    }

    /**
     * Journals are matched on sourcebillid with equals, so the id passed must have the same type
     * as the stored value.
     */
    private static List<DynamicObject> journalsOf(Object billId) {
        return Store.records("cas_bankjournal").stream().filter(j -> billId.equals(j.get("sourcebillid")))
                .collect(Collectors.toList());
    }

    // ---- reversal ------------------------------------------------------------------------------

    @Test
    void dealReverseSavesANegatedPaidCopyAndBooksItWhenTheOriginalWasBooked() {
        DynamicObject original = paidBill("FK-1", "100");
        book(original);

        // The original is reloaded after booking so dealReverse sees its booked state.
        DynamicObject copy = PayBillHepler.dealReverse(Store.get("cas_paybill", original.getPkValue()));

        // The original is flagged "1" in hotaccount and the copy "2".
        assertEquals("1", Store.get("cas_paybill", original.getPkValue()).getString("hotaccount"));
        DynamicObject saved = Store.get("cas_paybill", copy.getPkValue());
        assertEquals("2", saved.getString("hotaccount"));
        assertEquals("D", saved.getString("billstatus"));
        assertEquals("cas_paybill-1", saved.getString("billno"));
        // The copy negates the 100: actpayamt and the unsettled amount become -100, and the
        // settled amount becomes zero.
        amt("-100", saved.getBigDecimal("actpayamt"));
        DynamicObject entry = saved.getDynamicObjectCollection("entry").get(0);
        amt("-100", entry.getBigDecimal("e_unsettledamt"));
        assertEquals(0, entry.getBigDecimal("e_settledamt").signum());
        assertEquals("cas_paybill", saved.getString("sourcebilltype"));
        assertEquals(String.valueOf(original.getPkValue()), saved.getString("sourcebillid"));
        // Because the original had a journal, the copy is booked once as well.
        assertEquals(1, journalsOf(copy.getPkValue()).size());
        // cs1043 unset: a negative credit is booked as a debit
        amt("100", journalsOf(copy.getPkValue()).get(0).getBigDecimal("debitamount"));
    }

    @Test
    void dealReverseBooksNothingWithoutOriginalJournalsOrWhenTheOrgBooksByVoucher() {
        // paidBill was never booked here, so the copy gets no journal.
        DynamicObject copy = PayBillHepler.dealReverse(paidBill("FK-2", "50"));
        assertTrue(journalsOf(copy.getPkValue()).isEmpty());

        DynamicObject booked = paidBill("FK-3", "60");
        book(booked);
        // With cas parameter cs105 set to "2" for the org, the copy stays unbooked even though the
        // original has a journal.
        PayFixture.param(org, "cs105", "2");
        copy = PayBillHepler.dealReverse(Store.get("cas_paybill", booked.getPkValue()));
        assertTrue(journalsOf(copy.getPkValue()).isEmpty());
    }

    // ---- LC and arrival write-backs ------------------------------------------------------------

    private DynamicObject arrivalBill(DynamicObject arrival, DynamicObject settleType, String number, String amount) {
        // Sourced from cas_payapplybill with the arrival's key as its source id; settlement type
        // and settletnumber decide whether a write-back applies.
        return save(pay("sourcebilltype", "cas_payapplybill", "sourcebillid", arrival.getPkValue(),
                "settletype", settleType, "settletnumber", number, "actpayamt", dec(amount)));
    }

    @Test
    void arrivalWriteBacksQueueTasksOnlyForCreditBillsWhoseNumberIsAnArrival() {
        WriteBackFixture.config("pay");
        DynamicObject arrival = WriteBackFixture.arrival();
        arrival.set("arrivalno", "DD-1");
        save(arrival);
        DynamicObject credit = settleType(SettleMentTypeEnum.CREDIT);
        // Credit type, and a number equal to the arrival's DD-1.
        DynamicObject bill = arrivalBill(arrival, credit, "DD-1", "30");

        PayBillHepler.payApplyBillWriteBackArrival(bill, WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
        // The 30 is added to the arrival's paid amount.
        amt("30", WriteBackFixture.paid(arrival));
        // A bank-type bill with the same number is skipped, so the total stays at 30.
        PayBillHepler.payApplyBillWriteBackArrival(arrivalBill(arrival, settleType(SettleMentTypeEnum.BANK), "DD-1", "7"),
                WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
        amt("30", WriteBackFixture.paid(arrival));

        // list and batch: b's number is no arrival
        WriteBackFixture.config("receive");
        DynamicObject a = arrivalBill(arrival, credit, "DD-1", "10");
        DynamicObject b = arrivalBill(arrival, credit, "DD-9", "20");
        DynamicObject c = arrivalBill(arrival, credit, "DD-1", "40");
        // a adds 10 to reach 40, and b is skipped.
        PayBillHepler.payApplyBillWriteBackArrival(Arrays.asList(a, b), WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
        amt("40", WriteBackFixture.paid(arrival));

        // 其他操作把单据本身作为 info 传给反写：未保存的金额也回写
        c.set("actpayamt", dec("45"));
        // b is skipped again and c adds its in-memory 45, giving 40 + 45 = 85.
        PayBillHepler.batchPayApplyBillWriteBackArrival(new DynamicObject[]{b, c}, WriteBackOperateEnum.RECEIVE,
                PaymentDisposeConsumer.class);
        amt("85", WriteBackFixture.paid(arrival));
    }

    @Test
    void lcSettlementNeedsCreditTypeANumberAndNoArrivalSource() {
        DynamicObject credit = settleType(SettleMentTypeEnum.CREDIT);
        // Credit type with a number and no source type counts as an LC settlement.
        assertTrue(PayBillHepler.isLCSettlement(pay("settletype", credit, "settletnumber", "LC-1")));
        // A source of lc_arrival excludes it.
        assertFalse(PayBillHepler.isLCSettlement(pay("settletype", credit, "settletnumber", "LC-1",
                "sourcebilltype", "lc_arrival")));
        // CREDITOPEN is not an LC settlement here, though the letter-credit write-back below uses
        // that type.
        assertFalse(PayBillHepler.isLCSettlement(pay("settletype", settleType(SettleMentTypeEnum.CREDITOPEN),
                "settletnumber", "LC-1")));
    }

    private DynamicObject letterCredit(String number, String amount) {
        return rec("lc_lettercredit", "creditno", number, "amount", dec(amount));
    }

    private static BigDecimal lcPaid(DynamicObject credit) {
        return Store.get("lc_lettercredit", credit.getPkValue()).getBigDecimal("paidamount");
    }

    @Test
    void writeBackLetterCreditLinksOnSaveAndReleasesOnDelete() {
        DynamicObject open = settleType(SettleMentTypeEnum.CREDITOPEN);
        DynamicObject lc1 = letterCredit("LC-1", "100");
        DynamicObject lc2 = letterCredit("LC-2", "100");
        DynamicObject bill = save(pay("billno", "FK-9", "settletype", open, "settletnumber", "LC-1",
                "actpayamt", dec("80")));
        DynamicObject[] bills = {bill};

        // saveValidate first, then save twice; the paid amount ends at 80, not 160, so a repeated
        // save does not add again.
        PayBillHepler.writeBackLetterCredit("saveValidate", true, OperateOption.create(), bills);
        PayBillHepler.writeBackLetterCredit("save", true, OperateOption.create(), bills);
        PayBillHepler.writeBackLetterCredit("save", true, OperateOption.create(), bills);
        amt("80", lcPaid(lc1));
        DynamicObject other = pay("settletype", open, "settletnumber", "LC-1", "actpayamt", dec("30"));
        // A second bill of 30 on LC-1 would raise the paid amount to 110 against an amount of 100,
        // so saveValidate throws.
        assertThrows(KDBizException.class, () -> PayBillHepler.writeBackLetterCredit("saveValidate", true,
                OperateOption.create(), new DynamicObject[]{other}));

        // 结算号由 LC-2 改为 LC-1：先按原结算号删除回写，再恢复当前结算号
        DynamicObject moved = save(pay("settletype", open, "settletnumber", "LC-2", "actpayamt", dec("5")));
        // LC-2 now shows 5 paid.
        PayBillHepler.writeBackLetterCredit("save", true, OperateOption.create(), new DynamicObject[]{moved});
        OperateOption changed = OperateOption.create();
        // The option carries the previous number LC-2, while the bill now holds LC-1.
        changed.setVariableValue("srcLcNoHaveValueClear", "LC-2");
        moved.set("settletnumber", "LC-1");
        PayBillHepler.writeBackLetterCredit("save", true, changed, new DynamicObject[]{moved});
        // LC-2 drops back to 0 and LC-1 goes from 80 to 85, and the bill keeps LC-1 as its number.
        assertEquals(0, lcPaid(lc2).signum());
        amt("85", lcPaid(lc1));
        assertEquals("LC-1", moved.getString("settletnumber"));

        // Deleting the first bill's relations removes its 80, leaving the 5 from the moved bill,
        // and sets its stored settletnumber to "".
        PayBillHepler.payBillOpDelRela(OperateOption.create(), bills);
        amt("5", lcPaid(lc1));
        assertEquals("", Store.get("cas_paybill", bill.getPkValue()).getString("settletnumber"));
    }

    @Test
    void writeBackArrivalDeletesOnlyForAStoredBillThatClearsItsNumber() {
        WriteBackFixture.config("delete");
        DynamicObject arrival = WriteBackFixture.arrival();
        // WriteBackFixture.payBill gives a bill of 12 against the arrival.
        DynamicObject bill = WriteBackFixture.payBill(arrival.getPkValue(), "12");
        OperateOption option = OperateOption.create();
        option.setVariableValue("isClearCreditSettletNumber", "true");

        // Three calls, each differing in one condition: a stored bill with the clear flag, a
        // stored bill without it, and a bill of 3 passed as WriteBackFixture.payBill returns it
        // rather than reloaded from Store. After them, the paid total is checked to be 12.
        PayBillHepler.writeBackArrival(option, new DynamicObject[]{Store.get("cas_paybill", bill.getPkValue())});
        PayBillHepler.writeBackArrival(OperateOption.create(), new DynamicObject[]{Store.get("cas_paybill", bill.getPkValue())});
        PayBillHepler.writeBackArrival(option, new DynamicObject[]{WriteBackFixture.payBill(arrival.getPkValue(), "3")});
        amt("12", WriteBackFixture.paid(arrival));
    }

    // ---- journal, settlement, draft and channel checks -----------------------------------------

    @Test
    void isNeedBookJournalFollowsSettleTypeInBillBookingOrgsAndAccountsElsewhere() {
        // An enabled extend config with value "7" lists settlement types that need no journal.
        rec("cas_extend_config", "number", "fi.cas.journal.NoBookSettleTypes", "enable", "1", "configvalue", "7");
        DynamicObject credit = settleType(SettleMentTypeEnum.CREDIT);
        DynamicObject checkType = settleType(SettleMentTypeEnum.CHECK);
        DynamicObject accepted = settleType(SettleMentTypeEnum.BUSINESS);
        DynamicObject noBook = pay("id", 1L, "org", org, "settletype", credit, "payeracctbank", bank);
        DynamicObject book = pay("id", 2L, "org", org, "settletype", checkType, "payeracctbank", bank);
        // The list form returns a map keyed by bill id, and bill 1 with the credit type maps to
        // false.
        assertEquals(false, PayBillHepler.isNeedBookJournal(Arrays.asList(noBook, book)).get(1L));
        assertTrue(PayBillHepler.isNeedBookJournal(book));

        DynamicObject voucherOrg = rec("bos_org");
        PayFixture.param(voucherOrg, "cs105", "2");
        DynamicObject virtualA = rec("bd_accountbanks", "isvirtual", true, "bank", rec("bd_finorginfo", "name", "b"));
        DynamicObject virtualB = rec("bd_accountbanks", "isvirtual", true);
        // Payer and payee are both virtual bank accounts of an org whose cs105 is "2", so no
        // journal is needed.
        assertFalse(PayBillHepler.isNeedBookJournal(pay("org", voucherOrg, "settletype", checkType,
                "payeracctbank", virtualA, "payeeacctbank", virtualB.getPkValue())));
        // For the same org, an accepted (BUSINESS) settlement type paid from a normal bank account
        // needs no journal.
        assertFalse(PayBillHepler.isNeedBookJournal(pay("org", voucherOrg, "settletype", accepted,
                "payeracctbank", bank)));
        // A cash account payer with check type needs a journal even in that org.
        assertTrue(PayBillHepler.isNeedBookJournal(pay("org", voucherOrg, "settletype", checkType,
                "payeracctcash", rec("cas_accountcash", "number", "XJ"))));
    }

    @Test
    void getViewSettleFindsSettleRecordsOnBothSides() {
        DynamicObject bill = rec("cas_paybill", "billno", "FK-S");
        // A main-side ap settle record for the bill.
        DynamicObject main = rec("ap_settlerecord", "mainbilltype", "cas_paybill", "mainbillid", bill.getPkValue());
        DynamicObject asst = obj("ar_settlerecord", "mainbilltype", "ar_finarbill", "mainbillid", 7L);
        // An assistant-side ar record names the bill only in its entry, as asstbilltype and
        // asstbillid.
        row(asst, "entry", "asstbilltype", "cas_paybill", "asstbillid", bill.getPkValue());
        save(asst);
        // It has the same id but main bill type cas_recbill, so it must not be found.
        rec("ap_settlerecord", "mainbilltype", "cas_recbill", "mainbillid", bill.getPkValue());

        // The result holds the main-side and assistant-side records and nothing else.
        assertEquals(new HashSet<>(ids(main, asst)), PayBillHepler.getViewSettle(Store.get("cas_paybill", bill.getPkValue())));
    }

    @Test
    void checkDraftAllInPayApplyBillPoolsTheValidPayInfoDrafts() {
        DynamicObject d1 = rec("cdm_draftbillf7");
        DynamicObject d2 = rec("cdm_draftbillf7");
        DynamicObject d3 = rec("cdm_draftbillf7");
        DynamicObject apply = obj("cas_payapplybill", "billno", "SQ-1");
        // A valid pay-info row holding d1 and d2.
        DynamicObject info = row(apply, "cas_payinfo", "entry_invalid", false);
        row(info, "entry_draftbill", "fbasedataid", d1);
        row(info, "entry_draftbill", "fbasedataid", d2);
        // An invalid row holding d3.
        row(row(apply, "cas_payinfo", "entry_invalid", true), "entry_draftbill", "fbasedataid", d3);
        save(apply);
        DynamicObject payBill = pay("sourcebillid", apply.getPkValue());
        // Links the pay bill to the apply bill at both header and entry level.
        row(payBill, "entry", "e_sourcebillid", apply.getPkValue());

        // d1 and d2 both sit in the valid row; d3 sits only in the invalid row, so d1 with d3
        // fails.
        assertTrue(PayBillHepler.checkDraftAllInPayApplyBill(payBill, ids(d1, d2)));
        assertFalse(PayBillHepler.checkDraftAllInPayApplyBill(payBill, ids(d1, d3)));
    }

    @Test
    void callCancleDrawCancelsOnlyAuditedSuccessfulTradeBills() {
        DynamicObject ok = rec("cdm_drafttradebill", "billstatus", "C", "draftbilltranstatus", "success");
        DynamicObject pending = rec("cdm_drafttradebill", "billstatus", "B", "draftbilltranstatus", "success");
        DynamicObject failed = rec("cdm_drafttradebill", "billstatus", "C", "draftbilltranstatus", "fail");

        // Registers a handler that returns an empty result, so the call is recorded without doing
        // any work.
        Registry.operation("cdm_drafttradebill/canceldrawbill", (entity, pks, option) -> new OperationResult());
        // Only the trade bill in status C with transfer status success is kept, and the pending
        // and failed ones are dropped.
        PayBillHepler.callCancleDraw(new HashSet<>(ids(ok, pending, failed)), true);

        List<Object[]> calls = Registry.calls("operation/cdm_drafttradebill/canceldrawbill");
        assertEquals(1, calls.size());
        // The first argument of the single recorded call is a key array holding only the ok bill.
        assertEquals(Collections.singletonList(ok.getPkValue()), Arrays.asList((Object[]) calls.get(0)[0]));
        OperateOption option = (OperateOption) calls.get(0)[1];
        // Both option flags are set to "y".
        assertEquals("y", option.getVariableValue("cancelbycas"));
        assertEquals("y", option.getVariableValue("dealbypsd"));
    }

    @Test
    void isNonBeiChannelIsFalseForAnyBeiBillAndTipsOtherwise() {
        List<String> tips = new ArrayList<>();
        // The view only collects tip messages, and getFormShowParameter returns null.
        IFormView view = new IFormView() {
            @Override
            public FormShowParameter getFormShowParameter() {
                return null;
            }

            @Override
            public void showTipNotification(String message) {
                tips.add(message);
            }
        };
        Object counter = rec("cas_paybill", "paymentchannel", "counter").getPkValue();
        Object bei = rec("cas_paybill", "paymentchannel", "bei").getPkValue();

        // Any bei bill in the set gives false, with no tip.
        assertFalse(PayBillHepler.isNonBeiChannel(new Object[]{counter, bei}, view));
        assertTrue(tips.isEmpty());
        // A set of only counter bills gives true and shows one tip.
        assertTrue(PayBillHepler.isNonBeiChannel(new Object[]{counter}, view));
        assertEquals(1, tips.size());
    }

    // ---- payee bank fills ----------------------------------------------------------------------

    @Test
    void fillPayeeBankByAcctFillsAccountsAndBanksByPayeeKind() {
        DynamicObject bebank = rec("bd_bebank", "name", "CMB SZ");
        DynamicObject finOrg = rec("bd_finorginfo", "bebank", bebank);
        DynamicObject payeeOrg = rec("bos_org");
        // Two accounts share number A-1, one owned by org and one by payeeOrg, so the owner
        // decides which one is chosen.
        DynamicObject orgAcct = rec("bd_accountbanks", "bankaccountnumber", "A-1", "company", org, "bank", finOrg, "acctstatus", "normal");
        DynamicObject payeeAcct = rec("bd_accountbanks", "bankaccountnumber", "A-1", "company", payeeOrg, "bank", finOrg, "acctstatus", "normal");
        DynamicObject company = pay("org", org, "payeetype", "bos_org", "payee", payeeOrg.getPkValue(), "payeebanknum", "A-1");

        // internalaccsource 1: a supplier with an internal company takes that company's account
        rec("bos_sysparameter", "appid", "0efa1992000000ac", "orgid", org.getLong("id"), "key", "internalaccsource", "value", "1");
        // The supplier's internal company is the paying org itself.
        DynamicObject supplierData = rec("bd_supplier", "internal_company", org);
        DynamicObject supplier = pay("org", org, "payeetype", "bd_supplier", "payee", supplierData.getPkValue(), "payeebanknum", "A-1");
        DynamicObject icbc = rec("bd_bebank", "name", "ICBC");
        DynamicObject customerData = obj("bd_customer");
        // The customer's bank entry pairs account C-1 with ICBC.
        row(customerData, "entry_bank", "bankaccount", "C-1", "bank", icbc);
        save(customerData);
        DynamicObject customer = pay("org", org, "payeetype", "bd_customer", "payee", customerData.getPkValue(), "payeebanknum", "C-1");

        DynamicObject user = rec("bos_user");
        // An employee payee registration in status C, with account E-1 at ICBC.
        DynamicObject payeer = rec("er_payeer", "payer", user, "payeraccount", "E-1", "payerbank", icbc, "status", "C");
        DynamicObject employee = pay("org", org, "payeetype", "bos_user", "payee", user.getPkValue(), "payeebanknum", "E-1");

        PayBillHepler.fillPayeeBankByAcct(new DynamicObject[]{company, supplier, customer, employee});

        // The company payee gets payeeOrg's A-1 account, with bank and bank name taken from the
        // bebank of that account's financial org.
        assertEquals(payeeAcct.getPkValue(), company.get("payeeacctbank"));
        assertEquals(bebank.getPkValue(), company.getDynamicObject("payeebank").getPkValue());
        assertEquals("CMB SZ", company.getString("payeebankname"));
        // The supplier instead gets org's A-1 account, the one owned by its internal company.
        assertEquals(orgAcct.getPkValue(), supplier.get("payeeacctbank"));
        // A customer payee gets no account record; only payeebank is filled, from the bank entry.
        assertNull(customer.get("payeeacctbank"));
        assertEquals(icbc.getPkValue(), customer.getDynamicObject("payeebank").getPkValue());
        // The employee's payeeacctbank holds the er_payeer key.
        assertEquals(payeer.getPkValue(), employee.get("payeeacctbank"));
        assertEquals("ICBC", employee.getString("payeebankname"));
    }

    @Test
    void fillPayeeBankDataTakesAUniqueBranchByNameAndFillsOnlyEmptyFields() {
        DynamicObject branch = rec("bd_bebank", "name", "CCB NS", "union_number", "105584000001", "citytxt", "SZ",
                "enable", "1", "status", "C");
        // Two branches share the name ABC, so a lookup by that name is ambiguous.
        rec("bd_bebank", "name", "ABC", "enable", "1", "status", "C");
        rec("bd_bebank", "name", "ABC", "enable", "1", "status", "C");
        // byName already has city GZ, which must survive the fill.
        DynamicObject byName = pay("payeebankname", "CCB NS", "reccity", "GZ");
        DynamicObject ambiguous = pay("payeebankname", "ABC");
        DynamicObject byBank = pay("payeebank", branch);

        PayBillHepler.fillPayeeBankData(new DynamicObject[]{byName, ambiguous, byBank});

        // The unique CCB NS branch is linked, and its union number is copied.
        assertEquals(branch.getPkValue(), byName.getDynamicObject("payeebank").getPkValue());
        assertEquals("105584000001", byName.getString("recbanknumber"));
        // reccity keeps GZ rather than the branch's SZ, since only empty fields are filled.
        assertEquals("GZ", byName.getString("reccity"));
        // With two ABC branches, no bank is chosen.
        assertNull(ambiguous.get("payeebank"));
        // When payeebank is given, name and city come from that branch.
        assertEquals("CCB NS", byBank.getString("payeebankname"));
        assertEquals("SZ", byBank.getString("reccity"));
    }
}
