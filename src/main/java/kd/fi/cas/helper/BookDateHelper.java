/*
 * Book dates of cash bills: when an org keeps the book date in step with the pay date (parameter
 * cs1052), a new pay date becomes the bill's book date, but never one before the org's cash books
 * start (its cash initialisation's startdate); and the book date a journal takes from its org's
 * parameters: cs104 (cs1041 for bills, cs1042 for vouchers in mixed booking) chooses 2 the current
 * date, 3 the record's book date (its biz date when it has none), otherwise the biz date.
 */
package kd.fi.cas.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BookDateHelper {

    /**
     * 付款日期变更后同步记账日期
     *
     * @param syncBookDate org id as text -> cs1052 (记账日期与付款日期同步)
     * @param initCashes   org id -> cash initialisation
     * @param payBill      付款单
     * @param payDate      新的付款日期
     * @param orgParamMap  org id as text -> cs105 (登账参数)
     */
    public static void payBookDate(Map<String, Object> syncBookDate, Map<Long, DynamicObject> initCashes,
                                   DynamicObject payBill, Date payDate, Map<String, Object> orgParamMap) {
        Long orgId = DynamicObjectHelper.getPk(payBill, "org");
        if (payDate == null || !SystemParameterHelper.getBoolean(syncBookDate.get(String.valueOf(orgId)))) {
            return;
        }
        Date bookDate = payDate;
        DynamicObject initCash = initCashes.get(orgId);
        Date startDate = initCash == null ? null : initCash.getDate("startdate");
        if (startDate != null && bookDate.before(startDate)) {
            bookDate = startDate;
        }
        payBill.set("bookdate", bookDate);
    }

    /** 按付款日期取记账日期：付款日期，早于出纳启用日期时取启用日期 */
    public static Date getBookDate(DynamicObject initCash, Date payDate) {
        Date startDate = initCash == null ? null : initCash.getDate("startdate");
        return startDate != null && payDate.before(startDate) ? startDate : payDate;
    }

    public static Date getBookDate(Date bookDate, Date bizDate, String sourceBillType, Map<String, Object> params) {
        String key = "cs104";
        if (SystemParameterHelper.isVoucherMixBookJournalVal(params.get("cs105"))) {
            key = "gl_voucher".equals(sourceBillType) ? "cs1042" : "cs1041";
        }
        int rule = SystemParameterHelper.getInteger(params.get(key));
        if (rule == 2) {
            return new Date();
        }
        if (rule == 3 && bookDate != null) {
            return bookDate;
        }
        return bizDate;
    }
}
