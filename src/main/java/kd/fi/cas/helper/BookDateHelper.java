/*
 * The book date a journal takes from its org's parameters: cs104 (cs1041 for bills, cs1042 for
 * vouchers in mixed booking) chooses 2 the current date, 3 the record's book date (its biz date
 * when it has none), otherwise the biz date.
 */
package kd.fi.cas.helper;

import java.util.Date;
import java.util.Map;

public class BookDateHelper {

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
