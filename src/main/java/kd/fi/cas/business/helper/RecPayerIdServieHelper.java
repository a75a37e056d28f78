/*
 * Repairs receipt bills whose payer id is unset but whose payer name is filled, all inside one new
 * transaction. recPayidUpdate loads cas_recbill records whose payer type is one of the types from
 * getList and whose payer is 0. It looks up a record of that payer type by exact name and sets
 * payer, and also itempayer when that is empty. All changed bills are then saved in one update,
 * and any exception is logged and rolls the whole transaction back.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasHelper;

public class RecPayerIdServieHelper {

    private static final Log logger = LogFactory.getLog(RecPayerIdServieHelper.class);

    public static void recPayidUpdate() {
        // requiresNew runs the repair in its own transaction, separate from any caller's, and
        // finally always closes it.
        TXHandle txHandle = TX.requiresNew(RecPayerIdServieHelper.class.getSimpleName());
        try {
            QFilter recFilter = new QFilter("payertype", "in", getList()).and("payer", "=", "0");
            recFilter.and("payername", "!=", " ");
            DynamicObject[] recBills = BusinessDataServiceHelper.load("cas_recbill", "id,payertype,payer,payername,itempayer", new QFilter[]{recFilter});
            if (recBills == null || recBills.length <= 0) {
                return;
            }
            List<DynamicObject> DynList = new ArrayList<DynamicObject>(recBills.length);
            for (DynamicObject recBill : recBills) {
                if (isEmpty(recBill.getString("payer"))) {
                    Map<Object, DynamicObject> payers = BusinessDataServiceHelper.loadFromCache(recBill.getString("payertype"), "id,name", new QFilter[]{new QFilter("name", "=", recBill.getString("payername"))});
                    if (payers != null && payers.size() > 0) {
                        // When several records share the name, the first one the cache lookup
                        // returns is used.
                        DynamicObject payer = payers.values().iterator().next();
                        recBill.set("payer", payer.getPkValue());
                        if (isEmpty(recBill.getString("itempayer"))) {
                            recBill.set("itempayer", payer.getPkValue());
                        }
                        DynList.add(recBill);
                    }
                }
            }
            if (DynList.size() > 0) {
                SaveServiceHelper.update(DynList.toArray(new DynamicObject[DynList.size()]));
            }
        } catch (Exception ex) {
            logger.error(ex);
            txHandle.markRollback();
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    public static boolean isEmpty(String key) {
        // Treats "0" like an empty string, matching the payer = 0 filter used in recPayidUpdate.
        if (CasHelper.isEmpty(key) || ("0").equals(key)) {
            return true;
        } else {
            return false;
        }
    }

    public static List<String> getList() {
        List<String> list = new ArrayList<String>();
        list.add("bd_supplier");
        list.add("bd_customer");
        list.add("bos_org");
        return list;
    }
}
