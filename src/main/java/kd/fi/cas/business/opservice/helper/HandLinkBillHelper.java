/*
 * Links written by a manual reconciliation: one cas_statementjournal record per matched bank
 * statement and bank journal pair, so each side can find the other.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HandLinkBillHelper {

    /** 写入对账单与日记账的关联关系 */
    public static void bankStatementWritBankJournal(Set<Long> stateBillIds, Set<Long> journalBillIds) {
        List<DynamicObject> links = new ArrayList<>(stateBillIds.size() * journalBillIds.size());
        for (Long stateId : stateBillIds) {
            for (Long journalId : journalBillIds) {
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject("cas_statementjournal");
                link.set("bankstatement", stateId);
                link.set("bankjournal", journalId);
                links.add(link);
            }
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
    }
}
