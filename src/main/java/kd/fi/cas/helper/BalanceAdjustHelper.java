/*
 * Bank balance adjustment documents (cas_balanceadjust): the latest submitted or audited one of an
 * organization, account and currency (also for several at once, keyed "org-account-currency"),
 * which bounds the dates that may still be reconciled or have their journals cancelled.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.StringUtils;

public class BalanceAdjustHelper {

    /** 最近一张已提交或已审核的余额调节表, 无时为 null */
    public static DynamicObject getLastBalanceAdust(DynamicObject org, DynamicObject accountBank, DynamicObject currency) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("billstatus", "in",
                new String[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()}));
        if (org != null) {
            filters.add(new QFilter("org", "=", org.getPkValue()));
        }
        if (accountBank != null) {
            filters.add(new QFilter("bankaccount", "=", accountBank.getPkValue()));
        }
        if (currency != null) {
            filters.add(new QFilter("currency", "=", currency.getPkValue()));
        }
        DynamicObjectCollection adjusts = QueryServiceHelper.query("cas_balanceadjust", "id,billno,billstatus,bizdate",
                filters.toArray(new QFilter[0]), "bizdate desc", 1);
        return adjusts.isEmpty() ? null : adjusts.get(0);
    }

    /** "org-account-currency" -> 最近一张已提交或已审核的余额调节表 (id, bizdate) */
    public static Map<String, DynamicObject> getLastBalanceAdjust(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds) {
        Map<String, DynamicObject> out = new HashMap<>();
        if (orgIds.isEmpty()) {
            return out;
        }
        QFilter filter = new QFilter("org", "in", orgIds).and("bankaccount", "in", accountIds).and("currency", "in", currencyIds)
                .and("billstatus", "in", new String[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()});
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
