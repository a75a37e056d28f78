/*
 * The payment-schedule RPC service as the schedule module calls it, with JSON: schedules pushed to
 * payment bills (single, merged, fund and draft), fixed, charged back and deleted, and the
 * part-payment checks of payment applications.
 */
package kd.fi.cas.business.paysche.rpc;

import static kd.fi.cas.business.paysche.PayScheFixture.base;
import static kd.fi.cas.business.paysche.PayScheFixture.entryId;
import static kd.fi.cas.business.paysche.PayScheFixture.merged;
import static kd.fi.cas.business.paysche.PayScheFixture.payApply;
import static kd.fi.cas.business.paysche.PayScheFixture.payBill;
import static kd.fi.cas.business.paysche.PayScheFixture.save;
import static kd.fi.cas.business.paysche.PayScheFixture.payInfo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.fi.cas.business.paysche.PayScheFixture;
import kd.fi.cas.business.paysche.bean.ChargeBackInfo;
import kd.fi.cas.business.paysche.bean.PayRpcResult;
import kd.fi.cas.business.paysche.bean.PayScheFixInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixResult;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.sdk.fi.cas.extpoint.paysche.IPayScheSecondaryFieldFill;

class PayScheRpcApiImplTest {

    private final PayScheRpcApiImpl api = new PayScheRpcApiImpl();
    private DynamicObject org;
    private DynamicObject apply;
    private DynamicObject currency;
    private DynamicObject settleType;
    private DynamicObject draftSettleType;
    private DynamicObject acctBank;
    private DynamicObject fundUsage;

    @BeforeEach
    void setUp() {
        // Reset runs before any record is made, so the exact counts asserted later, such as
        // Store.records sizes, see only this test's data.
        PayScheFixture.reset();
        org = base("bos_org", "O1");
        // The application gets two entries, 600 and 400. info() picks entry 0 or 1 by index, and
        // the push test expects each bill's source entry to be the matching one.
        apply = payApply(org, "FKSQ-001", "600", "400");
        currency = base("bd_currency", "CNY");
        settleType = base("bd_settlementtype", "JS01");
        // Only JS01 gets a settlementtype value. The draft test expects JS01 on the fund bill and
        // JS02 on the draft bill.
        settleType.set("settlementtype", "6");
        save(settleType);
        draftSettleType = base("bd_settlementtype", "JS02");
        acctBank = base("bd_accountbanks", "6222001");
        // The push copies the account's bank into the bill's payerbank, which the first test
        // checks by its number.
        acctBank.set("bank", base("bd_finorginfo", "ICBC"));
        save(acctBank);
        fundUsage = base("cas_fundflowitem", "F01");
    }

    /** A schedule on an entry of the application, with the payer and payee data the schedule module sends. */
    private PaySchePayInfo info(long scheId, int index, String fundAmt, String draftAmt) {
        PaySchePayInfo info = payInfo(scheId, apply, "cas_payapplyentry", index, fundAmt, draftAmt);
        info.setCurrencyId(currency.getLong("id"));
        info.setApplyCurrencyId(currency.getLong("id"));
        info.setSettleTypeId(settleType.getLong("id"));
        info.setDraftSettleTypeId(draftSettleType.getLong("id"));
        info.setAcctBankId(acctBank.getLong("id"));
        info.setFundUsageId(fundUsage.getLong("id"));
        // The payee name carries the schedule id, so each pushed bill can be matched back to its
        // schedule by name.
        info.setPayeetype("bd_supplier");
        info.setPayeename("Supplier " + scheId);
        return info;
    }

    /**
     * Serialises the schedules to a JSON array and parses the returned JSON into one PayRpcResult
     * per result. The draft test shows that one schedule can yield two results.
     */
    private List<PayRpcResult> push(PaySchePayInfo... infos) {
        return JSON.parseArray(api.pushPayBill(JSON.toJSONString(Arrays.asList(infos))), PayRpcResult.class);
    }

    private static DynamicObject billOf(PayRpcResult result) {
        return Store.get("cas_paybill", result.getPayBillId());
    }

    @Test
    void pushMakesOneFilledPayBillPerScheduleLinkedToIt() {
        // The extension copies the schedule's contract secondary field onto the bill. Schedule 2
        // sends no secondary fields, so its bill is expected to carry an empty f_contract.
        Registry.plugin("kd.sdk.fi.cas.extpoint.paysche.interest.IPayScheSecondaryFieldFill",
                (IPayScheSecondaryFieldFill) (fields, bill) -> bill.set("f_contract", fields.get("contract")));
        PaySchePayInfo first = info(1L, 0, "500", null);
        first.setSecondaryFields(Collections.singletonMap("contract", "HT-01"));

        // Schedule 1 takes 500 from entry 0 and schedule 2 takes 400 from entry 1, so the loop
        // picks each result's expected values by its scheId.
        List<PayRpcResult> results = push(first, info(2L, 1, "400", null));

        assertEquals(2, Store.records("cas_paybill").size());
        assertEquals(2, results.size());
        for (PayRpcResult result : results) {
            assertTrue(result.isSuccess());
            DynamicObject bill = billOf(result);
            assertEquals(1, bill.getDynamicObjectCollection("entry").size());
            DynamicObject entry = bill.getDynamicObjectCollection("entry").get(0);
            assertEquals(result.getPayBillEntryId().longValue(), entry.getLong("id"));
            assertEquals(result.getScheId().longValue(), entry.getLong("e_scheid"));
            // The source entry id must be the application entry the schedule was built on: index 0
            // for schedule 1, index 1 for schedule 2.
            assertEquals(entryId(apply, "cas_payapplyentry", result.getScheId() == 1L ? 0 : 1),
                    entry.getLong("e_sourcebillentryid"));
            assertEquals(0, new BigDecimal(result.getScheId() == 1L ? "500" : "400").compareTo(entry.getBigDecimal("e_payableamt")));
            assertEquals(fundUsage.getPkValue(), entry.getDynamicObject("e_fundflowitem").getPkValue());
            assertEquals("cas_payapplybill", bill.getString("sourcebilltype"));
            assertEquals(currency.getPkValue(), bill.getDynamicObject("currency").getPkValue());
            assertEquals(settleType.getPkValue(), bill.getDynamicObject("settletype").getPkValue());
            assertEquals("ICBC", bill.getDynamicObject("payerbank").getString("number"));
            assertEquals("Supplier " + result.getScheId(), bill.getString("payeename"));
            assertEquals(result.getScheId() == 1L ? "HT-01" : "", bill.getString("f_contract"));
        }
        // The push also records both bills as targets of the application in the tracker, so a
        // lookup from the application finds two payment bills.
        assertEquals(2, BFTrackerServiceHelper.findTargetBills("cas_payapplybill", new Long[]{apply.getLong("id")})
                .get("cas_paybill").size());
    }

    @Test
    void mergedSchedulesOfABatchBecomeOneBillWithTheMastersPayee() {
        // Both schedules share batch B1 and only the second is passed true. The single bill takes
        // schedule 2's payee name, so the true flag marks the schedule whose payee wins.
        List<PayRpcResult> results = push(merged(info(1L, 0, "600", null), "B1", false),
                merged(info(2L, 1, "400", null), "B1", true));

        assertEquals(1, Store.records("cas_paybill").size());
        DynamicObject bill = billOf(results.get(0));
        assertEquals(2, bill.getDynamicObjectCollection("entry").size());
        // There is one bill but two distinct entry ids, so each merged schedule keeps its own row.
        assertEquals(2, results.stream().map(PayRpcResult::getPayBillEntryId).distinct().count());
        assertEquals("Supplier 2", bill.getString("payeename"));
    }

    @Test
    void scheduleWithFundAndDraftAmountsGetsAFundBillAndADraftBill() {
        DynamicObject draft = base("cdm_draftbillf7", "D1");
        draft.set("draftbillno", "D-0001");
        save(draft);
        // One schedule carries 300 fund and 200 draft. The fund part goes to a JS01 bill with no
        // settlement number. The draft part goes to a JS02 bill whose settlement number is the
        // draft's draftbillno.
        PaySchePayInfo info = info(1L, 0, "300", "200");
        info.setDraftBillIds(Arrays.asList(draft.getLong("id")));

        List<PayRpcResult> results = push(info);

        assertEquals(2, Store.records("cas_paybill").size());
        // Each bill becomes a "settletype:amount:settletnumber" string and the list is sorted, so
        // the order of the two results does not matter. stripTrailingZeros makes 300.00 read as
        // "300".
        List<String> bills = results.stream().map(PayScheRpcApiImplTest::billOf)
                .map(b -> b.getDynamicObject("settletype").getString("number") + ":"
                        + b.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_payableamt").stripTrailingZeros().toPlainString()
                        + ":" + b.getString("settletnumber"))
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("JS01:300:null", "JS02:200:D-0001"), bills);
    }

    @Test
    void mergedDraftSchedulesKeepTheDraftInfoOfEverySchedule() {
        List<PaySchePayInfo> infos = Arrays.asList(merged(info(1L, 0, null, "600"), "B1", false),
                merged(info(2L, 1, null, "400"), "B1", true));
        for (PaySchePayInfo info : infos) {
            // Each schedule brings one draft, keyed by a new draft record id, for its whole draft
            // amount. The merged bill must hold both in cas_draftinfo rather than only the
            // master's.
            info.setDraftInfoMap(Collections.singletonMap(base("cdm_draftbillf7", "D" + info.getScheId()).getLong("id"),
                    info.getDraftBillAmt()));
            info.setDraftIdLogIdMap(Collections.emptyMap());
        }

        push(infos.toArray(new PaySchePayInfo[0]));

        assertEquals(2, Store.records("cas_paybill").get(0).getDynamicObjectCollection("cas_draftinfo").size());
    }

    @Test
    void scheduleOfAWaitingPayBillTurnsThatBillIntoItsPayment() {
        // This bill is already saved against the application with iswaitsche set. Pointing the
        // schedule's source type, id and entry at it makes the push fill this bill in instead of
        // creating a new one.
        DynamicObject waiting = payBill(org, 1000L, "cas_payapplybill", apply.getLong("id"), "600");
        waiting.set("iswaitsche", true);
        save(waiting);
        PaySchePayInfo info = info(1L, 0, "600", null);
        info.setSourceBillType("cas_paybill");
        info.setSourceBillId(waiting.getLong("id"));
        info.setSourceEntryId(String.valueOf(entryId(waiting, "entry", 0)));
        info.setStatusConvert(true);

        List<PayRpcResult> results = push(info);

        // There is still exactly one bill with the waiting bill's id. The flag is cleared and the
        // schedule id and settlement type are written onto it.
        assertEquals(1, Store.records("cas_paybill").size());
        assertEquals(waiting.getPkValue(), results.get(0).getPayBillId());
        DynamicObject bill = billOf(results.get(0));
        assertFalse(bill.getBoolean("iswaitsche"));
        assertEquals(1L, bill.getDynamicObjectCollection("entry").get(0).getLong("e_scheid"));
        assertEquals(settleType.getPkValue(), bill.getDynamicObject("settletype").getPkValue());
    }

    @Test
    void pushWithoutAnyBillFailsAndSavesNothing() {
        // The schedule is flagged true in batch B1 but points at a source entry id the test never
        // created. No bill can be built, so the result fails with the service's fixed message and
        // nothing is saved.
        PaySchePayInfo lost = merged(info(1L, 0, "600", null), "B1", true);
        lost.setSourceEntryId("999");

        List<PayRpcResult> results = push(lost);

        assertFalse(results.get(0).isSuccess());
        assertEquals("下推失败", results.get(0).getMessage());
        assertTrue(Store.records("cas_paybill").isEmpty());
    }

    /**
     * Builds a ChargeBackInfo for the only entry of a bill. It is used by both chargeBack and
     * deletePayBill.
     */
    private static ChargeBackInfo back(long scheId, DynamicObject bill, String amount) {
        ChargeBackInfo info = new ChargeBackInfo();
        info.setPayScheId(scheId);
        info.setPayBillIdList(Arrays.asList(bill.getLong("id")));
        info.setPayEntryIdList(Arrays.asList(entryId(bill, "entry", 0)));
        info.setChargeBackAmt(new BigDecimal(amount));
        return info;
    }

    @Test
    void fixLowersThePaymentOfAFixedSchedule() {
        DynamicObject bill = payBill(org, 1000L, "cas_payapplybill", apply.getLong("id"), "600");
        PayScheFixInfo fix = new PayScheFixInfo();
        fix.setPayScheId(1L);
        fix.setPayBillIdList(Arrays.asList(bill.getLong("id")));
        fix.setPayEntryIdList(Arrays.asList(entryId(bill, "entry", 0)));
        // Fixing 150 off a 600 entry leaves the 450 asserted below, and the service writes a
        // record whose optype is fix.
        fix.setFixAmt(new BigDecimal("150"));

        List<PayScheFixResult> results = JSON.parseArray(api.fixPayScheBill(JSON.toJSONString(Arrays.asList(fix))),
                PayScheFixResult.class);

        assertTrue(results.get(0).isSuccess());
        DynamicObject entry = Store.get("cas_paybill", bill.getPkValue()).getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("450").compareTo(entry.getBigDecimal("e_payableamt")));
        assertEquals("fix", Store.records("cas_paysche_record").get(0).getString("optype"));
    }

    @Test
    void chargeBackRunsTheChargeBackOperationOnTheEmptiedBill() {
        DynamicObject bill = payBill(org, 1000L, "cas_payapplybill", apply.getLong("id"), "600");
        // The stub returns an empty result and deletes nothing, so the test checks only the call.
        // Its first argument is the pk array, and the first pk must be the bill.
        Registry.operation("cas_paybill/chargeback", (entity, pks, option) -> new OperationResult());

        // Charging back the full 600 empties the bill's only entry, which comes back in
        // getDeletedPayEntryIds.
        PayRpcResult result = JSON.parseObject(api.chargeBack(JSON.toJSONString(Arrays.asList(back(1L, bill, "600")))),
                PayRpcResult.class);

        assertTrue(result.isSuccess());
        assertEquals(new HashSet<>(Arrays.asList(entryId(bill, "entry", 0))), result.getDeletedPayEntryIds());
        assertEquals(bill.getPkValue(), ((Object[]) Registry.calls("operation/cas_paybill/chargeback").get(0)[0])[0]);
    }

    @Test
    void deleteRemovesEmptiedBillsAndReportsAFailedDelete() {
        DynamicObject saved = payBill(org, 1000L, "cas_payapplybill", apply.getLong("id"), "600");
        DynamicObject audited = payBill(org, 2000L, "cas_payapplybill", apply.getLong("id"), "400");
        // The second bill gets status C. deletePayBill refuses it with a message about saved
        // bills, and its entry keeps 400, so a refused delete also leaves the amount unchanged.
        audited.set("billstatus", "C");
        save(audited);

        PayRpcResult deleted = JSON.parseObject(api.deletePayBill(JSON.toJSONString(Arrays.asList(back(1L, saved, "600")))),
                PayRpcResult.class);
        PayRpcResult refused = JSON.parseObject(api.deletePayBill(JSON.toJSONString(Arrays.asList(back(2L, audited, "400")))),
                PayRpcResult.class);

        assertTrue(deleted.isSuccess());
        assertNull(Store.get("cas_paybill", saved.getPkValue()));
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("only a saved bill can be deleted"));
        assertEquals(0, new BigDecimal("400").compareTo(Store.get("cas_paybill", audited.getPkValue())
                .getDynamicObjectCollection("entry").get(0).getBigDecimal("e_payableamt")));
    }

    @Test
    void partPaymentChecksReadTheApplicationFlag() {
        apply.set("ispartpayment", true);
        save(apply);
        DynamicObject whole = payApply(org, "FKSQ-002", "100");
        whole.set("ispartpayment", false);
        save(whole);

        Map<String, Boolean> expected = new HashMap<>();
        expected.put("FKSQ-001", true);
        expected.put("FKSQ-002", false);
        // FKSQ-404 matches no application. It is left out of the batch map, yet the single-number
        // check at the end returns true for it.
        assertEquals(expected, api.isPartPaymentBySourceBillNos(new HashSet<>(Arrays.asList("FKSQ-001", "FKSQ-002", "FKSQ-404"))));
        assertTrue(api.isPartPaymentBySourceBillNo("FKSQ-001"));
        assertFalse(api.isPartPaymentBySourceBillNo("FKSQ-002"));
        assertTrue(api.isPartPaymentBySourceBillNo("FKSQ-404"));
    }
}
