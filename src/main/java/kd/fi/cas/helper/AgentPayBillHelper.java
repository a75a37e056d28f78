/*
 * Agent payment bills (cas_agentpaybill). A salary bill keeps its amounts encoded (Base64 of the
 * amount's text) so that lists and logs show no plain salary; decodeAmount turns them back into
 * numbers on a loaded bill. Amounts held as numbers are left as they are.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.util.EmptyUtil;

public class AgentPayBillHelper {

    private static final String[] HEAD_AMOUNTS = {"actpayamount", "dpamt"};
    private static final String[] ENTRY_AMOUNTS = {"e_amount"};

    /** 解密代发单金额 (表头及分录) */
    public static void decodeAmount(DynamicObject bill) {
        decode(bill, HEAD_AMOUNTS);
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            decode(row, ENTRY_AMOUNTS);
        }
    }

    private static void decode(DynamicObject obj, String[] names) {
        for (String name : names) {
            Object value = obj.get(name);
            if (value instanceof String && EmptyUtil.isNoEmpty(value)) {
                String text = new String(Base64.getDecoder().decode((String) value), StandardCharsets.UTF_8);
                obj.set(name, new BigDecimal(text));
            }
        }
    }
}
