/*
 * Balances of the balance model per request, from the bank-enterprise balances, the old balance
 * table or the balance model as the setting says, and the error for a failed query.
 */
package kd.fi.cas.business.balancemodel.service;

import static kd.fi.cas.business.helper.BalanceFixture.day;
import static kd.fi.cas.business.helper.BalanceFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.helper.BalanceFixture;

/**
 * Each test starts from a fresh BalanceFixture built in setUp. Expected amounts come from three
 * journals: +500 on 01-10, −200 on 01-12 and +100 on 01-20.
 */
class BalanceDataServiceTest {

    private BalanceFixture f;

    @BeforeEach
    void setUp() {
        f = BalanceFixture.create();
        f.journal("2024-01-10", 500, 0);
        f.journal("2024-01-12", 0, 200);
        f.journal("2024-01-20", 100, 0);
        // the balance model starts from the initial balance, the old table from the month-start row
        f.init.getDynamicObjectCollection("entrybank").get(0).set("bank_journalbalance", new BigDecimal("900"));
        Store.save(f.init);
        // Bank-enterprise balances on 01-14 and 01-31 become the begin balance for a 01-15 start
        // and the end balance for 01-31.
        rec("bei_bankbalance", "accountbank", f.acct, "currency", f.cny, "bizdate", day("2024-01-14"), "amount", 5000);
        rec("bei_bankbalance", "accountbank", f.acct, "currency", f.cny, "bizdate", day("2024-01-31"), "amount", 5200);
    }

    private RequestBalanceParameter request(BalanceType type, String start) {
        RequestBalanceParameter p = new RequestBalanceParameter();
        p.setType(type.getValue());
        p.setOrgIds(Collections.singleton((Long) f.org.getPkValue()));
        p.setBankAcctIds(Collections.singleton((Long) f.acct.getPkValue()));
        p.setStartDate(start == null ? null : day(start));
        // Every request ends on 2024-01-31. A null start is passed through unchanged so that the
        // failure test can provoke an error.
        p.setEndDate(day("2024-01-31"));
        return p;
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // The comparison uses compareTo, so scale differences such as 1300 against 1300.00 do not
        // fail the test.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "was " + actual);
    }

    @Test
    void balancesFromEachSource() throws Exception {
        // Results are returned one per request, in request order, which is why index 0 is the
        // journal request and index 1 the bank-enterprise request.
        List<ResponseBalances> old = BalanceDataService.getInstance().getBalances(
                Arrays.asList(request(BalanceType.JOURNAL, "2024-01-15"), request(BalanceType.BEI, "2024-01-15")),
                BalanceQueryType.BALANCE);

        assertEquals(2, old.size());
        assertAmount("1300", old.get(0).getBeginBalance());
        // Both old-table figures sit 100 above the model figures below, and both move by the same
        // +100 journal of 01-20.
        assertAmount("1400", old.get(0).getEndBalance());
        assertAmount("5000", old.get(1).getBeginBalance());
        assertAmount("5200", old.get(1).getEndBalance());

        // Turning on the useBalanceModel extension config switches journal balances to the model,
        // giving 1200 and 1300.
        rec("cas_extend_config", "number", "useBalanceModel", "enable", "1", "configvalue", "true");
        List<ResponseBalances> model = BalanceDataService.getInstance().getBalances(
                Collections.singletonList(request(BalanceType.JOURNAL, "2024-01-15")), BalanceQueryType.BALANCE);
        assertAmount("1200", model.get(0).getBeginBalance());
        assertAmount("1300", model.get(0).getEndBalance());

        ResponseBalances moved = BalanceDataService.getInstance().getBalances(
                Collections.singletonList(request(BalanceType.JOURNAL, "2024-01-11")), BalanceQueryType.ACCUMULATE).get(0);
        assertAmount("100", moved.getDebitAmount());
        assertAmount("200", moved.getCreditAmount());
        assertNull(moved.getEndBalance());
    }

    @Test
    void aFailedQueryGivesTheTraceMessage() {
        KDBizException e = assertThrows(KDBizException.class, () -> BalanceDataService.getInstance().getBalances(
                Collections.singletonList(request(BalanceType.JOURNAL, null)), BalanceQueryType.END));
        assertTrue(e.getMessage().startsWith("报表查询发生异常"), e.getMessage());
    }
}
