/*
 * Error codes of journal booking: a book date before the current period that may not be moved,
 * and vouchers that the booking message could not lock.
 */
package kd.fi.cas.business.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class JournalErrorCode {

    public ErrorCode JOURNAL_CHG_DATE() {
        return new ErrorCode("JOURNAL_CHG_DATE", ResManager.loadKDString("登账日期早于出纳当前期间，且参数不允许调整登账日期，登账失败。",
                "JournalErrorCode_0", "fi-cas-business"));
    }

    public ErrorCode JOURNAL_EC_LOCK_ERROR() {
        return new ErrorCode("JOURNAL_EC_LOCK_ERROR", ResManager.loadKDString("凭证正在登账处理中，加锁失败，请稍后再试。",
                "JournalErrorCode_1", "fi-cas-business"));
    }
}
