/*
 * Receipts tied to receivables (ar_*): a receipt made from a receivable bill has its entry amounts
 * locked by that bill, so they cannot be claimed or settled again (e_lockamt = the receivable
 * amount, nothing left unlocked). Receipts from any other source are left as they are.
 */
package kd.fi.cas.business.arap;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class ArApRecHelper {

    /** 来源应收单的收款单锁定分录金额 */
    public static void lockEntryAmtForArBill(DynamicObject recBill) {
        if (!recBill.getString("sourcebilltype").startsWith("ar_")) {
            return;
        }
        for (DynamicObject entry : recBill.getDynamicObjectCollection("entry")) {
            entry.set("e_lockamt", entry.getBigDecimal("e_receivableamt"));
            entry.set("e_unlockamt", BigDecimal.ZERO);
        }
    }
}
