/*
 * Journal rules of cash bills: whether a bill books journals by its settlement type, and whether
 * an org's bills book journals at all (its booking mode cs105).
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class CasBankJournalHelper {

    /** 按单据结算方式判断是否登账: 无结算方式登账, 否则看其结算类型 */
    public static boolean bookByBizBillSettleType(DynamicObject bizBill) {
        DynamicObject settleType = bizBill.getDynamicObject("settletype");
        return settleType == null || ExtendConfigHelper.bookBySettleType(settleType.getString("settlementtype"));
    }

    /** 组织按单据登账时, 单据是否登账由其结算方式决定 */
    public static boolean considerBillBookJournal(long orgId) {
        return SystemParameterHelper.isBillBookJournal(orgId);
    }
}
