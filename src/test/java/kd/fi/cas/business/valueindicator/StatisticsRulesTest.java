/*
 * The rules the indicator jobs rest on: how a pending period becomes a time range, and the
 * strategies' edge cases that the task tests do not reach.
 */
package kd.fi.cas.business.valueindicator;

import static kd.fi.cas.business.valueindicator.IndicatorFixture.at;
import static kd.fi.cas.business.valueindicator.IndicatorFixture.base;
import static kd.fi.cas.business.valueindicator.IndicatorFixture.bill;
import static kd.fi.cas.business.valueindicator.IndicatorFixture.pushed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.valueindicator.biz.CommStatisticsTask;
import kd.fi.cas.business.valueindicator.dto.StatisticsParam;
import kd.fi.cas.business.valueindicator.dto.TimeRange;
import kd.fi.cas.business.valueindicator.enums.StatisticsItem;

/**
 * Covers how CommStatisticsTask turns pending periods into time ranges, and a yearly item counted
 * through ValueIndicatorStatTask.
 */
class StatisticsRulesTest {

    @BeforeEach
    void setUp() {
        IndicatorFixture.reset();
    }

    /**
     * Marks the periods pending for the monthly new-payment code and asks for that item's ranges.
     * The assertions rely on the ranges coming back in the order the periods were given.
     */
    private static List<TimeRange> ranges(String... periods) {
        IndicatBizServiceHelper.setPendingPeriods("docs_add_payment_m", periods);
        return new CommStatisticsTask().getTimeRanges(new StatisticsParam(StatisticsItem.DOCS_ADD_PAYMENT_M));
    }

    @Test
    void periodsBecomeMonthAndYearRanges() {
        // The current year is computed when the test runs, so the capped-year case holds in any
        // year.
        String thisYear = String.valueOf(LocalDate.now().getYear());
        List<TimeRange> ranges = ranges("2021-02", "2020", thisYear);

        assertEquals(at("2021-02-01T00:00"), ranges.get(0).getStartTime());
        // A "yyyy-MM" period runs from the first of the month at 00:00 to its last second.
        // February 2021 has 28 days, so the range ends on 2021-02-28 at 23:59:59.
        assertEquals(at("2021-02-28T23:59:59"), ranges.get(0).getEndTime());
        // A past "yyyy" period ends at the last second of 31 December.
        assertEquals(at("2020-12-31T23:59:59"), ranges.get(1).getEndTime());
        // the current year ends at the end of this month
        LocalDateTime monthEnd = LocalDate.now().with(TemporalAdjusters.lastDayOfMonth()).atTime(23, 59, 59);
        assertEquals(Date.from(monthEnd.atZone(ZoneId.systemDefault()).toInstant()), ranges.get(2).getEndTime());
        assertEquals("2020", ranges.get(1).getPeriod());
    }

    @Test
    void yearlyItemCountsTheWholeYearBothEndsIncluded() {
        DynamicObject org = base("bos_org", "A");
        // The bills at 2021-01-01 00:00 and 2021-12-31 23:59:59 sit on the two edges of the 2021
        // range. Statuses C and D both count, and the 2022 bill falls outside, so the total is 2.
        bill("cas_paybill", org, "C", "2021-01-01T00:00", "2021-01-01T00:00", null, " ", null, null);
        bill("cas_paybill", org, "D", "2021-12-31T23:59:59", "2021-12-31T23:59:59", null, " ", null, null);
        bill("cas_paybill", org, "C", "2022-01-01T00:00", "2022-01-01T00:00", null, " ", null, null);
        IndicatBizServiceHelper.setPendingPeriods("docs_add_payment_y", "2021");

        // A null context and null parameters are enough for this task to run.
        new ValueIndicatorStatTask().execute(null, null);

        assertEquals("2", pushed("docs_add_payment_y", "2021").get("ALL"));
    }
}
