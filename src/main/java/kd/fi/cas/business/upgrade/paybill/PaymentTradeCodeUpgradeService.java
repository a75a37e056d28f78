/*
 * Fills the tradecode reference on cross-border payment bills from their transaction code text. It
 * first loads every enabled transaction code into a map from number to id. It then reads matching
 * bills page by page and builds partial bill objects that hold only id and tradecode. Each page is
 * updated in its own new transaction, and any exception ends the loop and is reported in the
 * returned RpcResult JSON.
 */
package kd.fi.cas.business.upgrade.paybill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;

/**
 * 按交易编码为跨境付款单补充交易编码基础资料
 */
public class PaymentTradeCodeUpgradeService {

    private static final Log logger = LogFactory.getLog(PaymentTradeCodeUpgradeService.class);
    /**
     * Rows per page; the next page starts past the rows earlier pages left unchanged.
     */
    private static int pageSize = 2000;
    public String updatePaymentTradeCode() {
        RpcResult recResult = new RpcResult();
        DynamicObjectCollection tradeCodes = QueryServiceHelper.query("cas_transaction_code", "id, number", new QFilter[]{
                new QFilter("enable", "=", "1")
        });
        // Collectors.toMap throws IllegalStateException if two enabled codes share a number, and
        // that happens before the paging loop and its error handling.
        Map<String, Long> tradeCodeMap = tradeCodes.stream().collect(Collectors.toMap(o -> o.getString("number"), o -> o.getLong("id")));
        int page = 0;
        int start = 0;
        QFilter qIscrosspay = new QFilter("iscrosspay", "=", "1");
        QFilter qBillStataus = new QFilter("billstatus", "=", "D");
        QFilter qCodeNull = new QFilter("transactioncode", "!=", " ");
        // Only bills whose tradecode is still unset, either null or 0, are selected, so bills that
        // already have a code are left alone.
        QFilter qTradeCodeNull = new QFilter("tradecode", "is null", null).or("tradecode", "=", 0L);
        do {
            try {
                DataSet data = ORM.create().queryDataSet(PaymentTradeCodeUpgradeService.class.getName(),
                        "cas_paybill","id, iscrosspay, transactioncode, tradecode",
                        new QFilter[]{qIscrosspay, qBillStataus, qCodeNull, qTradeCodeNull}, "id desc", start, pageSize);
                // An empty or null page is the only normal exit from the loop.
                if(data == null || data.isEmpty()) {
                    break;
                }
                List<DynamicObject> updatePayBill = new ArrayList<>(64);
                try {
                    // requiresNew gives each page its own transaction, so a failure in a later
                    // page cannot undo pages already committed.
                    try (TXHandle tx = TX.requiresNew()) {
                        data.forEach(row -> {
                            String codeNumber = row.getString("transactioncode");
                            Long tradeCode = tradeCodeMap.get(codeNumber);
                            // Bills whose code text has no enabled match, or maps to id 0, are
                            // only logged and keep their unset tradecode.
                            if(tradeCode != null && tradeCode != 0L) {
                                DynamicObject payBill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
                                payBill.set("id", row.getLong("id"));
                                payBill.set("tradecode", tradeCode);
                                updatePayBill.add(payBill);
                            } else {
                                logger.info("基础资料交易编码升级中付款单【{}】，不存在交易编码：【{}】", row.getLong("id"),codeNumber);
                            }
                        });
                        if(!updatePayBill.isEmpty()) {
                            SaveServiceHelper.update(updatePayBill.toArray(new DynamicObject[0]));
                            tx.commit();
                        }
                    }
                }finally {
                    // Closed in finally so the data set is released even when building or updating
                    // the page throws.
                    data.close();
                }
                logger.info(String.format("【%s】基础资料交易编码开始第 %d 批次升级，本次升级 %s 条...", "cas_paybill", page, updatePayBill.size()));
                start += pageSize - updatePayBill.size();
                page++;
            } catch (Exception e) {
                // On failure the status becomes ERROR with the exception message, and paging stops
                // at the failing page.
                recResult.setStatusCode(RpcResultStatusCode.ERROR);
                recResult.setMessage(e.getMessage());
                logger.error("基础资料交易编码升级异常:", e);
                break;
            }
        } while(true);
        return JSON.toJSONString(recResult);
    }
}
