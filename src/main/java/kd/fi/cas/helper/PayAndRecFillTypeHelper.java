/*
 * Bill types on payment and receipt entries: an entry without its own receiving type takes the
 * receipt's.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class PayAndRecFillTypeHelper {

    /** 收款单分录收款类型为空时取表头收款类型 */
    public static void fillReceBillEntryType(DynamicObject recBill) {
        Object receivingType = recBill.get("receivingtype");
        if (receivingType == null) {
            return;
        }
        for (DynamicObject entry : recBill.getDynamicObjectCollection("entry")) {
            if (entry.get("e_receivingtype") == null) {
                entry.set("e_receivingtype", receivingType);
            }
        }
    }
}
