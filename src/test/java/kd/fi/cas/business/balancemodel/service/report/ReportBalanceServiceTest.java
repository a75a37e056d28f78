/*
 * The balance report: journal balances by date and by period, zero rows for combinations without a
 * balance, bank-enterprise balances for directly connected accounts, and the journal balance list.
 */
package kd.fi.cas.business.balancemodel.service.report;

import static kd.fi.cas.business.helper.BalanceFixture.day;
import static kd.fi.cas.business.helper.BalanceFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.fi.cas.business.helper.BalanceFixture;

/**
 * The constants are the positional codes passed to ReportBalanceService. BANK and END are fixed in
 * every call, while source, time type and the zero-row flag vary per test.
 */
class ReportBalanceServiceTest {

    private static final int JOURNAL = 1;
    private static final int BEI = 2;
    private static final int DIRECT = 3;
    private static final int BANK = 2;
    private static final int BY_DATE = 1;
    private static final int BY_PERIOD = 2;
    private static final int END = 2;

    private BalanceFixture f;
    private DynamicObject acct2;
    private Set<Long> accounts;

    @BeforeEach
    void setUp() {
        f = BalanceFixture.create();
        // A second account is added. It has no journals and only a bank-enterprise balance of 7000
        // on 01-31, so each source shows a different account.
        acct2 = f.account("A2", "6222002");
        accounts = new HashSet<>(Arrays.asList((Long) f.acct.getPkValue(), (Long) acct2.getPkValue()));
        f.journal("2024-01-10", 500, 0);
        f.journal("2024-02-12", 0, 200);
        rec("bei_bankbalance", "accountbank", acct2, "currency", f.cny, "bizdate", day("2024-01-31"), "amount", 7000);
        // finorgtype "0" on the first account and "1" on the second decide which balance the
        // DIRECT source reports for each, as the direct test asserts.
        rec("am_accountbank", "id", f.acct.getPkValue(), "finorgtype", "0");
        rec("am_accountbank", "id", acct2.getPkValue(), "finorgtype", "1");
    }

    private List<Row> rows(DataSet ds) {
        List<Row> out = new ArrayList<>();
        ds.forEach(out::add);
        return out;
    }

    private BigDecimal balanceOf(List<Row> rows, DynamicObject acct, String periodName) {
        for (Row r : rows) {
            // Rows are found by account id, and by period name only when one is given. The first
            // match is returned, so a by-date report must have one row per account.
            if (r.getLong("facctid").equals(acct.getPkValue())
                    && (periodName == null || periodName.equals(r.getString("fperiodname")))) {
                return r.getBigDecimal("fbalance");
            }
        }
        throw new AssertionError("no row of " + acct.getPkValue());
    }

    private DataSet report(int source, int timeType, boolean zeroRows) throws Exception {
        // Both date and period bounds are passed on each call. The date range is January and the
        // period range runs from the fixture's January to its February period, for the two
        // accounts, one currency and one org.
        return ReportBalanceService.getInstance().getBalances(source, BANK, timeType, END, day("2024-01-01"),
                day("2024-01-31"), (Long) f.jan.getPkValue(), (Long) f.feb.getPkValue(), Collections.emptySet(),
                new HashSet<>(accounts), Collections.singleton((Long) f.cny.getPkValue()),
                Collections.singleton((Long) f.org.getPkValue()), zeroRows);
    }

    @Test
    void journalBalancesByDateAndByPeriod() throws Exception {
        List<Row> byDate = rows(report(JOURNAL, BY_DATE, false));
        assertEquals(2, byDate.size());
        // The balance on 01-31 includes the +500 of 01-10 but not the −200 of 02-12. Without zero
        // rows the second account still appears, with 0.
        assertEquals(0, new BigDecimal("1500").compareTo(balanceOf(byDate, f.acct, null)));
        assertEquals(0, BigDecimal.ZERO.compareTo(balanceOf(byDate, acct2, null)));
        assertEquals(0, new BigDecimal("500").compareTo(byDate.get(0).getBigDecimal("fyeardebitamount")));

        // With zero rows, two accounts times two periods give 4 rows. The February balance is 1500
        // − 200 = 1300.
        List<Row> byPeriod = rows(report(JOURNAL, BY_PERIOD, true));
        assertEquals(4, byPeriod.size());
        assertEquals(0, new BigDecimal("1300").compareTo(balanceOf(byPeriod, f.acct, "2024-02")));
        // The first row's type is "2" under BY_PERIOD, and its year debit of 500 above comes from
        // the single January debit.
        assertEquals("2", byPeriod.get(0).getString("ftype"));
    }

    @Test
    void bankEnterpriseBalancesAndDirectAccounts() throws Exception {
        // Under BEI only the second account has a bank balance (7000). The first appears with 0
        // because zero rows are requested.
        List<Row> bei = rows(report(BEI, BY_DATE, true));
        assertEquals(0, new BigDecimal("7000").compareTo(balanceOf(bei, acct2, null)));
        assertEquals(0, BigDecimal.ZERO.compareTo(balanceOf(bei, f.acct, null)));

        // DIRECT mixes the sources per account: the second account reports its bank-enterprise
        // 7000, and the first its journal 1500. That gives 2 rows without zero rows.
        List<Row> direct = rows(report(DIRECT, BY_DATE, false));
        assertEquals(2, direct.size());
        assertEquals(0, new BigDecimal("7000").compareTo(balanceOf(direct, acct2, null)));
        assertEquals(0, new BigDecimal("1500").compareTo(balanceOf(direct, f.acct, null)));
    }

    @Test
    void journalBalanceList() throws Exception {
        // The range runs to 02-29 and covers only the first account, so the single value reflects
        // the −200 of 02-12. The balance is 1500 − 200 = 1300 and the credit is 200.
        List<BalanceValue> values = ReportBalanceService.getInstance().getJournalBalances(BEI, BANK, BY_DATE, END,
                day("2024-01-01"), day("2024-02-29"), null, null, Collections.emptySet(),
                Collections.singleton((Long) f.acct.getPkValue()), Collections.emptySet(), Collections.emptySet());
        assertEquals(1, values.size());
        assertEquals(0, new BigDecimal("1300").compareTo(values.get(0).getBalance()));
        assertEquals(0, new BigDecimal("200").compareTo(values.get(0).getCreditAmount()));
    }
}
