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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.fi.cas.business.paysche.PayScheFixture;
import kd.fi.cas.business.paysche.bean.ChargeBackInfo;
import kd.fi.cas.business.paysche.bean.PayRpcResult;
import kd.fi.cas.business.paysche.bean.PayScheFixInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixResult;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;

class PayScheRpcApiImplTest {

    private final PayScheRpcApiImpl api = new PayScheRpcApiImpl();
    private DynamicObject org;
    private DynamicObject apply;

    @BeforeEach
    void setUp() {
        PayScheFixture.reset();
        org = base("bos_org", "O1");
        apply = payApply(org, "FKSQ-001", "600", "400");
    }

    private List<PayRpcResult> push(PaySchePayInfo... infos) {
        return JSON.parseArray(api.pushPayBill(JSON.toJSONString(Arrays.asList(infos))), PayRpcResult.class);
    }

    @Test
    void pushMakesOneLinkedPayBillPerSchedule() {
        List<PayRpcResult> results = push(payInfo(1L, apply, "cas_payapplyentry", 0, "500", null),
                payInfo(2L, apply, "cas_payapplyentry", 1, "400", null));

        List<DynamicObject> bills = Store.records("cas_paybill");
        assertEquals(2, bills.size());
        assertEquals(2, results.size());
        for (PayRpcResult result : results) {
            assertTrue(result.isSuccess());
            DynamicObject bill = Store.get("cas_paybill", result.getPayBillId());
            DynamicObject entry = bill.getDynamicObjectCollection("entry").get(0);
            assertEquals(1, bill.getDynamicObjectCollection("entry").size());
            assertEquals(result.getPayBillEntryId().longValue(), entry.getLong("id"));
            assertEquals(entryId(apply, "cas_payapplyentry", result.getScheId() == 1L ? 0 : 1),
                    entry.getLong("e_sourcebillentryid"));
            assertEquals("cas_payapplybill", bill.getString("sourcebilltype"));
        }
    }

    @Test
    void mergedSchedulesOfABatchBecomeOneBill() {
        List<PayRpcResult> results = push(merged(payInfo(1L, apply, "cas_payapplyentry", 0, "600", null), "B1", true),
                merged(payInfo(2L, apply, "cas_payapplyentry", 1, "400", null), "B1", false));

        assertEquals(1, Store.records("cas_paybill").size());
        assertEquals(1, results.stream().map(PayRpcResult::getPayBillId).distinct().count());
        assertEquals(2, results.stream().map(PayRpcResult::getPayBillEntryId).distinct().count());
    }

    @Test
    void scheduleWithFundAndDraftAmountsGetsTwoBills() {
        List<PayRpcResult> results = push(payInfo(1L, apply, "cas_payapplyentry", 0, "300", "300"));

        assertEquals(2, Store.records("cas_paybill").size());
        assertEquals(2, results.stream().filter(PayRpcResult::isSuccess).map(PayRpcResult::getPayBillId).distinct().count());
    }

    @Test
    void pushWithoutAnyBillFailsAndSavesNothing() {
        PaySchePayInfo lost = merged(payInfo(1L, apply, "cas_payapplyentry", 0, "600", null), "B1", true);
        lost.setSourceEntryId("999");

        List<PayRpcResult> results = push(lost);

        assertFalse(results.get(0).isSuccess());
        assertEquals("下推失败", results.get(0).getMessage());
        assertTrue(Store.records("cas_paybill").isEmpty());
    }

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
        Registry.operation("cas_paybill/chargeback", (entity, pks, option) -> new OperationResult());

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
        assertEquals(expected, api.isPartPaymentBySourceBillNos(new HashSet<>(Arrays.asList("FKSQ-001", "FKSQ-002", "FKSQ-404"))));
        assertTrue(api.isPartPaymentBySourceBillNo("FKSQ-001"));
        assertFalse(api.isPartPaymentBySourceBillNo("FKSQ-002"));
        assertTrue(api.isPartPaymentBySourceBillNo("FKSQ-404"));
    }
}
