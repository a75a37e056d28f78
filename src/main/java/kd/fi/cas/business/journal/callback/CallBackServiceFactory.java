/*
 * The book-date callbacks by source bill type: payment bills (also booked as synonym, cash and
 * cross-entity payments) and receipt bills; other types have none.
 */
package kd.fi.cas.business.journal.callback;

import java.util.HashMap;
import java.util.Map;

public class CallBackServiceFactory {

    private static final CallBackServiceFactory INSTANCE = new CallBackServiceFactory();

    private final Map<String, ICallBackService> beans = new HashMap<>();

    private CallBackServiceFactory() {
        ICallBackService payBill = new BillBookDateCallBackService("cas_paybill");
        for (String type : new String[]{"cas_paybill", "cas_paybill_synonym", "cas_paybill_cash", "cas_paybill_spanmainpart"}) {
            beans.put(type, payBill);
        }
        beans.put("cas_recbill", new BillBookDateCallBackService("cas_recbill"));
    }

    public static CallBackServiceFactory getInstance() {
        return INSTANCE;
    }

    /** 来源单据类型的回写服务, 没有时为 null */
    public ICallBackService callBackBean(String sourceBillType) {
        return beans.get(sourceBillType);
    }
}
