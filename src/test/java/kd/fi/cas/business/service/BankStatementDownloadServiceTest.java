/*
 * Bank statement download: undownloaded transaction details of the org and account become
 * audited bank statements and are flagged downloaded; a serial number already on a statement, a
 * detail dated before the cash start period and an org locked by another download are refused with
 * a message per org.
 */
package kd.fi.cas.business.service;

import static kd.fi.cas.business.helper.BalanceFixture.day;
import static kd.fi.cas.business.helper.BalanceFixture.rec;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.fi.cas.business.helper.BalanceFixture;
import kd.fi.cas.helper.MutexServiceHelper;

class BankStatementDownloadServiceTest {

    private BalanceFixture f;
    /**
     * Collects refusal messages, each mapped to the org ids it applies to; the service writes into
     * this map and the tests read it after each download.
     */
    private final Map<String, Set<Long>> errors = new HashMap<>();

    @BeforeEach
    void setUp() {
        f = BalanceFixture.create();
    }

    @AfterEach
    void releaseLocks() {
        RequestContext.get().setUserId("2");
        MutexServiceHelper.batchRelease(Collections.singletonList(f.org.getPkValue().toString()), "am_acctbank_schedule",
                "downbankstatement");
        RequestContext.get().setUserId("1");
    }

    /**
     * Builds an undownloaded ("0") transaction detail with the serial in detailid and "V-" plus
     * the serial as its voucher number.
     */
    private DynamicObject detail(String date, String serial, int debit, int credit) {
        return rec("bei_transdetail_cas", "billno", "T-" + serial, "company", f.org, "accountbank", f.acct,
                "currency", f.cny, "bizdate", day(date), "detailid", serial, "isdowntobankstate", "0",
                "debitamount", debit, "creditamount", credit, "description", "pay " + serial, "businessbillnum", "",
                "vouhno", "V-" + serial);
    }

    private List<Object> download() {
        return new BankStatementDownloadService(errors).download((Long) f.org.getPkValue(), (Long) f.acct.getPkValue());
    }

    private static Object downloaded(DynamicObject detail) {
        return Store.get("bei_transdetail_cas", detail.getPkValue()).get("isdowntobankstate");
    }

    @Test
    void turnsUndownloadedDetailsIntoAuditedStatements() {
        DynamicObject pay = detail("2024-03-05", "D1", 0, 120);
        DynamicObject rec = detail("2024-03-02", "D2", 300, 0);

        // The statement from D2 comes first even though D2 was created after D1, because D2 has
        // the earlier date.
        List<Object> ids = download();

        assertEquals(2, ids.size());
        assertTrue(errors.isEmpty(), errors.toString());
        DynamicObject first = Store.get("cas_bankstatement", ids.get(0));
        // The detail's serial ends up in bankvouvherno and its id in sourcebillid.
        assertEquals("D2", first.getString("bankvouvherno"));
        assertEquals(rec.getPkValue(), first.getLong("sourcebillid"));
        assertEquals(f.mar.getPkValue(), first.getDynamicObject("period").getPkValue());
        // Direction 1 for a debit detail and 2 for a credit one.
        assertEquals(1, first.getInt("direction"));
        assertEquals("V-D2", first.getString("vouchernumber"));
        assertEquals("C", first.getString("billstatus"));
        DynamicObject second = Store.get("cas_bankstatement", ids.get(1));
        assertEquals(2, second.getInt("direction"));
        assertEquals(0, new BigDecimal("120").compareTo(second.getBigDecimal("creditamount")));
        // After download the flag reads back as a number, while details that were not downloaded
        // still hold the string "0".
        assertEquals(1L, ((Number) downloaded(pay)).longValue());
        assertEquals(1L, ((Number) downloaded(rec)).longValue());
        // A second run finds nothing, since both details are now flagged.
        assertTrue(download().isEmpty());
    }

    @Test
    void refusesDuplicateSerialsAndDatesBeforeTheStartPeriod() {
        // An existing statement already carries serial D1, so the D1 detail is a duplicate.
        rec("cas_bankstatement", "org", f.org, "bankvouvherno", "D1");
        DynamicObject duplicate = detail("2024-03-05", "D1", 0, 120);
        // Dated before the cash start period.
        detail("2023-12-30", "D3", 0, 10);
        // Two details share serial D4, and only one statement is produced for them.
        detail("2024-03-06", "D4", 0, 80);
        detail("2024-03-07", "D4", 0, 80);

        List<Object> ids = download();

        assertEquals(1, ids.size());
        assertEquals("D4", Store.get("cas_bankstatement", ids.get(0)).getString("bankvouvherno"));
        // Two distinct messages, each naming only the fixture org; because messages are the map
        // keys, repeats of the same refusal add no entries.
        assertEquals(2, errors.size(), errors.toString());
        errors.forEach((msg, orgs) -> assertEquals(Collections.singleton(f.org.getPkValue()), orgs, msg));
        assertTrue(errors.keySet().stream().anyMatch(m -> m.contains("重复的明细流水号")));
        assertTrue(errors.keySet().stream().anyMatch(m -> m.contains("早于出纳初始化的启用期间")));
        // A refused detail keeps its "0" flag.
        assertEquals("0", downloaded(duplicate));
    }

    @Test
    void anOrgLockedByAnotherDownloadIsSkipped() {
        DynamicObject pay = detail("2024-03-05", "D1", 0, 120);
        // Another user takes the download lock on the org under the same keys that block the
        // service's download.
        RequestContext.get().setUserId("2");
        MutexServiceHelper.batchRequest(Collections.singletonList(f.org.getPkValue().toString()), "am_acctbank_schedule",
                "downbankstatement");
        RequestContext.get().setUserId("1");

        // The locked org gives no ids and a lock message, its detail keeps its flag, and no
        // statement is saved.
        assertTrue(download().isEmpty());
        assertTrue(errors.keySet().iterator().next().contains("已有对账单在下载中"));
        assertEquals("0", downloaded(pay));
        assertTrue(Store.records("cas_bankstatement").isEmpty());
    }
}
