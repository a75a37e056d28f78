/*
 * What one push executor works on and produces: the payment schedules it pays, the payment bills
 * made for them (merged bills by batch number, the others in lists, each for fund or draft
 * payment) and the links of the bills' entries to the schedules.
 */
package kd.fi.cas.business.paysche.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;

public class PushContext {

    private final List<PaySchePayInfo> payInfoList;
    /** 批次号 - 合并后的资金付款单 */
    private final Map<String, DynamicObject> fundPayBills = new LinkedHashMap<>(16);
    /** 批次号 - 合并后的票据付款单 */
    private final Map<String, DynamicObject> billPayBills = new LinkedHashMap<>(16);
    private final List<DynamicObject> fundPayBillList = new ArrayList<>(16);
    private final List<DynamicObject> billPayBillList = new ArrayList<>(16);
    private final List<PushLinkInfo> linkInfoList = new ArrayList<>(16);

    public PushContext(List<PaySchePayInfo> payInfoList) {
        this.payInfoList = payInfoList;
    }

    public List<PaySchePayInfo> getPayInfoList() {
        return payInfoList;
    }

    public Map<String, DynamicObject> getFundPayBills() {
        return fundPayBills;
    }

    public Map<String, DynamicObject> getBillPayBills() {
        return billPayBills;
    }

    public List<DynamicObject> getFundPayBillList() {
        return fundPayBillList;
    }

    public List<DynamicObject> getBillPayBillList() {
        return billPayBillList;
    }

    public List<PushLinkInfo> getLinkInfoList() {
        return linkInfoList;
    }

    /** Every payment bill of this push once, merged bills first. */
    public List<DynamicObject> getPayBills() {
        Set<DynamicObject> bills = Collections.newSetFromMap(new IdentityHashMap<>());
        List<DynamicObject> out = new ArrayList<>();
        List<DynamicObject> all = new ArrayList<>(fundPayBills.values());
        all.addAll(billPayBills.values());
        all.addAll(fundPayBillList);
        all.addAll(billPayBillList);
        for (DynamicObject bill : all) {
            if (bills.add(bill)) {
                out.add(bill);
            }
        }
        return out;
    }

    /**
     * Gives the bills and entry rows that have no id yet (clones of pushed bills) a new one, so
     * their entries can be linked to schedules before the bills are saved.
     */
    public void assignIds() {
        for (DynamicObject bill : getPayBills()) {
            if (bill.getLong("id") == 0L) {
                bill.set("id", DB.genGlobalLongId());
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                if (entry.getLong("id") == 0L) {
                    entry.set("id", DB.genGlobalLongId());
                }
            }
        }
    }
}
