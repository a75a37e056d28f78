/*
 * A source bill type's answer to its journals: writes the journals' book date back to the bills
 * they were booked from, directly or through the vouchers made of them.
 */
package kd.fi.cas.business.journal.callback;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICallBackService {

    /** journals booked from the bills themselves (sourcebillid is the bill) */
    void updateBookDate(List<DynamicObject> journals);

    /** journals booked from vouchers; infos name each voucher's source bill */
    void updateBookDate(List<DynamicObject> journals, List<VoucherSourceBillInfo> infos);
}
