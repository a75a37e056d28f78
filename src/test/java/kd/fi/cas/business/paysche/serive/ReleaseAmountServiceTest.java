/*
 * ReleaseAmountService as the schedule service runs it: amounts taken back newest bill first with a
 * release record per deduction, emptied entries and bills dropped and the operation run on the
 * emptied bills, all in one transaction; then the methods that act on the state it keeps.
 */
package kd.fi.cas.business.paysche.serive;

import static kd.fi.cas.business.paysche.PayScheFixture.base;
import static kd.fi.cas.business.paysche.PayScheFixture.payBill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.fi.cas.business.paysche.PayScheFixture;
import kd.fi.cas.business.paysche.bean.ReleaseAmtInfo;
import kd.fi.cas.enums.PayScheOpType;
import kd.fi.cas.helper.MutexServiceHelper;

class ReleaseAmountServiceTest {

    private DynamicObject older;
    private DynamicObject newer;
    private DynamicObject single;

    @BeforeEach
    void setUp() {
        PayScheFixture.reset();
        DynamicObject org = base("bos_org", "O1");
        // The long argument differs per bill, and newer, built with 2000, is drawn before older.
        // older has one entry of 60, newer has entries of 100 and 80, and single has one of 40.
        older = payBill(org, 1000L, "ap_payapply", 7L, "60");
        newer = payBill(org, 2000L, "ap_payapply", 8L, "100", "80");
        single = payBill(org, 3000L, "ap_payapply", 9L, "40");
    }

    private static List<Long> entryIds(DynamicObject... bills) {
        return Arrays.stream(bills).flatMap(b -> b.getDynamicObjectCollection("entry").stream())
                .map(e -> e.getLong("id")).collect(Collectors.toList());
    }

    /**
     * batchPayId is derived from scheId (1 gives 10), so each info has its own batch. The entry
     * list takes every entry of the given bills.
     */
    private static ReleaseAmtInfo info(long scheId, String amount, DynamicObject... bills) {
        ReleaseAmtInfo info = new ReleaseAmtInfo();
        info.setPayScheId(scheId);
        info.setBatchPayId(scheId * 10);
        info.setPayBillIdList(Arrays.stream(bills).map(b -> b.getLong("id")).collect(Collectors.toList()));
        info.setPayEntryIdList(entryIds(bills));
        info.setReleaseAmt(new BigDecimal(amount));
        return info;
    }

    private static List<DynamicObject> load(DynamicObject... bills) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Loads each bill by pk as the input the service works on.
            out.add(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_paybill"));
        }
        return out;
    }

    private static BigDecimal payable(DynamicObject bill, int row) {
        return Store.get("cas_paybill", bill.getPkValue()).getDynamicObjectCollection("entry").get(row).getBigDecimal("e_payableamt");
    }

    @Test
    void releaseTakesNewestFirstRecordsEachDeductionAndDeletesEmptiedBills() {
        // Trace: schedule 1 takes 150 from newer first. Its 100 entry is emptied and dropped
        // (record 1:100), then 50 comes off the 80 entry, leaving 30, which also becomes
        // actpayamt. older's 60 is untouched. Schedule 2's 40 empties single, which is deleted.
        ReleaseAmountService service = new ReleaseAmountService(load(older, newer, single),
                Arrays.asList(info(1L, "150", older, newer), info(2L, "40", single)), PayScheOpType.DELETE);

        service.releaseAmt();

        assertEquals(1, Store.get("cas_paybill", newer.getPkValue()).getDynamicObjectCollection("entry").size());
        assertEquals(0, new BigDecimal("30").compareTo(payable(newer, 0)));
        assertEquals(0, new BigDecimal("30").compareTo(Store.get("cas_paybill", newer.getPkValue()).getBigDecimal("actpayamt")));
        assertEquals(0, new BigDecimal("60").compareTo(payable(older, 0)));
        assertNull(Store.get("cas_paybill", single.getPkValue()));
        List<String> records = Store.records("cas_paysche_record").stream()
                .map(r -> r.getLong("payscheid") + ":" + r.getBigDecimal("payamount").stripTrailingZeros().toPlainString()
                        + ":" + r.getString("optype")).collect(Collectors.toList());
        assertEquals(Arrays.asList("1:100:delete", "1:50:delete", "2:40:delete"), records);
        // The deleted-entry set holds newer's dropped 100 entry and single's only entry.
        assertEquals(new java.util.HashSet<>(Arrays.asList(entryIds(newer).get(0), entryIds(single).get(0))),
                service.getDeletedPayEntryIdSet());
        // The second argument of the recorded delete call is the OperateOption the service passes,
        // carrying the schedule markers and a reason.
        OperateOption delete = (OperateOption) Registry.calls("operation/cas_paybill/delete").get(0)[1];
        assertEquals("true", delete.getVariableValue("isdelbypaysche"));
        assertEquals("delete", delete.getVariableValue("payScheOPType"));
        assertEquals("排程单删除", delete.getVariableValue("reason"));
    }

    @Test
    void failedOperationOnEmptiedBillsUndoesTheWholeRelease() {
        // The test registers no chargeback operation for BACK and expects releaseAmt to throw. The
        // asserts below show the 30 taken from newer, the deleted single bill, the records and the
        // deleted-entry set all undone.
        ReleaseAmountService service = new ReleaseAmountService(load(newer, single),
                Arrays.asList(info(1L, "30", newer), info(2L, "40", single)), PayScheOpType.BACK);

        assertThrows(KDBizException.class, service::releaseAmt);

        assertEquals(0, new BigDecimal("100").compareTo(payable(newer, 0)));
        assertNotNull(Store.get("cas_paybill", single.getPkValue()));
        assertTrue(Store.records("cas_paysche_record").isEmpty());
        assertTrue(service.getDeletedPayEntryIdSet().isEmpty());
    }

    @Test
    void payingCallerDeletesEmptiedBillsLaterAndReleasesTheirWriteBackLocks() {
        // The stub deletes each pk it receives, so the bill disappears only when the chargeback
        // actually runs.
        Registry.operation("cas_paybill/chargeback", (entity, pks, option) -> {
            Arrays.stream(pks).forEach(pk -> Store.delete(entity, pk));
            return new kd.bos.entity.operate.result.OperationResult();
        });
        // Takes the write-back lock on id 9, single's source, so the last assert can show that
        // releaseWriteBackLock gives it up.
        MutexServiceHelper.batchRequest(Collections.singletonList("9"), "ap_payapply", "writeback");
        ReleaseAmtInfo info = info(2L, "40", single);
        info.setBackReason("供应商退回");
        ReleaseAmountService service = new ReleaseAmountService(load(single), Collections.singletonList(info), PayScheOpType.BACK);

        // With true, the emptied bill survives releaseAmt and is removed only by doDelOldPayBills.
        // releaseWriteBackLock comes after that.
        service.releaseAmt(true);
        assertNotNull(Store.get("cas_paybill", single.getPkValue()));
        assertTrue(service.doDelOldPayBills().isSuccess());
        service.releaseWriteBackLock();

        assertNull(Store.get("cas_paybill", single.getPkValue()));
        // The backReason set on the info arrives as the reason option of the chargeback call.
        assertEquals("供应商退回", ((OperateOption) Registry.calls("operation/cas_paybill/chargeback").get(0)[1]).getVariableValue("reason"));
        assertTrue(MutexServiceHelper.getLockInfo("9", "ap_payapply", "writeback").isEmpty());
    }

    @Test
    void rollbackReleaseAmtRestoresTheAmountsAndDroppedEntries() {
        // Releasing 150 from 100 and 80 drops the 100 entry and leaves 30 on the other. Rollback
        // must put the dropped entry back and restore 80.
        ReleaseAmountService service = new ReleaseAmountService(load(newer),
                Collections.singletonList(info(1L, "150", newer)), PayScheOpType.FIX);
        service.releaseAmt();

        service.rollbackReleaseAmt();

        DynamicObject restored = Store.get("cas_paybill", newer.getPkValue());
        List<String> amounts = restored.getDynamicObjectCollection("entry").stream()
                .map(e -> e.getBigDecimal("e_payableamt").stripTrailingZeros().toPlainString()).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("100", "80"), amounts);
        assertEquals(Collections.singleton(1L), service.getReleaseAmountPayScheIdSet());
    }

    @Test
    void rollbackAfterTwoReleasesFromOneEntryRestoresItsOriginalAmount() {
        // Schedules 1 and 2 take 30 then 20 from newer's first entry, which goes from 100 to 70 to
        // 50. Rollback must end at the original 100, not at the 70 between the two releases.
        ReleaseAmountService service = new ReleaseAmountService(load(newer),
                Arrays.asList(info(1L, "30", newer), info(2L, "20", newer)), PayScheOpType.FIX);
        service.releaseAmt();

        service.rollbackReleaseAmt();

        assertEquals(0, new BigDecimal("100").compareTo(payable(newer, 0)));
    }
}
