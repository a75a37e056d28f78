/*
 * Bank account rules of the cash module: which settlement types an account may be used with, and
 * the orgs that may use each account.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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

    /**
     * 银行账户的使用权组织：开户组织（company），按账户id分组
     */
    public static Map<Long, Set<Long>> getUserAuthorityOrgsByAccIds(Set<Long> accountIds) {
        Map<Long, Set<Long>> out = new HashMap<>(accountIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bd_accountbanks", "id,company",
                new QFilter[]{new QFilter("id", "in", accountIds)})) {
            if (row.getLong("company") != 0L) {
                out.computeIfAbsent(row.getLong("id"), k -> new HashSet<>()).add(row.getLong("company"));
            }
        }
        return out;
    }
}
