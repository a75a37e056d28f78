/*
 * 互联互通同步日志。Writes the transfer status of bills (transstatus: "3" sent, "1" checked, "" reset)
 * and the transfer log cas_billtranslog: one row per bill and step (push, operation API, or an
 * operation run for another tenant) with its tenants, result and message.
 */
package kd.fi.cas.business.xnyos.service;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class BillTransXnyosLogService {

    private static final Log log = LogFactory.getLog(BillTransXnyosLogService.class);
    private static final String FORM_LOG = "cas_billtranslog";

    /**
     * The holder class creates the single instance when getInstance is first called. JVM class
     * initialisation makes that creation happen only once.
     */
    static class Singleton {
        private static BillTransXnyosLogService instance = new BillTransXnyosLogService();
    }

    public static BillTransXnyosLogService getInstance() {
        return Singleton.instance;
    }

    /** 更新单据的同步状态；无单据时不处理 */
    public void updateTransStatus(String formId, List<Long> ids, String transStatus) {
        // A null or empty id list returns before any query or save.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        log.info("BillTransXnyosLogService.updateTransStatus:{},{},{}", formId, ids, transStatus);
        // Only id and transstatus are loaded. Ids that are not found are skipped without an error.
        DynamicObject[] bills = BusinessDataServiceHelper.load(formId, "id,transstatus",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject bill : bills) {
            bill.set("transstatus", transStatus);
        }
        // When none of the ids exist, nothing is saved.
        if (bills.length > 0) {
            SaveServiceHelper.update(bills);
        }
    }

    /** 记录接收方执行操作失败的单据 */
    public void doErrLog(String entityKey, String operateKey, Set<Long> ids, OperationResult opResult) {
        // Success ids are compared as strings, so a pk returned as a different numeric type still
        // matches the Long ids.
        Set<String> sucIds = new HashSet<>(16);
        opResult.getSuccessPkIds().forEach(id -> sucIds.add(String.valueOf(id)));
        CtsyTenant login = BillTransXnyosCommon.getLoginTenant();
        for (Long id : ids) {
            if (sucIds.contains(String.valueOf(id))) {
                continue;
            }
            // The message starts as the overall operation message. An error info whose pk matches
            // this bill replaces it, and if several match, the last one wins.
            String message = opResult.getMessage();
            for (IOperateInfo info : opResult.getAllErrorOrValidateInfo()) {
                if (info instanceof OperateErrorInfo && String.valueOf(id).equals(String.valueOf(((OperateErrorInfo) info).getPkValue()))) {
                    message = info.getMessage();
                }
            }
            // No source tenant is given, so srctenant is stored as an empty string. The target
            // tenant is the login tenant.
            saveLog(entityKey, operateKey, null, login, id, false, message);
        }
    }

    /** 记录一次同步步骤的结果，每张单据一行 */
    public void saveLog(String formId, String opKey, CtsyTenant srcTenant, CtsyTenant targTenant, List<Long> billIds,
                        boolean success, String message) {
        // Each bill gets its own row and its own save call, so an empty list writes nothing.
        for (Long billId : billIds) {
            saveLog(formId, opKey, srcTenant, targTenant, billId, success, message);
        }
    }

    private void saveLog(String formId, String opKey, CtsyTenant srcTenant, CtsyTenant targTenant, Long billId,
                         boolean success, String message) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(FORM_LOG);
        row.set("billtype", formId);
        row.set("opkey", opKey);
        row.set("billid", billId);
        // A null tenant is stored as an empty string rather than null, and the same holds for the
        // target tenant.
        row.set("srctenant", srcTenant == null ? "" : srcTenant.getTenantId());
        row.set("targtenant", targTenant == null ? "" : targTenant.getTenantId());
        // Success is stored as "1" and failure as "0". A null message is stored as an empty
        // string.
        row.set("status", success ? "1" : "0");
        row.set("message", message == null ? "" : message);
        row.set("logtime", new Date());
        // Each row is saved on its own, so rows saved before a failing call stay written.
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
