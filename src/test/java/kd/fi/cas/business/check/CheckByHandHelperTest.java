/*
 * Manual reconciliation: matching statement and journal rows into a cas_checkedresult with the
 * check flags set on both tables, the refusals (amounts, dates before the last adjustment, rows
 * locked or already matched) and the reversal.
 */
package kd.fi.cas.business.check;

import static kd.fi.cas.business.helper.BalanceFixture.day;
import static kd.fi.cas.business.helper.BalanceFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.fi.cas.business.helper.BalanceFixture;
import kd.fi.cas.business.service.bean.CheckByHandResult;
import kd.fi.cas.helper.MutexServiceHelper;

class CheckByHandHelperTest {

    /**
     * Rebuilt before every test: create() resets Store and Registry, so records and registered
     * services from one test never reach the next.
     */
    private BalanceFixture f;

    @BeforeEach
    void setUp() {
        f = BalanceFixture.create();
        // the general ledger answers which vouchers are audited
        Registry.service("fi", "gl", "VoucherStatusMService", "getCheckedVoucherIds", args -> new HashSet<>());
    }

    /**
     * Collects the primary keys of saved records, the shape that checkByHandWithMsg and
     * reverseCheck take. A call with no records gives an empty set, which the type "3" checks pass
     * as the journal side.
     */
    private static Set<Long> ids(DynamicObject... objs) {
        Set<Long> out = new HashSet<>();
        for (DynamicObject o : objs) {
            out.add((Long) o.getPkValue());
        }
        return out;
    }

    /**
     * Runs a manual match for the fixture's org, account and currency. The type is the check type
     * string ("1", "2" or "3" here), states holds statement ids and journals holds journal ids.
     */
    private CheckByHandResult check(String type, Set<Long> states, Set<Long> journals) {
        return CheckByHandHelper.checkByHandWithMsg(states, journals, type, (Long) f.org.getPkValue(),
                (Long) f.acct.getPkValue(), (Long) f.cny.getPkValue());
    }

    /**
     * Reads the flag from the row as Store holds it now, so a change the helper saved is seen
     * whatever the local object says.
     */
    private boolean isChecked(String entity, DynamicObject row) {
        return Store.get(entity, row.getPkValue()).getBoolean("ischeck");
    }

    /**
     * Ids of every cas_checkedresult stored so far, used to reverse all matches made in the test.
     */
    private static Set<Long> resultIds() {
        Set<Long> out = new HashSet<>();
        Store.records("cas_checkedresult").forEach(r -> out.add((Long) r.getPkValue()));
        return out;
    }

    /** The org, account and currency the reversal looks up the last adjustment by. */
    private Map<String, Object> accountParams() {
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("org", f.org);
        params.put("accountbank", f.acct);
        params.put("currency", f.cny);
        return params;
    }

    @Test
    void matchesEqualAmountsAndReversesTheResult() {
        // The statement credits 300 and the journal debits 300: equal amounts on opposite sides,
        // which type "1" accepts.
        DynamicObject st = f.statement("2024-01-10", 0, 300);
        DynamicObject jn = f.journal("2024-01-10", 300, 0);

        CheckByHandResult result = check("1", ids(st), ids(jn));

        assertTrue(result.isSuccess());
        List<DynamicObject> results = Store.records("cas_checkedresult");
        assertEquals(1, results.size());
        DynamicObject saved = Store.get("cas_checkedresult", results.get(0).getPkValue());
        assertEquals(f.acct.getPkValue(), saved.getDynamicObject("accountbank").getPkValue());
        // Uses compareTo rather than equals so a scale difference such as 300 against 300.00 does
        // not fail. The statement side of the match is its credit.
        assertEquals(0, saved.getBigDecimal("stateamount").compareTo(new java.math.BigDecimal("300")));
        assertEquals("credit", saved.getString("statedirection"));
        // There is one entry row per matched record: one statement plus one journal.
        assertEquals(2, saved.getDynamicObjectCollection("entry").size());
        assertTrue(isChecked("cas_bankstatement", st));
        assertTrue(isChecked("cas_bankjournal", jn));
        assertEquals(1, Store.records("cas_statementjournal").size());

        Set<Long> resultIds = ids(saved);
        // No cas_balanceadjust exists, so nothing is held back. The returned map of kept ids is
        // empty, the result is deleted and both ischeck flags drop back to false.
        Map<String, Set<Long>> kept = CheckByHandHelper.reverseCheck(resultIds, true, null,
                Collections.singletonMap("org", f.org));

        assertTrue(kept.isEmpty());
        assertTrue(Store.records("cas_checkedresult").isEmpty());
        assertFalse(isChecked("cas_bankstatement", st));
        assertFalse(isChecked("cas_bankjournal", jn));
    }

    @Test
    void refusesAmountsThatDoNotMatchTheCheckType() {
        DynamicObject st = f.statement("2024-01-10", 0, 300);
        DynamicObject jn = f.journal("2024-01-10", 250, 0);

        // A journal debit of 250 against a statement credit of 300 fails type "1" (equal amounts)
        // and type "2" (equal difference). Type "3" with this statement alone has no opposite-side
        // row of equal amount.
        assertEquals("所选数据不满足金额相等，方向相反。", check("1", ids(st), ids(jn)).getErrorMsg());
        assertEquals("所选数据不满足差额相等，方向相反。", check("2", ids(st), ids(jn)).getErrorMsg());
        assertEquals("所选对账单数据不满足金额相等，方向相反。", check("3", ids(st), new HashSet<>()).getErrorMsg());
        // A statement debit of 300 on the next day offsets the 300 credit, so type "3" matches the
        // two statements with no journal. The 250 journal stays unchecked.
        DynamicObject back = f.statement("2024-01-11", 300, 0);
        assertTrue(check("3", ids(st, back), new HashSet<>()).isSuccess());
        assertFalse(isChecked("cas_bankjournal", jn));
    }

    @Test
    void refusesRowsDatedBeforeTheLastAdjustmentUnlessTheParameterAllows() {
        // An adjustment in status B dated 2024-01-31 lies after the rows' 2024-01-10 date, so the
        // match is refused and no result is saved.
        rec("cas_balanceadjust", "org", f.org, "bankaccount", f.acct, "currency", f.cny, "billstatus", "B",
                "bizdate", day("2024-01-31"), "period", f.jan);
        DynamicObject st = f.statement("2024-01-10", 0, 300);
        DynamicObject jn = f.journal("2024-01-10", 300, 0);

        assertEquals("余额调节表已提交，不允许勾对。", check("1", ids(st), ids(jn)).getErrorMsg());
        assertTrue(Store.records("cas_checkedresult").isEmpty());

        // Setting cs095 to "true" for the org lets the same rows match despite the adjustment.
        rec("bos_sysparameter", "appid", "cas", "orgid", f.org.getPkValue(), "key", "cs095", "value", "true");
        assertTrue(check("1", ids(st), ids(jn)).isSuccess());
    }

    @Test
    void refusesRowsLockedByAnotherUserOrAlreadyMatched() {
        // User 2 gets a name so the refusal message can show who holds the lock.
        rec("bos_user", "id", 2L, "name", "Li");
        DynamicObject st = f.statement("2024-01-10", 0, 300);
        DynamicObject jn = f.journal("2024-01-10", 300, 0);
        // Locks the statement as user 2, then switches back to user 1 for the check, so the lock
        // belongs to someone else.
        RequestContext.get().setUserId("2");
        MutexServiceHelper.batchRequest(Collections.singletonList(st.getPkValue().toString()), "cas_checkresult",
                "check_lock_statement_key");
        RequestContext.get().setUserId("1");

        assertEquals("Li正在对当前勾选的银行日记账或银行对账单进行勾对，请稍后再试。", check("1", ids(st), ids(jn)).getErrorMsg());
        assertEquals("2", MutexServiceHelper.getLockInfo(st.getPkValue().toString(), "cas_checkresult",
                "check_lock_statement_key").get("userid"));

        DynamicObject st2 = f.statement("2024-01-12", 0, 300);
        // A statement already flagged as checked is refused as changed data.
        st2.set("ischeck", true);
        Store.save(st2);
        assertEquals("当前勾选的银行日记账或银行对账单数据已发生变化，请重新选择。", check("1", ids(st2), ids(jn)).getErrorMsg());
        // After this refusal no lock is held on the journal.
        assertTrue(MutexServiceHelper.getLockInfo(jn.getPkValue().toString(), "cas_checkresult",
                "check_lock_journal_key").isEmpty());
    }

    @Test
    void reversalKeepsResultsDatedOnOrBeforeTheLastAdjustment() {
        DynamicObject st = f.statement("2024-01-10", 0, 300);
        DynamicObject jn = f.journal("2024-01-10", 300, 0);
        check("1", ids(st), ids(jn));
        // A status C adjustment dated 2024-01-31 is recorded after the match, and the match's rows
        // are dated 2024-01-10, on or before it.
        rec("cas_balanceadjust", "org", f.org, "bankaccount", f.acct, "currency", f.cny, "billstatus", "C",
                "bizdate", day("2024-01-31"), "period", f.jan);
        Set<Long> resultIds = resultIds();

        // Passes a copy, so the comparison with resultIds below is not affected if the helper
        // changes the set it receives.
        Map<String, Set<Long>> kept = CheckByHandHelper.reverseCheck(new HashSet<>(resultIds), true, null, accountParams());

        // Kept ids come back under the "Balance" key, and both the result and the statement's flag
        // remain.
        assertEquals(resultIds, kept.get("Balance"));
        assertEquals(1, Store.records("cas_checkedresult").size());
        assertTrue(isChecked("cas_bankstatement", st));
    }

    @Test
    void anAdjustmentWithoutADateNeitherBlocksAOneSidedMatchNorKeepsItsRowsAtReversal() {
        rec("cas_balanceadjust", "org", f.org, "bankaccount", f.acct, "currency", f.cny, "billstatus", "C",
                "period", f.jan);
        DynamicObject st = f.statement("2024-01-10", 0, 300);
        DynamicObject back = f.statement("2024-01-11", 300, 0);

        // The adjustment has no bizdate. Type "3" still matches the two opposite statements, and
        // reversal then removes the result and clears the flag.
        assertTrue(check("3", ids(st, back), new HashSet<>()).isSuccess());
        CheckByHandHelper.reverseCheck(resultIds(), true, null, accountParams());

        assertTrue(Store.records("cas_checkedresult").isEmpty());
        assertFalse(isChecked("cas_bankstatement", st));
    }
}
