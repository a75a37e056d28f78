/*
 * Bank accounts (bd_accountbanks) of the cash module: an account by id, which settlement types an account may be
 * used with, the organizations that may use an account (its company and the orgs it is granted to
 * in useorg), whether an organization may use an account, the accounts an organization may use,
 * the accounts that were moved between organizations by a completed account transfer, and whether
 * accounts can still be used (exist and are not closed, acctstatus "closed").
 */
package kd.fi.cas.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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


    /** 银行账户 (id 不存在时为 null) */
    public static DynamicObject getAccountBankById(long accountId) {
        return BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountbanks");
    }

    /** 账户 -> 可使用组织 (开户组织及授权使用组织) */
    public static Map<Long, Set<Long>> getUserAuthorityOrgsByAccIds(Set<Long> accIds) {
        Map<Long, Set<Long>> out = new HashMap<>(accIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bd_accountbanks", "id,company,useorg.fbasedataid as useorgid",
                new QFilter[]{new QFilter("id", "in", accIds)})) {
            Set<Long> orgs = out.computeIfAbsent(row.getLong("id"), k -> new HashSet<>());
            orgs.add(row.getLong("company"));
            if (row.getLong("useorgid") != 0L) {
                orgs.add(row.getLong("useorgid"));
            }
        }
        return out;
    }

    /** 账户的使用权组织 */
    public static Set<Long> getUserAuthorityOrgs(long accountId) {
        return getUserAuthorityOrgsByAccIds(Collections.singleton(accountId)).getOrDefault(accountId, new HashSet<>());
    }

    /** 组织可使用的银行账户: accounts of the orgs' companies or granted to one of them. */
    public static QFilter getAccountBankFilterByOrg(Set<Long> orgIds) {
        return new QFilter("company", "in", orgIds).or(new QFilter("useorg.fbasedataid", "in", orgIds));
    }

    /** 组织是否有该银行账户的使用权限 */
    public static boolean isAuthorityAccount(DynamicObject accountBank, DynamicObject org) {
        if (accountBank == null || org == null) {
            return false;
        }
        Set<Long> accIds = new HashSet<>();
        accIds.add(accountBank.getLong("id"));
        return getUserAuthorityOrgsByAccIds(accIds).getOrDefault(accountBank.getLong("id"), new HashSet<>())
                .contains(org.getLong("id"));
    }

    /** 组织可使用的银行账户过滤条件 */
    public static QFilter getAccountBankFilterByOrg(Long orgId) {
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query("bd_accountbanks", "id,company,useorg.fbasedataid as useorgid", null).forEach(row -> {
            if (orgId.equals(row.getLong("company")) || orgId.equals(row.getLong("useorgid"))) {
                ids.add(row.getLong("id"));
            }
        });
        return new QFilter("id", "in", ids);
    }

    /** 做过账户分配(已完成)的账户 */
    public static HashSet<Long> getTransferAccountIds(HashSet<Long> accountIds) {
        HashSet<Long> out = new HashSet<>();
        QFilter filter = new QFilter("accountbank", "in", accountIds).and(new QFilter("billstatus", "=", "C"));
        QueryServiceHelper.query("am_management_transfer", "accountbank", filter.toArray())
                .forEach(row -> out.add(row.getLong("accountbank")));
        return out;
    }

    public static final String CLOSED = "closed";

    /** 账户id(字符串) -> 账户可用 (存在且未销户); orgIds are the orgs that asked */
    public static Map<String, Boolean> isEntrustCanUseAccounts(Set<Long> orgIds, Set<Long> accountIds) {
        Map<String, Boolean> out = new HashMap<>();
        accountIds.forEach(id -> out.put(String.valueOf(id), false));
        for (DynamicObject acct : QueryServiceHelper.query("bd_accountbanks", "id,acctstatus",
                new QFilter[]{new QFilter("id", "in", accountIds)})) {
            out.put(acct.getString("id"), !CLOSED.equals(acct.getString("acctstatus")));
        }
        return out;
    }
}
