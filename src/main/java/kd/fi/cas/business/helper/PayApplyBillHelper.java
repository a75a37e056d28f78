/*
 * Payment apply bills (cas_payapplybill): the drafts locked by their payment rows (cas_payinfo,
 * multi-valued entry_draftbill). A row set invalid (entry_invalid) no longer holds its drafts
 * unless the caller asks for invalid rows too.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PayApplyBillHelper {

    /** 付款信息分录锁定的票据id */
    public static List<Long> getDraftBillList(DynamicObjectCollection payInfos, boolean includeInvalid) {
        List<Long> draftIds = new ArrayList<>();
        for (DynamicObject payInfo : payInfos) {
            if (!includeInvalid && payInfo.getBoolean("entry_invalid")) {
                continue;
            }
            for (DynamicObject row : payInfo.getDynamicObjectCollection("entry_draftbill")) {
                DynamicObject draft = row.getDynamicObject("fbasedataid");
                if (draft != null) {
                    draftIds.add(draft.getLong("id"));
                }
            }
        }
        return draftIds;
    }
}
