/*
 * The manual reconciliation service: the map-based match and reversal, and the number-based match
 * with its messages and the permission check.
 */
package kd.fi.cas.business.service;

import static kd.fi.cas.business.helper.BalanceFixture.day;
import static kd.fi.cas.business.helper.BalanceFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.fi.cas.business.helper.BalanceFixture;

class CheckByHandServiceTest {

    private BalanceFixture f;
    /**
     * A 300 statement credit and a 300 journal debit on the same date, which are the pair the
     * tests reconcile.
     */
    private DynamicObject st;
    private DynamicObject jn;
    private final CheckByHandService service = new CheckByHandService();

    @BeforeEach
    void setUp() {
        f = BalanceFixture.create();
        // The general ledger's checked-voucher lookup is stubbed to return an empty set.
        Registry.service("fi", "gl", "VoucherStatusMService", "getCheckedVoucherIds", args -> new HashSet<>());
        st = f.statement("2024-01-10", 0, 300);
        jn = f.journal("2024-01-10", 300, 0);
    }

    private Map<String, Object> context() {
        Map<String, Object> map = new HashMap<>();
        map.put("org", f.org);
        map.put("accountbank", f.acct);
        map.put("currency", f.cny);
        return map;
    }

    /**
     * The result key has the form org_account_currency, built from the primary keys.
     */
    private String key() {
        return f.org.getPkValue() + "_" + f.acct.getPkValue() + "_" + f.cny.getPkValue();
    }

    @Test
    void mapFormsMatchAndReverse() {
        Map<String, Object> check = context();
        check.put("stateBillIds", new HashSet<>(Collections.singleton((Long) st.getPkValue())));
        check.put("journalBillIds", new HashSet<>(Collections.singleton((Long) jn.getPkValue())));
        // Here the bill ids are passed as sets; the number form below passes them as lists.
        check.put("checkType", "1");
        // A copy without the org, showing that such an entry produces no result.
        Map<String, Object> noOrg = new HashMap<>(check);
        noOrg.remove("org");

        List<Map<String, Object>> results = service.checkByHand(Arrays.asList(check, noOrg));

        // Only the complete entry produces a result, mapping its key to true.
        assertEquals(Collections.singletonList(Collections.singletonMap(key(), true)), results);
        assertTrue(Store.get("cas_bankjournal", jn.getPkValue()).getBoolean("ischeck"));

        Map<String, Object> reverse = context();
        // The reversal works from the ids of the checked-result records that the match created.
        reverse.put("checkedBillIds", new HashSet<>(Collections.singleton((Long) Store.records("cas_checkedresult")
                .get(0).getPkValue())));
        List<Map<String, Object>> reversed = service.reverseCheck(Collections.singletonList(reverse));

        // One result comes back, the checked-result record is deleted and the statement line is
        // unchecked again.
        assertEquals(1, reversed.size());
        assertTrue(Store.records("cas_checkedresult").isEmpty());
        assertFalse(Store.get("cas_bankstatement", st.getPkValue()).getBoolean("ischeck"));
    }

    /**
     * Names the org, account and currency by number (O1, the given account number, CNY) instead of
     * by object, and adds an end date for the business dates.
     */
    private Map<String, Object> byNumbers(String accountNumber) {
        Map<String, Object> map = new HashMap<>();
        map.put("orgNumber", "O1");
        map.put("accountBankNumber", accountNumber);
        map.put("currencyNumber", "CNY");
        map.put("stateBillIds", new ArrayList<>(Collections.singleton((Long) st.getPkValue())));
        map.put("journalBillIds", new ArrayList<>(Collections.singleton((Long) jn.getPkValue())));
        map.put("checkType", "1");
        map.put("bizDateEnd", day("2024-01-31"));
        return map;
    }

    /**
     * Stores a reconciliation permission for the user on the fixture org; the permission item id
     * is used as it stands.
     */
    private void grant(long user) {
        rec("perm_userperm", "user", user, "org", f.org, "entitynum", "cas_bankvccheck", "permitem", "4730fc9f000008ae");
    }

    @Test
    void numberFormMatchesAndReturnsTheReconciliationInfo() {
        grant(1L);
        // A reconciliation record for the org, account and currency, which is returned as
        // bankVcCheckInfo with verifystatus still false.
        rec("cas_bankvccheck", "org", f.org, "accountbank", f.acct, "currency", f.cny);

        Map<String, Object> result = service.checkByHandWithMsg(byNumbers("A1"));

        assertEquals(true, result.get("success"));
        Map<?, ?> info = (Map<?, ?>) result.get("bankVcCheckInfo");
        assertNotNull(info);
        assertEquals(false, info.get("verifystatus"));
    }

    @Test
    void numberFormRefusesUnknownNumbersAndUsersWithoutPermission() {
        grant(1L);
        // A9 matches no account, so the not-found message comes back.
        assertEquals("组织、账户或币种编码对应的数据不存在。", service.checkByHandWithMsg(byNumbers("A9")).get("errorMsg"));
        Map<String, Object> noIds = byNumbers("A1");
        // With both id lists removed the call is refused with the message that they cannot both be
        // empty.
        noIds.remove("stateBillIds");
        noIds.remove("journalBillIds");
        assertEquals("银行对账单ID集合与日记账ID集合不可同时为空。", service.checkByHandWithMsg(noIds).get("errorMsg"));

        // User 2 has no grant yet, so the permission message comes back; after the grant the same
        // call succeeds.
        RequestContext.get().setUserId("2");
        assertEquals("您没有当前组织【银行存款对账】的【对账】权限。", service.checkByHandWithMsg(byNumbers("A1")).get("errorMsg"));
        grant(2L);
        assertEquals(true, service.checkByHandWithMsg(byNumbers("A1")).get("success"));
    }
}
