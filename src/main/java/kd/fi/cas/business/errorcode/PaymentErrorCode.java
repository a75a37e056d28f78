/*
 * Error codes of the payment bill's operations: a bill that is not submitted can't be audited.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class PaymentErrorCode {

    public ErrorCode STATUS_CANNOT_AUDIT() {
        return new ErrorCode("STATUS_CANNOT_AUDIT", ResManager.loadKDString("只有已提交状态的付款单才能审核。",
                "PaymentErrorCode_0", "fi-cas-business"));
    }
}
