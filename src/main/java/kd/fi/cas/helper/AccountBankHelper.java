/*
 * Bank account rules of the cash module: which settlement types an account may be used with, the
 * orgs that may use an account (its company and the orgs of its useorg list) and the accounts that
 * given orgs may use.
 */
package kd.fi.cas.helper;

import java.util.HashSet;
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

    /** 账户的使用权组织: the account's company and the orgs of its useorg list. */
    public static Set<Long> getUserAuthorityOrgs(long accountId) {
        Set<Long> orgs = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountbanks", "company,useorg.fbasedataid as useorgid",
                new QFilter[]{new QFilter("id", "=", accountId)})) {
            if (row.getLong("company") != 0L) {
                orgs.add(row.getLong("company"));
            }
            if (row.getLong("useorgid") != 0L) {
                orgs.add(row.getLong("useorgid"));
            }
        }
        return orgs;
    }

    /** 组织可使用的银行账户: accounts of the orgs' companies or granted to one of them. */
    public static QFilter getAccountBankFilterByOrg(Set<Long> orgIds) {
        return new QFilter("company", "in", orgIds).or(new QFilter("useorg.fbasedataid", "in", orgIds));
    }
}
