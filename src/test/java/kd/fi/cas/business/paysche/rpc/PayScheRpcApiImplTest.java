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
import static kd.fi.cas.business.paysche.PayScheFixture.payInfo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.fi.cas.business.paysche.PayScheFixture;
import kd.fi.cas.business.paysche.bean.PayRpcResult;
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
}
