/*
 * PayScheHelper as the payment and schedule operations call it: waiting payment bills lowered by
 * schedule bills, schedules synchronised through the schedule module, draft locks sent to the draft
 * module, and the waiting-for-schedule flag of new payment bills from the psd001 parameter.
 */
package kd.fi.cas.business.paysche;

import static kd.fi.cas.business.paysche.PayScheFixture.base;
import static kd.fi.cas.business.paysche.PayScheFixture.payBill;
import static kd.fi.cas.business.paysche.PayScheFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;

/**
 * Calls PayScheHelper directly and reads its effects from the store and from the recorded service
 * calls. Each test starts from a reset fixture with org O1.
 */
class PayScheHelperTest {

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        PayScheFixture.reset();
        org = base("bos_org", "O1");
    }

    /**
     * Marks a bill as waiting for schedule, with a CNY base currency of two decimals and rate 2.
     * The local amount is then twice the payable amount.
     */
    private static DynamicObject waiting(DynamicObject bill) {
        DynamicObject currency = base("bd_currency", "CNY");
        currency.set("amtprecision", 2);
        save(currency);
        bill.set("iswaitsche", true);
        bill.set("basecurrency", currency);
        bill.set("exchangerate", new BigDecimal("2"));
        return save(bill);
    }

    /**
     * A schedule with amount 600, draft 400 and apply 250. It has one entry per payment bill,
     * pointing at that bill's first entry.
     */
    private static DynamicObject scheduleBill(long id, String status, DynamicObject... payBills) {
        DynamicObject sche = BusinessDataServiceHelper.newDynamicObject("psd_schedulebill");
        sche.set("id", id);
        sche.set("schedulstatus", status);
        sche.set("amount", new BigDecimal("600"));
        sche.set("draftamt", new BigDecimal("400"));
        sche.set("applyamt", new BigDecimal("250"));
        for (DynamicObject payBill : payBills) {
            DynamicObject entry = sche.getDynamicObjectCollection("entrys").addNew();
            entry.set("e_billtype", "schebill");
            entry.set("e_payid", payBill.getString("id"));
            entry.set("e_payentryid", payBill.getDynamicObjectCollection("entry").get(0).getString("id"));
        }
        return sche;
    }

    @Test
    void writeBackPayBillLowersNewestWaitingBillFirstAndDeletesEmptiedOnes() {
        // The older bill (created at 1000) pays 500, the newer (created at 2000) pays 700.
        DynamicObject older = waiting(payBill(org, 1000L, "ap_payapply", 7L, "500"));
        DynamicObject newer = waiting(payBill(org, 2000L, "ap_payapply", 8L, "700"));

        // The schedule takes 600 + 400 = 1000. The newer bill loses all 700 and is deleted. The
        // remaining 300 comes from the older bill, leaving 200, or 400.00 in local amount at rate
        // 2.
        Map<Long, List<String>> deleted = PayScheHelper.writeBackPayBill(
                new DynamicObject[]{scheduleBill(55L, "paying", older, newer)});

        String newerEntryId = newer.getDynamicObjectCollection("entry").get(0).getString("id");
        // The result maps schedule id 55 to the ids of the entries that were emptied.
        assertEquals(Collections.singletonList(newerEntryId), deleted.get(55L));
        assertNull(Store.get("cas_paybill", newer.getPkValue()));
        DynamicObject left = Store.get("cas_paybill", older.getPkValue());
        DynamicObject entry = left.getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("200").compareTo(entry.getBigDecimal("e_payableamt")));
        assertEquals(0, new BigDecimal("400.00").compareTo(entry.getBigDecimal("e_localamt")));
        assertEquals(0, new BigDecimal("200").compareTo(left.getBigDecimal("actpayamt")));
        // The lowered bill is saved with option isSchePush set to "true".
        assertEquals("true", ((OperateOption) Registry.calls("operation/cas_paybill/save").get(0)[1]).getVariableValue("isSchePush"));
    }

    @Test
    void chargedBackScheduleTakesOnlyItsApplyAmount() {
        DynamicObject bill = waiting(payBill(org, 1000L, "ap_payapply", 7L, "700"));

        // A charged-back schedule ("yetchargeback") takes only its apply amount: 700 - 250 = 450.
        PayScheHelper.writeBackPayBill(new DynamicObject[]{scheduleBill(56L, "yetchargeback", bill)});

        DynamicObject entry = Store.get("cas_paybill", bill.getPkValue()).getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("450").compareTo(entry.getBigDecimal("e_payableamt")));
    }

    @Test
    void synPayScheCallsTheNamedMethodForSchedulesOfTheBillsAndTheirSourcePayBills() {
        DynamicObject bill = payBill(org, 1000L, "cas_paybill", 77L, "100");
        bill.set("applyorg", org);
        bill.set("billstatus", "C");
        // This bill's source is payment bill 77. The registered lookup answers schedule 901 only
        // when it is asked about 77.
        Registry.service("tmc", "psd", "tmcPayScheService", "getSchePayBills",
                args -> ((Set<?>) args[0]).contains(77L) ? new HashSet<>(Arrays.asList(901L)) : new HashSet<>());

        PayScheHelper.synPaySche(new DynamicObject[]{bill}, "synPayAmount");

        Set<?> asked = (Set<?>) Registry.calls("tmc/psd/tmcPayScheService/getSchePayBills").get(0)[0];
        // The lookup is asked with both the bill's own id and its source payment bill id.
        assertEquals(new HashSet<>(Arrays.asList(bill.getLong("id"), 77L)), asked);
        // The named method receives JSON holding the found schedule ids and the bill status "C".
        JSONObject params = JSON.parseObject((String) Registry.calls("tmc/psd/tmcPayScheService/synPayAmount").get(0)[0]);
        assertEquals("[901]", params.getString("payBillIds"));
        assertEquals("C", params.getString("status"));
    }

    @Test
    void synPayScheWithoutLinkedSchedulesCallsNothingMore() {
        // With an application as source, the lookup is still made once, but the named method is
        // never called.
        PayScheHelper.synPaySche(new DynamicObject[]{payBill(org, 1000L, "ap_payapply", 7L, "100")}, "synPayAmount");

        assertEquals(1, Registry.calls("tmc/psd/tmcPayScheService/getSchePayBills").size());
        assertTrue(Registry.calls("tmc/psd/tmcPayScheService/synPayAmount").isEmpty());
    }

    @Test
    void draftLocksGoToTheDraftModuleOnlyWhenABillIsNamedButReleaseAlwaysSends() {
        DraftLockInfo empty = new DraftLockInfo();
        empty.setSourceBillType("cas_paybill");
        DraftLockInfo locking = new DraftLockInfo();
        locking.setLockBillIdList(new ArrayList<>(Arrays.asList(3L, 4L)));

        // The first change call has only a lock info with no bill ids and sends nothing. The
        // release call sends even that info. The last change call sends both infos together as one
        // JSON array of two.
        PayScheHelper.changeDraftLock(Collections.singletonList(empty));
        PayScheHelper.releaseOrLockDraft(Collections.singletonList(empty));
        PayScheHelper.changeDraftLock(Arrays.asList(empty, locking));

        List<Object[]> changes = Registry.calls("tmc/cdm/LockDraftService/changeBillLockInfo");
        assertEquals(1, changes.size());
        assertEquals(2, JSON.parseArray((String) changes.get(0)[0]).size());
        assertEquals(1, Registry.calls("tmc/cdm/LockDraftService/lockOrReleaseBill").size());
    }

    @Test
    void initIsWaitScheFollowsThePsdParameterForNewBillsOnly() {
        // psd001 is set to true for org O1 only.
        DynamicObject other = base("bos_org", "O2");
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_sysparameter");
        param.set("appid", "psd");
        param.set("orgid", org.getLong("id"));
        param.set("key", "psd001");
        param.set("value", Boolean.TRUE);
        save(param);
        DynamicObject fresh = newBill(org, "ap_payapply");
        DynamicObject otherOrg = newBill(other, "ap_payapply");
        DynamicObject excluded = newBill(org, "cas_paybill");
        DynamicObject stored = payBill(org, 1000L, "ap_payapply", 7L, "100");
        stored.set("iswaitsche", true);
        save(stored);
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "cas_paybill");

        // New bills take the flag only when their org has psd001 and their source is not a payment
        // bill. The loaded stored bill keeps its true flag.
        PayScheHelper.initIsWaitSche(Arrays.asList(fresh, otherOrg, excluded, loaded), OperateOption.create());
        DynamicObject fromSchedule = newBill(org, "ap_payapply");
        OperateOption schePush = OperateOption.create();
        schePush.setVariableValue("isSchePush", "true");
        // A bill pushed from a schedule (isSchePush "true") stays not waiting, even under O1.
        PayScheHelper.initIsWaitSche(Collections.singletonList(fromSchedule), schePush);

        assertTrue(fresh.getBoolean("iswaitsche"));
        assertFalse(otherOrg.getBoolean("iswaitsche"));
        assertFalse(excluded.getBoolean("iswaitsche"));
        assertTrue(loaded.getBoolean("iswaitsche"));
        assertFalse(fromSchedule.getBoolean("iswaitsche"));
    }

    private static DynamicObject newBill(DynamicObject org, String sourceType) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("org", org);
        bill.set("sourcebilltype", sourceType);
        return bill;
    }
}
