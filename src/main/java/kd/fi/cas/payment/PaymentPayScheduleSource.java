/*
 * The payment bill as a source of payment scheduling (付款排程): whether a new payment bill is put
 * to wait for scheduling instead of being paid directly.
 */
package kd.fi.cas.payment;

import kd.bos.dataentity.entity.DynamicObject;

public class PaymentPayScheduleSource {

    private static final PaymentPayScheduleSource INSTANCE = new PaymentPayScheduleSource();

    private PaymentPayScheduleSource() {
    }

    public static PaymentPayScheduleSource getInstance() {
        return INSTANCE;
    }

    /**
     * 付款单是否进入付款排程：付款单组织启用了付款排程时进入
     * @param paymentBill 付款单
     * @param isOpenSchedule 付款单组织是否启用付款排程（psd001）
     */
    public boolean isAddScheduleSource(DynamicObject paymentBill, Boolean isOpenSchedule) {
        return Boolean.TRUE.equals(isOpenSchedule);
    }
}
