/*
 * Log of automatic refund confirmations (cas_refundlog): one record per run with the bill's entity
 * and id, the operation, the receipts made, whether it succeeded and its message. A log is written
 * in its own transaction, so it stays when the step it reports on is rolled back; a running log is
 * later given its result by id.
 */
package kd.fi.cas.log;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasHelper;

public class RefundLogExecutor {

    private static final String LOG_ENTITY = "cas_refundlog";

    private String entity;
    private String operate;

    public RefundLogExecutor() {
    }

    public RefundLogExecutor(String entity, String operate) {
        this.entity = entity;
        this.operate = operate;
    }

    /** 保存自动退票日志: the id of the log written */
    public Long[] saveAutoRenoteLog(OperationResult result, DynamicObject[] revBills, DynamicObject bill) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("billtype", entity);
        log.set("operate", operate);
        if (bill != null) {
            log.set("billid", bill.getPkValue());
            log.set("billno", bill.getString("billno"));
        }
        if (revBills != null) {
            log.set("recbillids", Arrays.stream(revBills).map(r -> String.valueOf(r.getPkValue())).collect(Collectors.joining(",")));
        }
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        setResult(log, result);
        save(log);
        return new Long[]{log.getLong("id")};
    }

    /** 更新日志结果 */
    public void updateLogResult(Long logId, OperationResult result) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, LOG_ENTITY);
        if (log == null) {
            return;
        }
        setResult(log, result);
        save(log);
    }

    private static void setResult(DynamicObject log, OperationResult result) {
        log.set("success", result.isSuccess());
        log.set("message", result.isSuccess() ? result.getMessage() : CasHelper.getFailResultMsg(result));
        log.set("modifytime", new Date());
    }

    private static void save(DynamicObject log) {
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }
}
