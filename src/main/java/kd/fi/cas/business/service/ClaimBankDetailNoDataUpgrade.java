/*
 * Copies the bank detail number from transaction detail records onto claim announcements and claim
 * bills whose business type is pay or rec. Each bill is matched to a transaction detail by
 * comparing its tradedetailno with the detail's billno. Both bill types go through the same load,
 * index, match and set steps. They are then saved together in one new transaction, and the outcome
 * is returned as a JSON-serialized RpcResult.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;
import kd.fi.cas.util.EmptyUtil;

public class ClaimBankDetailNoDataUpgrade {


    private final static Log LOGGER = LogFactory.getLog(ClaimBankDetailNoDataUpgrade.class);

    public String upgrade() {
        // The result keeps its default status unless a save fails. Exceptions from the loads and
        // queries before the transaction are not caught here and reach the caller.
        RpcResult result = new RpcResult();
        QFilter businessTypeFilter = new QFilter("businesstype", "in", Arrays.asList("pay", "rec"));
        DynamicObject[] noticeBills = BusinessDataServiceHelper.load("cas_claimannounce",
                "id,tradedetailno,bankdetailno",
                new QFilter[]{businessTypeFilter});
        Map<Long, String> idToTradeDetailNo = Arrays.stream(noticeBills).collect(HashMap::new,
                (m, v) -> m.put(v.getLong("id"), v.getString("tradedetailno")), HashMap::putAll);
        // Deduplicates the trade detail numbers so the billno IN filter lists each one only once.
        HashSet<String> tradeDetailNos = new HashSet<>(2);
        tradeDetailNos.addAll(idToTradeDetailNo.values());
        QFilter billNoFilter = new QFilter("billno", "in", tradeDetailNos);
        DynamicObjectCollection transDetailBills = QueryServiceHelper.query("bei_transdetail_cas",
                "id,billno,bankdetailno", new QFilter[]{billNoFilter});
        // Indexes transaction details by billno. If several details share a billno, the merge
        // function keeps the first one the query returned.
        Map<String, DynamicObject> billNoToTradeDetailBill = (Map) transDetailBills.stream()
                .collect(Collectors.toMap(o -> o.getString("billno"), Function.identity(), (a, b) -> a));


        for (DynamicObject noticeBill : noticeBills) {
            // Two lookups are chained: announcement id to tradedetailno, then tradedetailno to
            // transaction detail. For example, announcement 100 with tradedetailno T1, and a
            // detail with billno T1 and bankdetailno B9, ends with bankdetailno B9.
            DynamicObject tradeDetailBill = billNoToTradeDetailBill.get(idToTradeDetailNo.get(noticeBill.getLong("id")));
            String bankDetailNo = tradeDetailBill != null ? tradeDetailBill.getString("bankdetailno") : null;
            // A blank or missing source value leaves the existing bankdetailno unchanged instead
            // of clearing it.
            if (!EmptyUtil.isBlank(bankDetailNo)) {
                noticeBill.set("bankdetailno", bankDetailNo);
            }
        }

        // Repeats the same matching for claim bills, reusing the pay/rec filter.
        DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimbill",
                "id,tradedetailno,bankdetailno",
                new QFilter[]{businessTypeFilter});
        Map<Long, String> idToTradeDetailNo2 = Arrays.stream(claimBills).collect(HashMap::new,
                (m, v) -> m.put(v.getLong("id"), v.getString("tradedetailno")), HashMap::putAll);
        HashSet<String> tradeDetailNos2 = new HashSet<>(2);
        tradeDetailNos2.addAll(idToTradeDetailNo2.values());
        QFilter billNoFilter2 = new QFilter("billno", "in", tradeDetailNos2);
        DynamicObjectCollection transDetailBills2 = QueryServiceHelper.query("bei_transdetail_cas",
                "id,billno,bankdetailno", new QFilter[]{billNoFilter2});
        Map<String, DynamicObject> billNoToTradeDetailBill2 = (Map) transDetailBills2.stream()
                .collect(Collectors.toMap(o -> o.getString("billno"), Function.identity(), (a, b) -> a));

        for (DynamicObject claimBill : claimBills) {
            DynamicObject tradeDetailBill = billNoToTradeDetailBill2.get(idToTradeDetailNo2.get(claimBill.getLong("id")));
            String bankDetailNo = tradeDetailBill != null ? tradeDetailBill.getString("bankdetailno") : null;
            if (!EmptyUtil.isBlank(bankDetailNo)) {
                claimBill.set("bankdetailno", bankDetailNo);
            }
        }


        // Both saves share one new transaction, so a failure in either rolls back both. Every
        // loaded bill is saved, including those whose bankdetailno did not change.
        try (TXHandle h = TX.requiresNew("ClaimBankDetailNoDataUpgrade.upgrade")) {
            try {
                SaveServiceHelper.save(noticeBills);
                SaveServiceHelper.save(claimBills);
            } catch (Exception e) {
                // The exception is logged and stored in the result instead of being rethrown.
                result.setStatusCode(RpcResultStatusCode.ERROR);
                result.setMessage(e.getMessage());
                LOGGER.error(e);
                h.markRollback();
            }

        }

        return JSON.toJSONString(result);
    }
}
