/*
 * Bank balance adjustment statements (cas_balanceadjust: org, bankaccount, currency, bizdate):
 * the latest one per org, account and currency.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.StringUtils;

public class BalanceAdjustHelper {

    /** "org-account-currency" -> 最近一张余额调节表 (id, bizdate) */
    public static Map<String, DynamicObject> getLastBalanceAdjust(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds) {
        Map<String, DynamicObject> out = new HashMap<>();
        if (orgIds.isEmpty()) {
            return out;
        }
        QFilter filter = new QFilter("org", "in", orgIds).and("bankaccount", "in", accountIds).and("currency", "in", currencyIds);
        for (DynamicObject adjust : QueryServiceHelper.query("cas_balanceadjust", "id,org,bankaccount,currency,bizdate",
                filter.toArray(), "bizdate")) {
            out.put(key(adjust.getLong("org"), adjust.getLong("bankaccount"), adjust.getLong("currency")), adjust);
        }
        return out;
    }

    public static String key(long orgId, long accountId, long currencyId) {
        return StringUtils.joinKeyString("-", new Object[]{orgId, accountId, currencyId});
    }
}
