/*
 * Agent payment bills (cas_agentpaybill). A salary bill keeps its amounts encoded (Base64 of the
 * amount's text) so that lists and logs show no plain salary: the save writes the encoded copies
 * (e_encryptamount, e_encryptlocalamt) and, for a type that encrypts, clears the plain amounts;
 * decodeAmount turns them back into numbers on a loaded bill, and unaudit wipes the plain entry
 * amounts of an encrypted salary bill again. Amounts held as numbers are left as they are.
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
    /** 分录明文金额与其加密副本 */
    private static final String[][] ENTRY_ENCRYPTED = {{"e_amount", "e_encryptamount"}, {"e_localamt", "e_encryptlocalamt"}};

    /** 解密代发单金额 (表头及分录) */
    public static void decodeAmount(DynamicObject bill) {
        decode(bill, HEAD_AMOUNTS);
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            decode(row, ENTRY_AMOUNTS);
            for (String[] pair : ENTRY_ENCRYPTED) {
                Object encrypted = row.get(pair[1]);
                if (EmptyUtil.isEmpty(row.get(pair[0])) && encrypted instanceof String && EmptyUtil.isNoEmpty(encrypted)) {
                    row.set(pair[0], decodeAmount((String) encrypted));
                }
            }
        }
    }

    private static void decode(DynamicObject obj, String[] names) {
        for (String name : names) {
            Object value = obj.get(name);
            if (value instanceof String && EmptyUtil.isNoEmpty(value)) {
                obj.set(name, decodeAmount((String) value));
            }
        }
    }

    private static BigDecimal decodeAmount(String encoded) {
        return new BigDecimal(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
    }

    /** 金额加密 */
    public static String encodeAmount(BigDecimal amount) {
        return Base64.getEncoder().encodeToString(amount.toPlainString().getBytes(StandardCharsets.UTF_8));
    }

    /** 是否工资代发: the bill's type is one that encrypts its amounts. */
    public static boolean isPaySalary(DynamicObject bill) {
        DynamicObject billType = bill.getDynamicObject("billtype");
        return billType != null && BillTypeHelper.isEncrypt(String.valueOf(billType.getPkValue()));
    }

    /** 擦除分录明文金额; the encrypted copies stay. */
    public static void wipeEntryAmount(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            for (String[] pair : ENTRY_ENCRYPTED) {
                row.set(pair[0], null);
            }
        }
    }
}
