/*
 * The three scheduled indicator tasks run as the scheduler runs them, on bills in the stand-in
 * store: values pushed per org and ALL, periods cleaned, schedule disabled only when no item threw.
 */
package kd.fi.cas.business.valueindicator;

import static kd.fi.cas.business.valueindicator.IndicatorFixture.base;
import static kd.fi.cas.business.valueindicator.IndicatorFixture.bill;
import static kd.fi.cas.business.valueindicator.IndicatorFixture.pushed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.ReceredtypeEnum;

/**
 * Runs the three indicator tasks on four payment bills in two orgs, all in February 2021. Each
 * expected value is checked per org and for ALL.
 */
class ValueIndicatorTasksTest {

    /**
     * Orgs and users are recreated before each test, so every test starts with the same records.
     */
    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject userA;
    private DynamicObject userB;

    @BeforeEach
    void setUp() {
        IndicatorFixture.reset();
        orgA = base("bos_org", "A");
        orgB = base("bos_org", "B");
        userA = base("bos_user", "u1");
        userB = base("bos_user", "u2");
        // A: same-day, audited after 2h, sourced; same-day, audited after 4h, no source; saved (left out)
        bill("cas_paybill", orgA, "C", "2021-02-10T00:00", "2021-02-10T08:00", "2021-02-10T10:00", "ap_payapply", userA, userA);
        bill("cas_paybill", orgA, "D", "2021-02-11T00:00", "2021-02-11T08:00", "2021-02-11T12:00", " ", userA, userB);
        // A bill with status A is saved but never counted, so org A has two counted bills and org
        // B has one.
        bill("cas_paybill", orgA, "A", "2021-02-12T00:00", "2021-02-12T08:00", null, "ap_payapply", userA, userA);
        // B: recorded 5 days late, audited after 1h, sourced
        bill("cas_paybill", orgB, "C", "2021-02-15T00:00", "2021-02-20T09:00", "2021-02-20T10:00", "ap_payapply", userB, userB);
    }

    /**
     * Marks only February 2021 pending for each code, which is the month that holds every fixture
     * bill.
     */
    private void pending(String... codes) {
        for (String code : codes) {
            IndicatBizServiceHelper.setPendingPeriods(code, "2021-02");
        }
    }

    /**
     * Builds the expected map from key and value pairs. It is a HashMap, so comparing it to the
     * ordered pushed map ignores order. An odd number of arguments would index past the end of the
     * array.
     */
    private static Map<String, String> values(String... pairs) {
        Map<String, String> out = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            out.put(pairs[i], pairs[i + 1]);
        }
        return out;
    }

    @Test
    void firstTaskPushesSourceConversionApprovalAndNewCounts() {
        pending("docs_cr_source_payment_m", "docs_cr_payment_m", "approval_timeliness_payment_m", "docs_add_payment_m");

        new ValueIndicatorStatTask().execute(RequestContext.get(), new HashMap<>());

        // Counts bills that have a real source type: org A has one (ap_payapply) against a blank
        // one, and org B has one, so ALL is 2.
        assertEquals(values("A", "1", "B", "1", "ALL", "2"), pushed("docs_cr_source_payment_m", "2021-02"));
        // The sourced share as a percentage to two places: A is 1/2 = 50.00, B is 1/1 = 100.00,
        // and ALL is 2/3 = 66.67.
        assertEquals(values("A", "50.00", "B", "100.00", "ALL", "66.67"), pushed("docs_cr_payment_m", "2021-02"));
        // Mean hours from creation to audit: A is (2 + 4) / 2 = 3.00, B is 1.00, and ALL is (2 + 4
        // + 1) / 3 = 2.33.
        assertEquals(values("A", "3.00", "B", "1.00", "ALL", "2.33"), pushed("approval_timeliness_payment_m", "2021-02"));
        assertEquals(values("A", "2", "B", "1", "ALL", "3"), pushed("docs_add_payment_m", "2021-02"));
        // A period that was pushed is removed from the pending list.
        assertTrue(IndicatBizServiceHelper.getPendingPeriods("docs_add_payment_m").isEmpty());
        // The disabled entries are counted only because no item threw. Compare the failing-item
        // test, where none are disabled.
        assertEquals(16, IndicatBizServiceHelper.getDisabled().size());
    }

    @Test
    void secondTaskPushesLateRecordingRatioDaysAndCount() {
        pending("docs_timeliness_payment_m", "docs_timeliness_suptime_payment_m", "docs_timeliness_sq_payment_m");

        new ValueIndicatorStatSecondTask().execute(RequestContext.get(), new HashMap<>());

        // A bill counts as late when its creation day is after its business day. A has 0 of 2, B
        // has 1 of 1 (the 15th against the 20th), and ALL is 1/3 = 33.33.
        assertEquals(values("A", "0.00", "B", "100.00", "ALL", "33.33"), pushed("docs_timeliness_payment_m", "2021-02"));
        // Days late, from the 15th to the 20th, give 5.00. Org A has no late bill, so it gets no
        // value at all rather than zero.
        assertEquals(values("B", "5.00", "ALL", "5.00"), pushed("docs_timeliness_suptime_payment_m", "2021-02"));
        assertEquals(values("B", "1", "ALL", "1"), pushed("docs_timeliness_sq_payment_m", "2021-02"));
        assertEquals(12, IndicatBizServiceHelper.getDisabled().size());
    }

    @Test
    void thirdTaskPushesComplianceAndClaimIndicators() {
        // Two receipt bills for org A: one has the bei_intelrec source and is matched by rule, the
        // other was entered by hand. Org B has none, so the claim indicators push only A and ALL.
        DynamicObject ruleRec = bill("cas_recbill", orgA, "C", "2021-02-10T00:00", "2021-02-10T12:00", null, "bei_intelrec", userA, userA);
        DynamicObject handRec = bill("cas_recbill", orgA, "C", "2021-02-12T00:00", "2021-02-12T10:00", null, " ", userA, userA);
        DynamicObject ruleDetail = detail(ReceredWayEnum.RULE, "2021-02-10T09:00", ruleRec);
        detail(ReceredWayEnum.HAND, "2021-02-12T08:00", handRec);
        // The rule bill is saved again once the detail exists, because only then is the detail's
        // key known. After that, the bill and the detail point at each other.
        ruleRec.set("sourcebillid", ruleDetail.getPkValue());
        IndicatorFixture.save(ruleRec);
        pending("docs_compliance_paymentbill_m", "docs_compliance_Inconsistent_paymentbill_m",
                "tc_receiveclaim_time_m", "tc_receiveclaim_proportion_m");

        new ValueIndicatorStatThirdTask().execute(RequestContext.get(), new HashMap<>());

        // one bill of A's two audited ones has creator != auditor
        assertEquals(values("A", "50.00", "B", "100.00", "ALL", "66.67"), pushed("docs_compliance_paymentbill_m", "2021-02"));
        assertEquals(values("A", "1", "B", "1", "ALL", "2"), pushed("docs_compliance_Inconsistent_paymentbill_m", "2021-02"));
        assertEquals(values("A", "2.00", "ALL", "2.00"), pushed("tc_receiveclaim_time_m", "2021-02"));
        // Half of A's two accounted details pass the proportion check, so both A and ALL are
        // 50.00.
        assertEquals(values("A", "50.00", "ALL", "50.00"), pushed("tc_receiveclaim_proportion_m", "2021-02"));
        assertEquals(8, IndicatBizServiceHelper.getDisabled().size());
    }

    /**
     * Builds an accounted transaction detail for org A with a credit of 100. Its single entry row
     * points back at the given receipt bill.
     */
    private DynamicObject detail(ReceredWayEnum way, String createtime, DynamicObject rec) {
        DynamicObject detail = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bei_transdetail_cas");
        detail.set("company", orgA);
        detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
        detail.set("receredway", way.getValue());
        detail.set("creditamount", new java.math.BigDecimal("100"));
        detail.set("createtime", IndicatorFixture.at(createtime));
        DynamicObject row = detail.getDynamicObjectCollection("recedbillentry").addNew();
        row.set("e_recedbillid", rec.getPkValue());
        row.set("e_recedbilltype", "cas_recbill");
        return IndicatorFixture.save(detail);
    }

    @Test
    void flowKeepsGoingPastAFailingItemAndThenLeavesTheScheduleOn() {
        // a month that does not exist makes its item throw; the next items still run
        IndicatBizServiceHelper.setPendingPeriods("docs_cr_source_payment_m", "2021-13");
        pending("docs_add_payment_m");

        new ValueIndicatorStatTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals("3", pushed("docs_add_payment_m", "2021-02").get("ALL"));
        // A failed period stays pending, so a later run can retry it.
        assertEquals(List.of("2021-13"), IndicatBizServiceHelper.getPendingPeriods("docs_cr_source_payment_m"));
        // Any item that throws keeps every schedule entry enabled.
        assertTrue(IndicatBizServiceHelper.getDisabled().isEmpty());
    }

    @Test
    void flowSkipsUnknownPeriodFormatsAndItemsWithNothingPending() {
        // A full date and a blank string match neither the "yyyy-MM" nor the "yyyy" form.
        IndicatBizServiceHelper.setPendingPeriods("docs_add_payment_m", "2021-02-01", " ");

        new ValueIndicatorStatTask().execute(RequestContext.get(), new HashMap<>());

        assertTrue(IndicatBizServiceHelper.getPushed().isEmpty());
        // Skipped periods are left pending and not removed. Because nothing threw, the schedule is
        // still disabled.
        assertEquals(2, IndicatBizServiceHelper.getPendingPeriods("docs_add_payment_m").size());
        assertFalse(IndicatBizServiceHelper.getDisabled().isEmpty());
    }
}
