/*
 * RecPayerIdServieHelper.recPayidUpdate sets the payer of receipt bills from an exact name.
 */
package kd.fi.cas.business.helper;

import static kd.fi.cas.business.helper.RecFixture.base;
import static kd.fi.cas.business.helper.RecFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class RecPayerIdServieHelperTest {

    @BeforeEach
    void setUp() {
        RecFixture.reset();
    }

    /**
     * A payer of 0 means no payer is set. An itemPayer of 0 leaves the field unset on the saved
     * bill.
     */
    private static DynamicObject bill(String payerType, long payer, String payerName, long itemPayer) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        bill.set("payertype", payerType);
        bill.set("payer", payer);
        bill.set("payername", payerName);
        if (itemPayer != 0L) {
            bill.set("itempayer", itemPayer);
        }
        return save(bill);
    }

    /**
     * Reloads from the store so assertions see what recPayidUpdate saved, not the objects held
     * here.
     */
    private static DynamicObject reload(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_recbill");
    }

    @Test
    void payerIsSetFromTheExactNameAndItemPayerOnlyWhenEmpty() {
        DynamicObject customer = base("bd_customer", "Acme");
        DynamicObject supplier = base("bd_supplier", "Sup");
        // A second customer whose name only starts with "Acme". The byName bill is still expected
        // to get the customer named exactly "Acme".
        base("bd_customer", "Acme Ltd");
        DynamicObject byName = bill("bd_customer", 0L, "Acme", 0L);
        DynamicObject withItemPayer = bill("bd_supplier", 0L, "Sup", 55L);
        DynamicObject unknown = bill("bd_customer", 0L, "Nobody", 0L);
        // Already has payer 99; the update must leave it as it is.
        DynamicObject set = bill("bd_customer", 99L, "Acme", 0L);

        RecPayerIdServieHelper.recPayidUpdate();

        assertEquals(customer.getPkValue(), reload(byName).getLong("payer"));
        assertEquals(customer.getPkValue(), reload(byName).getLong("itempayer"));
        assertEquals(supplier.getPkValue(), reload(withItemPayer).getLong("payer"));
        // itempayer already held 55, so only payer is filled in.
        assertEquals(55L, reload(withItemPayer).getLong("itempayer"));
        // No base record is named "Nobody", so the payer stays 0.
        assertEquals(0L, reload(unknown).getLong("payer"));
        assertEquals(99L, reload(set).getLong("payer"));
    }

    @Test
    void theRepairIsItsOwnTransactionAndOutlivesTheCallersRollback() {
        DynamicObject customer = base("bd_customer", "Acme");
        DynamicObject byName = bill("bd_customer", 0L, "Acme", 0L);

        // Opens a caller transaction and rolls it back after the call. The payer still being set
        // afterwards shows the update committed on its own.
        TXHandle caller = TX.required();
        RecPayerIdServieHelper.recPayidUpdate();
        caller.markRollback();
        caller.close();

        assertEquals(customer.getPkValue(), reload(byName).getLong("payer"));
    }
}
