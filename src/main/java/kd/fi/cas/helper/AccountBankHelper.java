/*
 * Bank account rules of the cash module: which settlement types an account may be used with.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountBankHelper {

    /**
     * 账户是否支持该结算方式: the account's settlementtype list (multi base data, fbasedataid) holds
     * the settlement type; without a settlement type there is nothing to check.
     */
    public static boolean inSettleType(DynamicObject accountBank, DynamicObject settleType) {
        if (settleType == null) {
            return true;
        }
        for (DynamicObject row : accountBank.getDynamicObjectCollection("settlementtype")) {
            DynamicObject type = row.getDynamicObject("fbasedataid");
            if (type != null && type.getLong("id") == settleType.getLong("id")) {
                return true;
            }
        }
        return false;
    }
}
