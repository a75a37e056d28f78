/*
 * The eventual-consistency services as the host runs them: receipts written back to receivables,
 * settlement numbers written back to payment bills, and the retired refund service.
 */
package kd.fi.cas.business.service;

import static kd.fi.cas.business.writeback.WriteBackFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.fi.cas.business.pojo.RecParam;
import kd.fi.cas.business.writeback.WriteBackFixture;

/**
 * Registers handlers for the receivables services before each test, runs the receipt and
 * settlement-number services, and checks which calls reached receivables and what was written.
 */
class WriteBackTxServicesTest {

    /**
     * Each entry holds the called method name and its first argument, in call order; it is filled
     * by the handlers registered in setUp.
     */
    private final List<Object[]> arCalls = new ArrayList<>();

    @BeforeEach
    void setUp() {
        WriteBackFixture.reset();
        // The four receivables entry points the receipt service may call; RecBillListener offers
        // three of them.
        for (String[] s : new String[][]{{"ReceiptClaimSetlleService", "settle"}, {"RecBillListener", "rec"},
                {"RecBillListener", "rec4InfoChange"}, {"RecBillListener", "unrec"}}) {
            // The method name rather than the service name is recorded, since three methods share
            // RecBillListener.
            Registry.service("fi", "ar", s[0], s[1], args -> arCalls.add(new Object[]{s[1], args[0]}));
        }
    }

    /**
     * Builds and saves a receipt with one entry: the claim flag, the core bill type and id, a
     * fixed entry id 556 and a receivable of 80. It returns the new pk as a long.
     */
    private static long rec(String source, String hot, boolean claim, String coreType, String coreId) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        bill.set("sourcebilltype", source);
        bill.set("hotaccount", hot);
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        // The org is saved first so the entry's settle-org reference points at a stored record
        // with a pk.
        save(org);
        DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
        entry.set("claimcomtrol", claim);
        entry.set("e_corebilltype", coreType);
        entry.set("e_corebillid", coreId);
        entry.set("e_corebillentryid", 556L);
        entry.set("e_receivableamt", new BigDecimal("80"));
        entry.set("e_settleorg", org);
        return (Long) save(bill).getPkValue();
    }

    private static RecParam param(String operate, Long... ids) {
        RecParam param = new RecParam();
        // The ids are copied into an ArrayList, which, unlike Arrays.asList, accepts adds and
        // removes.
        param.setIds(new ArrayList<>(Arrays.asList(ids)));
        param.setOperate(operate);
        return param;
    }

    @Test
    void receiptsSettleThenWriteBackThenUpdateHotBills() throws Exception {
        // claimed comes from the claim center, is not hot, has claim control and a core receivable
        // with id "555"; hotClaimed is the same but hot; hot and plain are not claimed, and
        // plain's core bill is a sales order.
        long claimed = rec("cas_claimcenterbill", "", true, "ar_finarbill", "555");
        long hotClaimed = rec("cas_claimcenterbill", "2", true, "ar_finarbill", "555");
        long hot = rec("cas_paybill", "2", false, "ar_finarbill", "");
        long plain = rec("cas_paybill", "", false, "sm_salorder", "");

        CommonDtxResponse response = (CommonDtxResponse) new BatchWriteRecTxService()
                .execute(param("rec", claimed, hotClaimed, hot, plain), null);

        // Settlement runs first, then the plain write-back, then the info-change write-back.
        assertEquals(Arrays.asList("settle", "rec", "rec4InfoChange"), Arrays.asList(arCalls.stream().map(c -> c[0]).toArray()));
        Map<?, ?> settle = (Map<?, ?>) ((List<?>) arCalls.get(0)[1]).get(0);
        assertEquals(claimed, settle.get("recbillid"));
        // The core bill id, stored as the text "555", reaches settlement as the long 555.
        assertEquals(555L, settle.get("corebillid"));
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) settle.get("receivableamt")));
        assertEquals(Boolean.TRUE, settle.get("needbuildjournal"));
        // rec gets only the receipts that are not hot, in their given order.
        assertEquals(Arrays.asList(claimed, plain), arCalls.get(1)[1]);
        // The hot receipts go to rec4InfoChange, compared as sets because their order is not
        // checked.
        assertEquals(new HashSet<>(Arrays.asList(hotClaimed, hot)), new HashSet<>((List<?>) arCalls.get(2)[1]));
        // The response reports the receipts that are not hot as a set.
        assertEquals(new HashSet<>(Arrays.asList(claimed, plain)), response.get("recIdList"));
    }

    @Test
    void otherOperationsWriteEveryReceiptBack() throws Exception {
        long hot = rec("cas_paybill", "2", false, "ar_finarbill", "");

        // Any operation other than "rec" sends every receipt to one call, hot or not, and the
        // service returns null.
        assertNull(new BatchWriteRecTxService().execute(param("unrec", hot), null));
        assertEquals(1, arCalls.size());
        assertEquals(Arrays.asList(hot), arCalls.get(0)[1]);
    }

    @Test
    void settlementNumbersAreWrittenToPayBills() {
        DynamicObject payBill = save(BusinessDataServiceHelper.newDynamicObject("cas_paybill"));
        DynamicObject other = save(BusinessDataServiceHelper.newDynamicObject("cas_paybill"));
        Map<Long, String> numbers = new HashMap<>();
        numbers.put((Long) payBill.getPkValue(), "JS-001");
        // No bill has pk 4242, and that number is skipped without failing the run.
        numbers.put(4242L, "JS-404");
        CommonParam param = new CommonParam();
        param.put("payBillMap", numbers);

        // By the time register returns, the settlement number has already been written.
        ECGlobalSession.register("fi", "cas", "PayBillSettleNumberWriteBackService", param, null, "");

        assertEquals("JS-001", Store.get("cas_paybill", payBill.getPkValue()).getString("settletnumber"));
        // A bill that is missing from the map keeps its empty settlement number.
        assertEquals("", Store.get("cas_paybill", other.getPkValue()).getString("settletnumber"));
        // The transaction is marked done exactly once.
        assertEquals(1, Registry.calls("kdtx/done").size());
    }

    @Test
    void retiredRefundServiceAnswersNull() throws Exception {
        // The refund service does nothing and answers null even for an empty parameter.
        assertNull(new RefundAndRenoteTxService().execute(new CommonParam(), null));
    }
}
