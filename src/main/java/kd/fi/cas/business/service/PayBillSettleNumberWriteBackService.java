/*
 * Runs as an eventual-consistency step that writes settlement numbers back onto payment bills. It
 * reads a map from bill id to number out of the CommonParam, loads those cas_paybill records with
 * only id and settletnumber, sets each number and saves them all in one update.
 */
package kd.fi.cas.business.service;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 回写付款单结算号。
 */
public class PayBillSettleNumberWriteBackService extends EventualConsistencyService {
    @Override
    public DtxResponse execute(Object params, Object context) throws Exception {
        CommonParam commonParam = (CommonParam) params;
        Map<Long, String> payBillMap = (Map<Long, String>) commonParam.get("payBillMap");
        // An empty or missing map does nothing. Ids that load no bill are simply not updated, and
        // the response is always null.
        if (EmptyUtil.isNoEmpty(payBillMap)) {
            Set<Long> payBillIds = payBillMap.keySet();
            DynamicObject[] payBills = BusinessDataServiceHelper.load(
                    "cas_paybill"
                    , "id,settletnumber"
                    , new QFilter[]{new QFilter("id", "in", payBillIds)}
            );
            for (DynamicObject payBill : payBills) {
                payBill.set("settletnumber", payBillMap.get(payBill.getLong("id")));
            }
            SaveServiceHelper.update(payBills);
        }
        return null;
    }
}
