/*
 * Payment schedules on the cash side: push schedules to payment bills, lower the payment of fixed
 * schedules, and take the amounts of charged-back or deleted schedules back from their bills.
 */
package kd.fi.cas.business.paysche.serive;

import java.util.List;

import kd.fi.cas.business.paysche.bean.ChargeBackInfo;
import kd.fi.cas.business.paysche.bean.PayRpcResult;
import kd.fi.cas.business.paysche.bean.PayScheFixInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixResult;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;

public interface IPayScheService {

    List<PayRpcResult> pushPayBill(List<PaySchePayInfo> payInfoList);

    List<PayScheFixResult> fixPayScheBill(List<PayScheFixInfo> fixInfoList);

    PayRpcResult chargeBack(List<ChargeBackInfo> chargeBackInfoList);

    PayRpcResult deletePayBill(List<ChargeBackInfo> chargeBackInfoList);
}
