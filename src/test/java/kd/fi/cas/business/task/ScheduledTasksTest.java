/*
 * The scheduled tasks and the preset-data upgrade hook run as the scheduler / upgrade runner runs
 * them, on accounts and records in the stand-in store: the transaction-detail download asked of
 * the bank interface module, the account task's operation (by account or on locked records) and
 * the deletion of unreferenced, unedited preset financial institutions.
 */
package kd.fi.cas.business.task;

import static kd.fi.cas.business.Records.id;
import static kd.fi.cas.business.Records.rec;
import static kd.fi.cas.business.Records.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.standin.Registry;
import kd.fi.cas.business.Records;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Each test resets the records and then runs a task or hook directly with a request context and a
 * parameter map, reading the outcome from stored records and from registered service calls.
 */
class ScheduledTasksTest {

    /**
     * The registry key under which each transaction-detail download call is recorded; its
     * arguments are the account id, the start date and the end date.
     */
    private static final String DOWNLOAD = "tmc/bei/TransDetailDownloadService/download";

    /** The calling module's account tasks: by account, or on its bank statements. */
    static class AccountTask extends CasAccountTask {
        private final boolean byAccount;

        AccountTask(boolean byAccount) {
            this.byAccount = byAccount;
        }

        @Override
        protected boolean isTaskByAccount() {
            return byAccount;
        }

        @Override
        protected QFilter getQfilter() {
            // There is no filter in the by-account mode, because the accounts come from the
            // bankaccountnumber parameter instead.
            return byAccount ? null : new QFilter("billstatus", "=", "B");
        }

        @Override
        protected String getOperationKey() {
            return byAccount ? "downloadstatement" : "audit";
        }

        @Override
        protected String getEntityNumber() {
            return byAccount ? "am_acctbank_schedule" : "cas_bankstatement";
        }
    }

    @BeforeEach
    void setUp() {
        Records.reset();
    }

    /**
     * A negative closedDaysAgo leaves closedate null (the account is still open). Otherwise the
     * close date is that many days before today, so 10 gives a close 10 days ago.
     */
    private static DynamicObject account(String number, String status, int closedDaysAgo, boolean bankInterface) {
        return rec("am_acctbank_schedule", "bankaccountnumber", number, "acctstatus", status,
                "closedate", closedDaysAgo < 0 ? null : DateUtils.getLastDay(DateUtils.getCurrentDate(), closedDaysAgo),
                "issetbankinterface", bankInterface);
    }

    /**
     * The arguments alternate key and value: params("a", "1", "b", "2") gives {a=1, b=2}. An odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> params(String... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Collects the account id passed to each download, in call order.
     */
    private static List<Object> downloadedAccounts() {
        List<Object> out = new ArrayList<>();
        Registry.calls(DOWNLOAD).forEach(args -> out.add(args[0]));
        return out;
    }

    @Test
    void bankJournalDownTaskDownloadsTheOneAccountGiven() {
        DynamicObject a = account("001", "normal", -1, true);
        account("002", "normal", -1, true);

        // The account parameter is JSON carrying the id, and schedule_cycle "3" sets the start
        // date three days back.
        new BankJournalDownTask().execute(RequestContext.get(),
                params("bankaccountnumber", "{\"id\":" + id(a) + ",\"number\":\"001\"}", "schedule_cycle", "3"));

        List<Object[]> calls = Registry.calls(DOWNLOAD);
        assertEquals(1, calls.size());
        assertEquals(id(a), calls.get(0)[0]);
        // The start date is three days before today, and the end date is today.
        assertEquals(DateUtils.getLastDay(DateUtils.getCurrentDate(), 3), calls.get(0)[1]);
        assertEquals(DateUtils.getCurrentDate(), calls.get(0)[2]);
    }

    @Test
    void bankJournalDownTaskWithoutAccountTakesEveryEligibleBankInterfaceAccount() {
        DynamicObject open = account("001", "normal", -1, true);
        account("002", "closed", 10, true);
        DynamicObject closedLately = account("003", "closed", 1, true);
        account("004", "normal", -1, false);

        // With no account given, the task picks accounts itself: the open one and the one closed a
        // day ago are taken, while the one closed ten days ago and the one without a bank
        // interface are not.
        new BankJournalDownTask().execute(RequestContext.get(), params("schedule_cycle", "3"));

        assertEquals(Arrays.asList(id(open), id(closedLately)), downloadedAccounts());
    }

    @Test
    void bankJournalDownTaskWithNoAccountDownloadsNothingAndAFailureBecomesKDException() {
        account("002", "closed", 10, true);
        new BankJournalDownTask().execute(RequestContext.get(), params("schedule_cycle", "3"));
        // When no account qualifies, no download is requested at all.
        assertTrue(Registry.calls(DOWNLOAD).isEmpty());

        DynamicObject a = account("001", "normal", -1, true);
        // Replaces the download handler with one that always throws.
        Registry.service("tmc", "bei", "TransDetailDownloadService", "download", args -> {
            throw new IllegalStateException("bank interface offline");
        });
        KDException e = assertThrows(KDException.class, () -> new BankJournalDownTask().execute(RequestContext.get(),
                params("bankaccountnumber", "{\"id\":" + id(a) + "}")));
        assertTrue(e.getMessage().contains("bank interface offline"));
    }

    @Test
    void casAccountTaskByAccountRunsTheOperationOnTheListedNormalAccounts() {
        DynamicObject a = account("001", "normal", -1, true);
        DynamicObject b = account("002", "normal", -1, true);
        account("003", "normal", -1, true);
        account("004", "closed", 1, true);
        List<Object[]> got = new ArrayList<>();
        Registry.operation("am_acctbank_schedule/downloadstatement", (entity, ids, option) -> {
            got.add(new Object[]{ids, option});
            OperationResult result = new OperationResult();
            // Marks every id it receives as successful.
            result.getSuccessPkIds().addAll(Arrays.asList(ids));
            return result;
        });

        // The list is comma-separated: 003 is not listed and 004 is closed, so only 001 and 002
        // reach the operation.
        new AccountTask(true).execute(RequestContext.get(), params("bankaccountnumber", "001,002,004", "download_day", "3"));

        assertEquals(1, got.size());
        assertEquals(Arrays.asList(id(a), id(b)), Arrays.asList((Object[]) got.get(0)[0]));
        // The option carries download_day unchanged, as the text "3".
        assertEquals("3", ((OperateOption) got.get(0)[1]).getVariableValue("download_day"));
    }

    @Test
    void casAccountTaskOnRecordsOperatesOnlyOnTheLockedOnesAndReleasesTheirLocks() {
        DynamicObject acct = rec("bd_accountbanks", "bankaccountnumber", "001", "acctstatus", "normal");
        DynamicObject closed = rec("bd_accountbanks", "bankaccountnumber", "009", "acctstatus", "closed");
        DynamicObject free = rec("cas_bankstatement", "accountbank", acct, "billstatus", "B");
        DynamicObject busy = rec("cas_bankstatement", "accountbank", acct, "billstatus", "B");
        // This statement belongs to a closed account, so it stays unaudited although its status is
        // B.
        DynamicObject other = rec("cas_bankstatement", "accountbank", closed, "billstatus", "B");
        List<String> busyId = Collections.singletonList(String.valueOf(id(busy)));
        // Holds busy's audit lock beforehand, so the task cannot take it and skips that record.
        MutexServiceHelper.batchRequest(busyId, "cas_bankstatement", "audit_mutex");
        try {
            // The records mode needs no parameters; it finds statements through the filter on
            // status B.
            new AccountTask(false).execute(RequestContext.get(), null);
        } finally {
            // Releasing in finally keeps the test's own lock from blocking later tests if the task
            // throws.
            MutexServiceHelper.batchRelease(busyId, "cas_bankstatement", "audit_mutex");
        }

        assertEquals("C", stored(free).getString("billstatus"));
        assertEquals("B", stored(busy).getString("billstatus"));
        assertEquals("B", stored(other).getString("billstatus"));
        List<Object[]> audits = Registry.calls("operation/cas_bankstatement/audit");
        // The first audit call received only free's id, as a string.
        assertEquals(Collections.singletonList(String.valueOf(id(free))), Arrays.asList((Object[]) audits.get(0)[0]));
        List<String> freeId = Collections.singletonList(String.valueOf(id(free)));
        // Getting free's lock back shows the task released the lock it took.
        assertTrue(MutexServiceHelper.batchRequest(freeId, "cas_bankstatement", "audit_mutex").get(freeId.get(0)));
        MutexServiceHelper.batchRelease(freeId, "cas_bankstatement", "audit_mutex");
    }

    @Test
    void finOrgPreInsDataDelServiceDeletesOnlyUnreferencedUneditedPresets() {
        java.util.Date preset = DateUtils.stringToDate("20180821", "yyyyMMdd");
        // The fixed ids, together with the preset modify time, are what separate these rows from
        // own, which gets a generated id and is kept.
        DynamicObject unused = rec("bd_finorginfo", "id", 149783733937926144L, "modifytime", preset);
        DynamicObject used = rec("bd_finorginfo", "id", 149190356380972032L, "modifytime", preset);
        DynamicObject edited = rec("bd_finorginfo", "id", 149190740788933632L,
                "modifytime", DateUtils.stringToDate("20190105", "yyyyMMdd"));
        DynamicObject own = rec("bd_finorginfo", "modifytime", preset);
        // An account referencing used through its bank field is what keeps used from being
        // deleted.
        rec("bd_accountbanks", "bank", used);

        UpgradeResult result = new FinOrgPreInsDataDelService().beforeExecuteSqlWithResult("1.0", "1", "sys", "bd.sql");

        assertTrue(result.isSuccess());
        // The hook reports a success at warning level.
        assertEquals("warning", result.getEl());
        assertNull(stored(unused));
        assertNotNull(stored(used));
        assertNotNull(stored(edited));
        assertNotNull(stored(own));
    }
}
