/*
 * The period-close record of an org and period: started, finished with its check items, deleted,
 * each write in a transaction of its own.
 */
package kd.fi.cas.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.standin.Store;

/**
 * Drives CloseRecordHelper through the life of one cas_closerecord for the fixture's org and jan
 * period: startRecord, two finishRecord calls, then deleteRecord, reading the stored record back
 * after each step. The second test wraps startRecord in a required transaction and marks that
 * transaction for rollback, and it expects the record to remain.
 */
class CloseRecordHelperTest {

    private long org;
    private long period;

    @BeforeEach
    void setUp() {
        // BalanceFixture.create supplies the org and the jan period, and only their primary keys
        // are kept, cast to Long.
        BalanceFixture f = BalanceFixture.create();
        org = (Long) f.org.getPkValue();
        period = (Long) f.jan.getPkValue();
    }

    /**
     * Every item built here carries form number cas_paybill, so any null formnumber read back was
     * cleared by the helper, not left unset.
     */
    static CloseCheckItemResult item(String name, String state, String message) {
        CloseCheckItemResult item = new CloseCheckItemResult();
        item.setCheckItem(name);
        item.setCheckState(state);
        item.setMessage(message);
        item.setFormNumber("cas_paybill");
        return item;
    }

    /**
     * Asserts that exactly one close record exists, so repeated finishRecord calls must update the
     * started record rather than add one, then reloads it by key to read what was stored.
     */
    private DynamicObject record() {
        List<DynamicObject> records = Store.records("cas_closerecord");
        assertEquals(1, records.size());
        return Store.get("cas_closerecord", records.get(0).getPkValue());
    }

    @Test
    void startFinishAndDeleteTheRecord() {
        // The record is saved with status "B" as soon as the close starts, before any finish.
        CloseRecordHelper.startRecord(org, period, 1000L);
        assertEquals("B", record().getString("closestatus"));

        OperationResult ok = new OperationResult();
        // A result with no errors, plus one item in state "0" and one in state "1".
        CloseRecordHelper.finishRecord(org, period, 1000L, 2000L, ok,
                Arrays.asList(item("unpaid bills", "0", "2 bills unpaid"), item("journals", "1", "fine")));
        DynamicObject done = record();
        assertEquals("E", done.getString("closestatus"));
        // The fail reason comes from the message of the item in state "0", even though the
        // operation itself succeeded.
        assertEquals("2 bills unpaid", done.getString("failreason"));
        assertEquals(2, done.getDynamicObjectCollection("entryentity").size());
        // On success the "0" item is stored with check state "2", and the "1" item keeps no form
        // number.
        assertEquals("2", done.getDynamicObjectCollection("entryentity").get(0).getString("checkstate"));
        assertNull(done.getDynamicObjectCollection("entryentity").get(1).get("formnumber"));

        OperationResult failed = new OperationResult();
        failed.addErrorInfo(new OperateErrorInfo("period not closable", null));
        // Same start time 1000, a later end time 3000, and one error info on the result.
        CloseRecordHelper.finishRecord(org, period, 1000L, 3000L, failed, Arrays.asList(item("unpaid bills", "0", "x")));
        assertEquals("D", record().getString("closestatus"));
        // With errors, the fail reason is the error message and the "0" item is stored as "0".
        assertEquals("period not closable", record().getString("failreason"));
        assertEquals("0", record().getDynamicObjectCollection("entryentity").get(0).getString("checkstate"));

        CloseRecordHelper.deleteRecord(org, period);
        assertTrue(Store.records("cas_closerecord").isEmpty());
    }

    @Test
    void theRecordOutlivesTheCallersRollback() {
        try (TXHandle tx = TX.required()) {
            CloseRecordHelper.startRecord(org, period, 1000L);
            // markRollback undoes the caller's transaction, and the assertion after the block
            // shows that startRecord's write is committed apart from it.
            tx.markRollback();
        }
        assertEquals("B", record().getString("closestatus"));
    }
}
