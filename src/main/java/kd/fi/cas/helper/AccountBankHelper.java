/*
 * Bank accounts (bd_accountbanks) as the cashier uses them: whether accounts can still be used,
 * that is exist and are not closed (acctstatus "closed").
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountBankHelper {

    public static final String ENTITY = "bd_accountbanks";
    public static final String CLOSED = "closed";

    /** 账户id(字符串) -> 账户可用 (存在且未销户); orgIds are the orgs that asked */
    public static Map<String, Boolean> isEntrustCanUseAccounts(Set<Long> orgIds, Set<Long> accountIds) {
        Map<String, Boolean> out = new HashMap<>();
        accountIds.forEach(id -> out.put(String.valueOf(id), false));
        for (DynamicObject acct : QueryServiceHelper.query(ENTITY, "id,acctstatus", new QFilter("id", "in", accountIds).toArray())) {
            out.put(acct.getString("id"), !CLOSED.equals(acct.getString("acctstatus")));
        }
        return out;
    }
}
