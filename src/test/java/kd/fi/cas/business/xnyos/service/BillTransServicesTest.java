/*
 * The transfer services behind the licence check, on bills of the two tenants: the transfer itself
 * (synchronous and asynchronous), the operation API the receiver answers, the source / target
 * mapping of the links, and the check of sent bills against their copies and of payment.
 */
package kd.fi.cas.business.xnyos.service;

import static kd.fi.cas.business.xnyos.XnyosFixture.MAIN;
import static kd.fi.cas.business.xnyos.XnyosFixture.SUB;
import static kd.fi.cas.business.xnyos.XnyosFixture.bill;
import static kd.fi.cas.business.xnyos.XnyosFixture.in;
import static kd.fi.cas.business.xnyos.XnyosFixture.save;
import static kd.fi.cas.business.xnyos.XnyosFixture.setting;
import static kd.fi.cas.business.xnyos.XnyosFixture.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.ctbotp.service.CtBillPushServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.fi.cas.business.xnyos.XnyosFixture;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;

/**
 * Each case sets up bills and settings in MAIN or SUB with the fixture and calls the service
 * inside the tenant it serves. Pushes go to SUB, and results are read from each tenant's own
 * store.
 */
class BillTransServicesTest {

    @BeforeEach
    void setUp() {
        XnyosFixture.reset();
    }

    /**
     * Loads by id in whichever tenant is current.
     */
    private static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Pushes one bill straight through the push helper, without the transfer service, and returns
     * the id of its SUB copy found by transbillid. If no copy was saved, target returns null and
     * this throws.
     */
    private static Long pushToSub(String entity, DynamicObject bill) {
        CtBillPushServiceHelper.push("rule", MAIN, SUB, entity, entity, Collections.singletonList((Long) bill.getPkValue()));
        return in(SUB, () -> (Long) target(entity, bill.getPkValue()).getPkValue());
    }

    @Test
    void transferPushesToTheOrgsTenantAndRunsItsOperationThere() {
        // A synchronous setting whose submit row pushes and runs submit on the copy.
        setting("cas_paybill", true, false, new Object[]{"submit", false, true, "submit"});
        DynamicObject toSub = save(bill("cas_paybill", XnyosFixture.subOrg, "P1", "B"));
        DynamicObject own = save(bill("cas_paybill", XnyosFixture.mainOrg, "P2", "B"));
        BillTransSetEntity set = BillTransSetService.getInstance().getBillTransSetEntity("submit", "cas_paybill", false);

        // Only the bill whose org belongs to SUB is pushed. The fixture ties mainOrg to no other
        // tenant, so own stays in MAIN.
        BillTransDoXnyos.getInstance().transferLicensed(set, new DynamicObject[]{toSub, own}, false);

        assertEquals("B", in(SUB, () -> target("cas_paybill", toSub.getPkValue()).getString("billstatus")));
        assertNull(in(SUB, () -> target("cas_paybill", own.getPkValue())));
        // MAIN's log holds one push entry and then one submit entry, each with status "1", for the
        // single bill sent.
        assertEquals(Arrays.asList("push:1", "submit:1"), Store.records("cas_billtranslog").stream()
                .map(r -> r.getString("opkey") + ":" + r.getString("status")).collect(Collectors.toList()));
    }

    @Test
    void asynchronousTransferRunsWhenTheTransactionCommitsAndOnlyValidatingSettingNever() {
        // An asynchronous setting: audit pushes, and save pushes too but has onlyvalid set.
        setting("cas_paybill", true, true, new Object[]{"audit", false, true, ""}, new Object[]{"save", true, true, ""});
        DynamicObject toSub = save(bill("cas_paybill", XnyosFixture.subOrg, "P1", "C"));
        DynamicObject[] bills = {toSub};

        // The save row is only validating, so nothing is sent, even outside a transaction.
        BillTransDoXnyos.getInstance().transferLicensed(
                BillTransSetService.getInstance().getBillTransSetEntity("save", "cas_paybill", false), bills, false);
        // unaudit has no row in the setting, so nothing is sent.
        BillTransDoXnyos.getInstance().transferLicensed(
                BillTransSetService.getInstance().getBillTransSetEntity("unaudit", "cas_paybill", false), bills, false);
        // Inside an open transaction the asynchronous push waits; closing the handle at the end of
        // the block ends the transaction.
        try (TXHandle tx = TX.required()) {
            BillTransDoXnyos.getInstance().transferLicensed(
                    BillTransSetService.getInstance().getBillTransSetEntity("audit", "cas_paybill", false), bills, false);
            assertNull(in(SUB, () -> target("cas_paybill", toSub.getPkValue())));
        }
        // After the block the copy exists in SUB, saved with status "A".
        assertEquals("A", in(SUB, () -> target("cas_paybill", toSub.getPkValue()).getString("billstatus")));
    }

    @Test
    void operationApiRunsWhitelistedOperationOnBillsInTheRightStatus() {
        // Both bills are in SUB, which answers the API; submitted is in status B, and saved is in
        // A with matchflag "1".
        DynamicObject submitted = in(SUB, () -> save(bill("cas_paybill", XnyosFixture.subOrgInSub, "S1", "B")));
        DynamicObject saved = bill("cas_paybill", XnyosFixture.subOrgInSub, "S2", "A");
        saved.set("matchflag", "1");
        in(SUB, () -> save(saved));
        List<Long> ids = Arrays.asList((Long) submitted.getPkValue(), (Long) saved.getPkValue());

        CustomApiResult<?> result = in(SUB, () -> BillTransDoOpApiImpl.doOp("cas_paybill", "audit", ids));

        assertTrue(result.getStatus());
        // The data lists only the bills the operation ran on. The saved bill in A is left out, and
        // the result still succeeds.
        assertEquals(Collections.singletonList(submitted.getPkValue()), result.getData());
        assertEquals("C", in(SUB, () -> load("cas_paybill", submitted.getPkValue())).getString("billstatus"));
        // Afterwards the audited bill carries matchflag "0", while the skipped one keeps its "1".
        assertEquals("0", in(SUB, () -> load("cas_paybill", submitted.getPkValue())).getString("matchflag"));
        assertEquals("A", in(SUB, () -> load("cas_paybill", saved.getPkValue())).getString("billstatus"));
        assertEquals("1", in(SUB, () -> load("cas_paybill", saved.getPkValue())).getString("matchflag"));
    }

    @Test
    void operationApiRefusesFormsOffTheWhitelistAndLogsFailedBills() {
        DynamicObject audited = in(SUB, () -> save(bill("cas_paybill", XnyosFixture.subOrgInSub, "S1", "C")));

        // Called in MAIN: the form key bd_supplier is refused and named in the message.
        CustomApiResult<?> refused = BillTransDoOpApiImpl.doOp("bd_supplier", "audit", Collections.singletonList(1L));
        // pay fails on a bill that is already in status C.
        CustomApiResult<?> failed = in(SUB, () -> BillTransDoOpApiImpl.doOp("cas_paybill", "pay",
                Collections.singletonList((Long) audited.getPkValue())));

        assertFalse(refused.getStatus());
        assertTrue(refused.getMessage().contains("bd_supplier"));
        assertFalse(failed.getStatus());
        // The failure is logged in SUB with the bill's id and status "0", where successful steps
        // elsewhere log "1".
        DynamicObject log = in(SUB, () -> Store.records("cas_billtranslog").get(0));
        assertEquals(audited.getPkValue(), log.getLong("billid"));
        assertEquals("0", log.getString("status"));
    }

    @Test
    void linksMapSourceToTargetOnTheSourceSideAndBackOnTheTarget() {
        // A synchronous cas_paybill setting with no rows is saved in MAIN.
        setting("cas_paybill", true, false);
        DynamicObject pay = save(bill("cas_paybill", XnyosFixture.subOrg, "P1", "C"));
        Long targetId = pushToSub("cas_paybill", pay);
        List<Long> src = Collections.singletonList((Long) pay.getPkValue());

        Map<Long, Long> down = BillTransReleationUtil.getSrcTargetBills("cas_paybill", MAIN, SUB, src);
        // Called in SUB with no target tenant, the given ids are read as targets and mapped back
        // to their MAIN sources.
        Map<Long, Long> up = in(SUB, () -> BillTransReleationUtil.getSrcTargetBills("cas_paybill", SUB, null,
                Collections.singletonList(targetId)));

        assertEquals(Collections.singletonMap(pay.getPkValue(), targetId), down);
        assertEquals(Collections.singletonMap(targetId, pay.getPkValue()), up);
        // MAIN to MAIN has no links, so the map is empty rather than null.
        assertTrue(BillTransReleationUtil.getSrcTargetBills("cas_paybill", MAIN, MAIN, src).isEmpty());
    }

    @Test
    void statusCheckRecordsEachMismatchAndClearsOnlyFormsWithoutOne() {
        setting("cas_paybill", true, false);
        setting("cas_recbill", true, false);
        Map<String, DynamicObject> bills = new HashMap<>();
        // Four payment bills in C, each marked "3" as sent; "unsent" will not be pushed, and
        // "gone" will lose its copy.
        for (String no : new String[]{"same", "differs", "unsent", "gone"}) {
            DynamicObject pay = bill("cas_paybill", XnyosFixture.subOrg, no, "C");
            pay.set("transstatus", "3");
            bills.put(no, save(pay));
        }
        DynamicObject rec = bill("cas_recbill", XnyosFixture.subOrg, "R1", "A");
        rec.set("transstatus", "3");
        rec.set("payertype", "other");
        save(rec);
        Long same = pushToSub("cas_paybill", bills.get("same"));
        pushToSub("cas_paybill", bills.get("differs"));
        Long gone = pushToSub("cas_paybill", bills.get("gone"));
        pushToSub("cas_recbill", rec);
        in(SUB, () -> {
            DynamicObject t = load("cas_paybill", same);
            // Lower-case "c" against the source's "C" produces no record, so the comparison treats
            // them as equal.
            t.set("billstatus", "c");
            save(t);
            // A source whose copy was deleted also gets no record.
            Store.delete("cas_paybill", gone);
            return null;
        });

        // Returns false because at least one mismatch was recorded.
        assertFalse(BillTransCheckService.getInstance().checkSrcTargetStatus(null));

        // Keyed by source bill number, with the value "source>target" status; an unsent bill has
        // an empty target status.
        Map<String, String> checks = Store.records("cas_billtranscheck").stream().collect(Collectors.toMap(
                c -> c.getString("srcbillno"), c -> c.getString("srcstatus") + ">" + c.getString("targstatus")));
        Map<String, String> expected = new HashMap<>();
        expected.put("differs", "C>A");
        expected.put("unsent", "C>");
        assertEquals(expected, checks);
        // "same" matched, yet it keeps "3": another payment bill of its form mismatched, so that
        // form is not cleared.
        assertEquals("3", load("cas_paybill", bills.get("same").getPkValue()).getString("transstatus"));
        // The receipt form had no mismatch, so its bill is cleared to "1".
        assertEquals("1", load("cas_recbill", rec.getPkValue()).getString("transstatus"));
        // In SUB, which sent nothing, the check finds no mismatch and returns true.
        assertTrue(in(SUB, () -> BillTransCheckService.getInstance().checkSrcTargetStatus(null)));
    }

    @Test
    void cashInitCheckComparesTheInitStatusOnBothSides() {
        setting("cas_cashmgtinit", true, false);
        // Cash-init records are compared by isfinishinit, as the recorded "1>0" below shows, not
        // by billstatus.
        DynamicObject same = XnyosFixture.rec("cas_cashmgtinit", "org", XnyosFixture.subOrg, "billno", "same",
                "isfinishinit", true, "transstatus", "3");
        DynamicObject differs = XnyosFixture.rec("cas_cashmgtinit", "org", XnyosFixture.subOrg, "billno", "differs",
                "isfinishinit", true, "transstatus", "3");
        pushToSub("cas_cashmgtinit", same);
        Long changed = pushToSub("cas_cashmgtinit", differs);
        in(SUB, () -> {
            DynamicObject t = load("cas_cashmgtinit", changed);
            t.set("isfinishinit", false);
            return save(t);
        });

        assertFalse(BillTransCheckService.getInstance().checkSrcTargetStatus(null));

        // true on the source and false on the changed copy are recorded as "1" and "0"; the
        // matching pair leaves no record.
        assertEquals(Collections.singletonList("differs:1>0"), Store.records("cas_billtranscheck").stream()
                .map(c -> c.getString("srcbillno") + ":" + c.getString("srcstatus") + ">" + c.getString("targstatus"))
                .collect(Collectors.toList()));
    }

    @Test
    void paymentIsAllowedByTheTenantsPaySettingExceptForTransferredBills() {
        // Everything runs in SUB, whose tenant record the pay setting below points at.
        in(SUB, () -> {
            DynamicObject own = save(bill("cas_paybill", XnyosFixture.subOrgInSub, "S1", "C"));
            DynamicObject transferred = bill("cas_paybill", XnyosFixture.subOrgInSub, "S2", "C");
            transferred.set("transbillid", "77");
            save(transferred);
            DynamicObject[] bills = {own, transferred};
            // Taken before any pay setting exists for SUB.
            Map<Long, Boolean> before = BillTransCheckService.getInstance().checkAllowPay(bills);
            DynamicObject paySet = BusinessDataServiceHelper.newDynamicObject("cas_tenantpayset");
            paySet.set("tenant", Store.records("ctsy_tenant").stream()
                    .filter(t -> "sub".equals(t.getString("tenantid"))).findFirst().get());
            paySet.set("allowpay", "1");
            paySet.set("enable", "1");
            save(paySet);
            // Once SUB has an enabled setting with allowpay "1", the own bill may pay too.
            Map<Long, Boolean> after = BillTransCheckService.getInstance().checkAllowPay(bills);

            assertEquals(false, before.get(own.getLong("id")));
            // A bill with a transbillid may pay even with no pay setting; the own bill without one
            // may not.
            assertEquals(true, before.get(transferred.getLong("id")));
            assertEquals(true, after.get(own.getLong("id")));
            return null;
        });
    }
}
