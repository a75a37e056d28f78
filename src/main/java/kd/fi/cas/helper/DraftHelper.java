/*
 * Draft rules of the cash bills: a bill settled by drafts or promissory notes (承兑结算) pays
 * through the draft and books no bank journal of its own.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.SettleMentTypeEnum;

public class DraftHelper {

    /** 结算方式是否为承兑类（汇票、本票）; anything that is no settlement type is not */
    public static boolean isSettlePromise(Object settleType) {
        if (!(settleType instanceof DynamicObject)) {
            return false;
        }
        String type = ((DynamicObject) settleType).getString("settlementtype");
        return SettleMentTypeEnum.DRAFT.getValue().equals(type) || SettleMentTypeEnum.PROMISSORY.getValue().equals(type);
    }
}
