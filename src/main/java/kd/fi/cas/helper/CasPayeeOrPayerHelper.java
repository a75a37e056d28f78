/*
 * Counterparty data of a cash bill: for a supplier or customer payee (payer on a receipt), the bank
 * row of its bank entry (entry_bank) that carries the bill's account number, else its default row,
 * else its first, with its e-mail and address.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.util.EmptyUtil;

public class CasPayeeOrPayerHelper {

    /**
     * 收付款人信息: payeebanknum, accountname, payeebank (bd_bebank), payeeemail, payeeaddress; empty
     * for other counterparty types or an unknown counterparty.
     */
    public static Map<String, Object> getPayeeOrPayerInfo(Object payee, Object payeeType, String billName, String bankNum) {
        Map<String, Object> info = new HashMap<>();
        String type = payeeType == null ? "" : payeeType.toString();
        Object payeeId = payee instanceof DynamicObject ? ((DynamicObject) payee).getPkValue() : payee;
        if (EmptyUtil.isEmpty(payeeId) || "0".equals(payeeId.toString())
                || !(AsstActTypeEnum.SUPPLIER.getValue().equals(type) || AsstActTypeEnum.CUSTOMER.getValue().equals(type))) {
            return info;
        }
        DynamicObject partner = BusinessDataServiceHelper.loadSingleFromCache(payeeId, type);
        if (partner == null) {
            return info;
        }
        DynamicObject bankRow = null;
        DynamicObjectCollection banks = partner.getDynamicObjectCollection("entry_bank");
        for (DynamicObject row : banks) {
            if (EmptyUtil.isNoEmpty(bankNum) && bankNum.equals(row.getString("bankaccount"))) {
                bankRow = row;
                break;
            }
            if (bankRow == null && row.getBoolean("isdefault_bank")) {
                bankRow = row;
            }
        }
        if (bankRow == null && !banks.isEmpty()) {
            bankRow = banks.get(0);
        }
        if (bankRow != null) {
            info.put("payeebanknum", bankRow.getString("bankaccount"));
            info.put("accountname", bankRow.getString("accountname"));
            info.put("payeebank", bankRow.getDynamicObject("bank"));
        }
        info.put("payeeemail", partner.getString("email"));
        info.put("payeeaddress", partner.getString("address"));
        return info;
    }
}
