/*
 * Stand-in for the host platform's operation service. A handler registered for the operation key
 * (kd.bos.standin.Registry) performs it; otherwise the host's standard operations are done on the
 * stand-in store: save, submit (A -> B), audit (B -> C, auditor and audit date), unaudit (C -> A)
 * and delete (saved bills only); a saved bill's conversion link rows become bill-flow links. Any
 * other key fails and names the missing operation.
 */
package kd.bos.servicehelper.operation;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String opKey, String entity, Object[] pksOrObjects, OperateOption option) {
        Registry.record("operation/" + entity + "/" + opKey, pksOrObjects, option);
        Registry.OperationHandler handler = Registry.operation(entity, opKey);
        if (handler != null) {
            return handler.execute(entity, pksOrObjects, option);
        }
        OperationResult result = new OperationResult();
        for (Object item : pksOrObjects) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : Store.get(entity, item);
            if (bill == null) {
                result.addErrorInfo(new OperateErrorInfo("data not found: " + item, item));
                continue;
            }
            String error = standard(opKey, entity, bill);
            if (error == null) {
                result.getSuccessPkIds().add(bill.getPkValue());
            } else {
                result.addErrorInfo(new OperateErrorInfo(error, bill.getPkValue()));
            }
        }
        if (!result.isSuccess()) {
            result.setMessage(result.getValidateResult().getMessage());
        }
        return result;
    }

    /**
     * Status codes and their transitions are fixed here, and no validation or plugin runs; the
     * host instead performs the operation as configured in the entity's metadata, with its
     * validators and operation plugins.
     */
    private static String standard(String opKey, String entity, DynamicObject bill) {
        String status = bill.getString("billstatus");
        switch (opKey) {
            case "save":
                if (status.isEmpty()) {
                    bill.set("billstatus", "A");
                }
                Store.save(bill);
                ConvertServiceHelper.saveLinks(bill);
                return null;
            case "submit":
                return move(bill, status, "A", "B");
            case "audit":
                String error = move(bill, status, "B", "C");
                if (error == null) {
                    long userId = RequestContext.get().getCurrUserId();
                    DynamicObject user = Store.get("bos_user", userId);
                    if (user == null) {
                        user = Store.newObject("bos_user");
                        user.set("id", userId);
                    }
                    bill.set("auditor", user);
                    bill.set("auditdate", new Date());
                    Store.save(bill);
                }
                return error;
            case "unaudit":
                return move(bill, status, "C", "A");
            case "delete":
                if (!status.isEmpty() && !"A".equals(status)) {
                    return "only a saved bill can be deleted: " + bill.getPkValue();
                }
                Store.delete(entity, bill.getPkValue());
                return null;
            default:
                return "operation " + opKey + " of " + entity + " is not available here";
        }
    }

    private static String move(DynamicObject bill, String status, String from, String to) {
        if (!from.equals(status)) {
            return "bill " + bill.getPkValue() + " has status " + status + ", expected " + from;
        }
        bill.set("billstatus", to);
        Store.save(bill);
        return null;
    }
}
