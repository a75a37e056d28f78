/*
 * The payment-schedule service the cash module offers the schedule module: push schedules to
 * payment bills, fix, charge back and delete them (JSON in, JSON out), and the part-payment checks
 * of payment applications by bill number.
 */
package kd.fi.cas.business.paysche.rpc;

import java.util.Map;
import java.util.Set;

public interface IPayScheRpcApi {

    String pushPayBill(String payInfoListJson);

    String fixPayScheBill(String fixInfoListJson);

    String chargeBack(String chargeBackListJson);

    String deletePayBill(String chargeBackListJson);

    boolean isPartPaymentBySourceBillNo(String sourceBillNo);

    Map<String, Boolean> isPartPaymentBySourceBillNos(Set<String> sourceBillNo);
}
