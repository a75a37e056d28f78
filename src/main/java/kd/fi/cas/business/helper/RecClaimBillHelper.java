/*
 * Claim-center bills (cas_claimcenterbill) that a receipt settles: after a receipt bill is made
 * by hand from a claim-center bill (manual entry, no claim), the claim-center bills are marked as
 * entered (claimstatus) and saved.
 */
package kd.fi.cas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RecClaimBillHelper {

    /** 认领状态: 手工入账 (entered by hand, needs no claim) */
    public static final String CLAIMSTATUS_ACCOUNTED = "accounted";

    /** 认领中心单据手工入账: marks the claim-center bills of the ids as entered. */
    public static void unClaimAccount(Object[] claimBillIds) {
        DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,claimstatus",
                new QFilter[]{new QFilter("id", "in", claimBillIds)});
        for (DynamicObject claimBill : claimBills) {
            claimBill.set("claimstatus", CLAIMSTATUS_ACCOUNTED);
        }
        if (claimBills.length > 0) {
            SaveServiceHelper.save(claimBills);
        }
    }
}
