/*
 * 收款变更单数据升级. In this module the class stands as the log category that
 * ClaimBankDetailNoDataUpgrade writes under; none of its members is called here.
 */
package kd.fi.cas.business.service;

public class RecChgDataUpgrade {
}
