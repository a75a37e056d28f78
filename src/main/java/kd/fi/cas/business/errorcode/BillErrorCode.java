/*
 * Error codes shared by the cash bills: an entrusted payment bill that can't be pushed on to the
 * entrusted org's payment bill.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class BillErrorCode {

    public ErrorCode WTBILL_CANNOT_PUSH() {
        return new ErrorCode("WTBILL_CANNOT_PUSH", ResManager.loadKDString("委托付款单没有可用的付款单下推规则，不能下推生成受托方付款单。",
                "BillErrorCode_0", "fi-cas-business"));
    }
}
