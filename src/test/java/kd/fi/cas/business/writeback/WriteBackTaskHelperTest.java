/*
 * Write-back tasks run through WriteBackTaskHelper as the bill operations call it: synchronously
 * on the consumer with a log row per task, or, for whitelisted source entities inside a
 * transaction, through the BatchWriteBackTxService branch that runs when the transaction commits.
 */
package kd.fi.cas.business.writeback;

import static kd.fi.cas.business.writeback.WriteBackFixture.arrival;
import static kd.fi.cas.business.writeback.WriteBackFixture.config;
import static kd.fi.cas.business.writeback.WriteBackFixture.logResults;
import static kd.fi.cas.business.writeback.WriteBackFixture.logs;
import static kd.fi.cas.business.writeback.WriteBackFixture.paid;
import static kd.fi.cas.business.writeback.WriteBackFixture.payBill;
import static kd.fi.cas.business.writeback.WriteBackFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;
import kd.fi.cas.business.pojo.TxServiceParam;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.entity.wirteback.WriteBackTaskLog;
import kd.fi.cas.info.WriteBackTaskInfo;

/**
 * Drives WriteBackTaskHelper and follows its effects: paid amounts on the arrival notice,
 * write-back log rows, the fpm queue, and the transaction-branch calls recorded in Registry.
 */
class WriteBackTaskHelperTest {

    private DynamicObject arrival;

    @BeforeEach
    void setUp() {
        WriteBackFixture.reset();
        // Only a pay configuration exists here, so every payment bill adds its actpayamt to the
        // notice's paidamount.
        config("pay");
        arrival = arrival();
    }

    /**
     * Compares amounts with compareTo so that scale is ignored: "500" matches 500.00. The plain
     * value is shown if the check fails.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), actual.toPlainString());
    }

    /**
     * Builds one task description per payment bill, with that bill's id and lc_arrival as the
     * source entity.
     */
    private static List<WriteBackTaskInfo> infos(DynamicObject... bills) {
        List<WriteBackTaskInfo> out = new ArrayList<>();
        for (DynamicObject bill : bills) {
            WriteBackTaskInfo info = new WriteBackTaskInfo();
            info.setBillId((Long) bill.getPkValue());
            info.setDataEntity("cas_paybill");
            info.setSourceEntity("lc_arrival");
            out.add(info);
        }
        return out;
    }

    /**
     * Saves the enabled whitelist configuration, with the given entity keys stored as a JSON
     * array.
     */
    private static void whitelist(String... entities) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("cas_extend_config");
        config.set("number", "fi.cas.writeback.whitelist");
        config.set("enable", "1");
        config.set("configvalue", com.alibaba.fastjson.JSON.toJSONString(entities));
        save(config);
    }

    @Test
    void synchronousTasksWriteBackByConfigurationAndLogEachTask() {
        DynamicObject bill = payBill(arrival.getPkValue(), "100");
        DynamicObject bill2 = payBill(arrival.getPkValue(), "50");

        // The four calls add 100, then 100, then 100 + 50, then 100 + 50, so the notice's paid
        // amount reaches 500.
        WriteBackTaskHelper.addRealtimeTask(bill, "lc_arrival", WriteBackOperateEnum.PAY);
        WriteBackTaskHelper.addRealtimeTaskEntry(bill, bill.getDynamicObjectCollection("entry"), "lc_arrival", "entry",
                WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class, new HashMap<>());
        WriteBackTaskHelper.batchAddRealtimeTask(new DynamicObject[]{bill, bill2}, "lc_arrival", WriteBackOperateEnum.PAY,
                PaymentDisposeConsumer.class, new HashMap<>());
        WriteBackTaskHelper.batchAddRealtimeTaskList(infos(bill, bill2), WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);

        assertAmount("500", paid(arrival));
        // batchAddRealtimeTask writes no log
        assertEquals(Arrays.asList("1", "1", "1", "1"), logResults());
        // Log rows keep call order: the first is from addRealtimeTask, and the last comes from the
        // list call for bill2.
        DynamicObject first = logs().get(0);
        assertEquals(bill.getPkValue().toString(), first.getString("billpk"));
        assertEquals("lc_arrival-pay", first.getString("opname"));
        // A task given no consumer class is logged with WriteBackConfigInvoker. A task given
        // PaymentDisposeConsumer is logged with that class.
        assertEquals(WriteBackConfigInvoker.class.getName(), first.getString("taskexecuteclass"));
        assertEquals(PaymentDisposeConsumer.class.getName(), logs().get(3).getString("taskexecuteclass"));
        // outside a transaction nothing goes to the fpm queue
        assertTrue(Registry.calls("mq/fpm.fpm_queue").isEmpty());
    }

    @Test
    void consumerFailureIsLoggedAndRethrownAndStopsTheGroup() {
        // No notice exists with id 4242, so writing back from this bill fails.
        DynamicObject broken = payBill(4242L, "10");
        DynamicObject good = payBill(arrival.getPkValue(), "20");

        KDBizException e = assertThrows(KDBizException.class, () -> WriteBackTaskHelper.addRealtimeTask(broken,
                "lc_arrival", WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class));
        // The stored exception text is the thrown message followed by the request's trace id in
        // parentheses.
        assertEquals(e.getMessage() + "(traceId:" + RequestContext.get().getTraceId() + ")",
                logs().get(0).getString("exception"));

        // The broken bill is first in the list, so the group stops at it. The good bill is neither
        // run nor logged, which leaves two failed rows in total and a paid amount of 0.
        assertThrows(KDBizException.class, () -> WriteBackTaskHelper.batchAddRealtimeTaskList(infos(broken, good),
                WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class));
        assertEquals(Arrays.asList("0", "0"), logResults());
        assertAmount("0", paid(arrival));
    }

    @Test
    void whitelistedSourceRunsAsEcBranchWhenTheTransactionCommits() {
        whitelist("lc_arrival");
        DynamicObject bill = payBill(arrival.getPkValue(), "100");
        DynamicObject bill2 = payBill(arrival.getPkValue(), "50");
        List<String> ids = Arrays.asList(bill.getPkValue().toString(), bill2.getPkValue().toString());

        // Inside a transaction, a whitelisted source is not written back at once. It is registered
        // as a branch that runs on commit.
        try (TXHandle tx = TX.required()) {
            WriteBackTaskHelper.batchAddRealtimeTaskList(infos(bill, bill2), WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);

            // One fpm message is sent. Its billInfoMap lists one source id per task under the
            // source entity, so the same notice id appears twice.
            Map<?, ?> message = (Map<?, ?>) Registry.calls("mq/fpm.fpm_queue").get(0)[0];
            assertEquals("smart_collect_sync_data", message.get("businesstype"));
            Map<?, ?> billInfo = (Map<?, ?>) message.get("billInfoMap");
            assertEquals(Arrays.asList(arrival.getPkValue(), arrival.getPkValue()), billInfo.get("lc_arrival"));
            Object[] branch = Registry.calls("kdtx/register").get(0);
            assertEquals("BatchWriteBackTxService", branch[2]);
            assertEquals(2, ((TxServiceParam) branch[3]).getWriteBackTaskList().size());
            // Both bill ids stay locked until the transaction ends.
            assertEquals(ids, TxCheckUtil.getLocked(ids));
            // Before commit, nothing has been written back and nothing has been logged.
            assertAmount("0", paid(arrival));
            assertTrue(logs().isEmpty());
        }

        // On commit the branch runs both tasks: 100 + 50 = 150, with two successful log rows, and
        // the bill locks are released.
        assertAmount("150", paid(arrival));
        assertEquals(Arrays.asList("1", "1"), logResults());
        assertTrue(TxCheckUtil.getLocked(ids).isEmpty());
    }

    @Test
    void rolledBackTransactionNeverRunsItsBranch() {
        whitelist("lc_arrival");
        DynamicObject bill = payBill(arrival.getPkValue(), "100");

        try (TXHandle tx = TX.required()) {
            WriteBackTaskHelper.batchAddRealtimeTaskList(infos(bill), WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
            // With rollback marked, closing the handle runs no branch, logs nothing and still
            // releases the lock.
            tx.markRollback();
        }

        assertAmount("0", paid(arrival));
        assertTrue(logs().isEmpty());
        assertTrue(Registry.calls("kdtx/done").isEmpty());
        assertTrue(TxCheckUtil.getLocked(Arrays.asList(bill.getPkValue().toString())).isEmpty());
    }

    @Test
    void deleteAndNonWhitelistedSourcesStaySynchronous() {
        // Only ap_settle is whitelisted, so lc_arrival runs at once even inside the transaction:
        // 100.
        whitelist("ap_settle");
        // A delete configuration is added, so the DELETE operation also has a mapping. It too
        // adds, which takes the total to 200.
        config("delete");
        DynamicObject bill = payBill(arrival.getPkValue(), "100");

        try (TXHandle tx = TX.required()) {
            WriteBackTaskHelper.batchAddRealtimeTaskList(infos(bill), WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
            assertAmount("100", paid(arrival));
        }
        whitelist("lc_arrival");
        try (TXHandle tx = TX.required()) {
            // lc_arrival is now whitelisted, but DELETE still runs at once.
            WriteBackTaskHelper.batchAddRealtimeTaskList(infos(bill), WriteBackOperateEnum.DELETE, PaymentDisposeConsumer.class);
            assertAmount("200", paid(arrival));
        }
        // Neither call registers a branch.
        assertTrue(Registry.calls("kdtx/register").isEmpty());
    }

    @Test
    void failingEcBranchLogsEveryTaskAndStaysWithTheTransactionService() {
        whitelist("lc_arrival");
        DynamicObject broken = payBill(4242L, "10");
        DynamicObject good = payBill(arrival.getPkValue(), "20");

        try (TXHandle tx = TX.required()) {
            // Here the broken bill comes second, and the failure happens only when the branch runs
            // at commit.
            WriteBackTaskHelper.batchAddRealtimeTaskList(infos(good, broken), WriteBackOperateEnum.PAY, PaymentDisposeConsumer.class);
        }

        // the batch fails as a whole: both tasks logged failed, nothing saved
        assertEquals(Arrays.asList("0", "0"), logResults());
        assertAmount("0", paid(arrival));
        // The failure is reported under the transaction service name.
        assertEquals("BatchWriteBackTxService", Registry.calls("kdtx/failed").get(0)[0]);
    }

    @Test
    void partPaymentSettlementIsRegisteredAndRunInItsOwnTransaction() {
        // A payment type marked as part payment, together with a settlement record whose main bill
        // is this payment bill, is what cancelSettle acts on.
        DynamicObject payType = BusinessDataServiceHelper.newDynamicObject("cas_paymenttype");
        payType.set("ispartpayment", true);
        save(payType);
        DynamicObject bill = payBill(arrival.getPkValue(), "100");
        bill.set("paymenttype", payType);
        save(bill);
        DynamicObject settle = BusinessDataServiceHelper.newDynamicObject("ap_settlerecord");
        settle.set("mainbilltype", "cas_paybill");
        settle.set("mainbillid", bill.getPkValue());
        save(settle);

        // The bill is read back from the Store so that its payment type is the one that was saved.
        WriteBackTaskHelper.cancelSettle(Store.get("cas_paybill", bill.getPkValue()), WriteBackOperateEnum.CANCELPAY);

        Object[] branch = Registry.calls("kdtx/register").get(0);
        // The registered branch names ap_settle and carries the bill id as a string.
        assertEquals("ap_settle", branch[4]);
        assertEquals(Arrays.asList(bill.getPkValue().toString()), branch[7]);
        // The settlement task is logged once, as successful, under ap_settle-cancelpay.
        assertEquals(Arrays.asList("1"), logResults());
        assertEquals("ap_settle-cancelpay", logs().get(0).getString("opname"));
    }

    @Test
    void taskFromStoredRecordAndItsLog() {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cas_writebacktasklog");
        record.set("taskexecuteclass", PaymentDisposeConsumer.class.getName());
        record.set("param", "{\"isNew\":true}");
        record.set("billpk", "42");
        record.set("sourceentitykey", "lc_arrival");
        // The padded operation text still resolves to CHARGEBACK.
        record.set("operation", " chargeback ");
        record.set("entitykey", "cas_paybill");
        save(record);

        WriteBackTask task = new WriteBackTask(Store.get("cas_writebacktasklog", record.getPkValue()));
        assertEquals(WriteBackOperateEnum.CHARGEBACK, task.getOperation());
        assertEquals(PaymentDisposeConsumer.class, task.getConsumer());
        // The stored string "42" becomes the long bill key 42.
        assertEquals(42L, task.getBillPk());
        // The JSON param text is parsed into the custom-parameter map, keeping its boolean value.
        assertEquals(true, task.getCustomParams().get("isNew"));

        DynamicObject log = task.toLog().toNewDynamicObject();
        assertEquals("lc_arrival-chargeback", log.getString("opname"));
        // A task built from a record and never run is logged with result "-1".
        assertEquals("-1", log.getString("result"));
        assertEquals("42", log.getString("billpk"));
        assertEquals(PaymentDisposeConsumer.class.getName(), log.getString("taskexecuteclass"));
        assertEquals(RequestContext.get().getUserName(), log.getString("username"));

        // an unknown operation: toLog stops at the operation name
        record.set("operation", "approve");
        // The in-memory record with operation "approve" is used without saving it.
        WriteBackTaskLog partial = new WriteBackTask(record).toLog();
        DynamicObject partialLog = partial.toNewDynamicObject();
        assertNull(new WriteBackTask(record).getOperation());
        assertNull(partialLog.get("opname"));
        assertNull(partialLog.get("result"));
    }

    @Test
    void failedTaskKeepsTheMessageAndTheStackTrace() {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("cas_writebacktasklog");
        // The result is set to "1" first, so the "0" below can only come from recordException.
        task.set("result", "1");
        save(task);

        WriteBackTaskHelper.recordException(task, new KDBizException("回写失败"));

        DynamicObject stored = Store.get("cas_writebacktasklog", task.getPkValue());
        assertEquals("0", stored.getString("result"));
        assertEquals("回写失败", stored.getString("exception"));
        // exception_tag holds the stack trace text, which starts with the exception class and its
        // message.
        assertTrue(stored.getString("exception_tag").contains("KDBizException: 回写失败"), stored.getString("exception_tag"));
    }
}
