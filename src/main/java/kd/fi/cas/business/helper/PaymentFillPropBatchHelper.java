/*
 * Fills and recalculates payment bills in a batch, for callers that change many bills at once
 * (the release of scheduled amounts): fillProp and calculateAmt of PaymentFillPropHelper applied to
 * each bill of the list.
 */
package kd.fi.cas.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PaymentFillPropBatchHelper {

    public static void fillProp(List<DynamicObject> payBills, boolean isFromSche) {
        for (DynamicObject payBill : payBills) {
            PaymentFillPropHelper.fillProp(payBill, isFromSche);
        }
    }

    public static void calculateAmt(DynamicObject payBill, Boolean isSave, Boolean isFromSche) {
        PaymentFillPropHelper.calculateAmt(payBill, isSave, isFromSche);
    }
}
