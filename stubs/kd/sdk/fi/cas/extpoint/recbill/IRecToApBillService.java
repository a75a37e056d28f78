/*
 * Stand-in for the host platform's SDK extension point of the cash module: an extension decides,
 * per receipt bill id, whether a payable bill is generated for it (agent receipts).
 */
package kd.sdk.fi.cas.extpoint.recbill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IRecToApBillService {

    Map<Long, Boolean> isPushApBill(DynamicObject[] recBills);
}
