/*
 * The trade-code upgrade runs on payment bills in the stand-in store: only paid cross-border bills
 * whose code text names an enabled transaction code and that have no tradecode yet get it, and
 * nothing else of them changes.
 */
package kd.fi.cas.business.upgrade.paybill;

import static kd.fi.cas.business.Records.id;
import static kd.fi.cas.business.Records.obj;
import static kd.fi.cas.business.Records.rec;
import static kd.fi.cas.business.Records.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.Records;

/**
 * Each test resets the records, stores transaction codes and payment bills, runs the upgrade and
 * reads the bills back.
 */
class PaymentTradeCodeUpgradeServiceTest {

    @BeforeEach
    void setUp() {
        Records.reset();
    }

    /**
     * The bill number is built from the code text; a null tradeCode leaves the reference empty.
     */
    private static DynamicObject payBill(boolean crossPay, String status, String code, Object tradeCode) {
        return rec("cas_paybill", "billno", "P-" + code, "iscrosspay", crossPay, "billstatus", status,
                "transactioncode", code, "tradecode", tradeCode);
    }

    @Test
    void updatePaymentTradeCodeFillsTheEnabledCodeOnPaidCrossBorderBills() {
        DynamicObject code = rec("cas_transaction_code", "number", "121010", "enable", "1");
        rec("cas_transaction_code", "number", "999999", "enable", "0");
        // Only filled meets every condition: it is cross-border, paid ("D"), its code is enabled
        // and it has no trade code yet. Each of the other bills fails exactly one condition.
        DynamicObject filled = payBill(true, "D", "121010", null);
        DynamicObject disabled = payBill(true, "D", "999999", null);
        DynamicObject domestic = payBill(false, "D", "121010", null);
        DynamicObject unpaid = payBill(true, "C", "121010", null);
        DynamicObject already = payBill(true, "D", "121010", 7L);

        // The upgrade answers a fixed JSON success text.
        assertEquals("{\"statusCode\":\"SUCCESS\"}", new PaymentTradeCodeUpgradeService().updatePaymentTradeCode());

        DynamicObject after = stored(filled);
        assertEquals(id(code), after.getLong("tradecode"));
        // The number and the status read back unchanged, so only tradecode was written.
        assertEquals("P-121010", after.getString("billno"));
        assertEquals("D", after.getString("billstatus"));
        // getLong on an empty reference reads 0.
        assertEquals(0L, stored(disabled).getLong("tradecode"));
        assertEquals(0L, stored(domestic).getLong("tradecode"));
        assertEquals(0L, stored(unpaid).getLong("tradecode"));
        // An existing trade code is kept, not overwritten.
        assertEquals(7L, stored(already).getLong("tradecode"));
    }

    @Test
    void updatePaymentTradeCodeReachesEveryMatchingBillPastTheFirstPage() {
        DynamicObject code = rec("cas_transaction_code", "number", "121010", "enable", "1");
        DynamicObject[] bills = new DynamicObject[4500];
        for (int i = 0; i < bills.length; i++) {
            // Built unsaved and stored in one batch, so all 4500 matching bills exist before the
            // upgrade runs.
            bills[i] = obj("cas_paybill", "iscrosspay", true, "billstatus", "D", "transactioncode", "121010");
        }
        SaveServiceHelper.save(bills);
        DynamicObject unknown = payBill(true, "D", "000000", null);

        assertEquals("{\"statusCode\":\"SUCCESS\"}", new PaymentTradeCodeUpgradeService().updatePaymentTradeCode());

        // All 4500 bills got the code, so the upgrade does not stop after its first page.
        assertEquals(4500, QueryServiceHelper.query("cas_paybill", "id",
                new QFilter[]{new QFilter("tradecode", "=", id(code))}).size());
        // A code text with no matching transaction code leaves the bill without a trade code.
        assertEquals(0L, stored(unknown).getLong("tradecode"));
    }
}
