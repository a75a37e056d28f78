/*
 * Bank account (bd_accountbanks) rules of the cash module: which org may use an account.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountBankHelper {

    /**
     * 组织是否有该银行账户的使用权限: 账户所属公司(company)即该组织
     */
    public static boolean isAuthorityAccount(DynamicObject accountBank, DynamicObject org) {
        if (accountBank == null || org == null) {
            return false;
        }
        DynamicObject company = accountBank.getDynamicObject("company");
        return company != null && company.getLong("id") == org.getLong("id");
    }
}
