/*
 * Writes log records (write-back logs, ...) in their own transaction, so a log stays when the
 * business transaction around it rolls back.
 */
package kd.fi.cas.business.helper.log;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogORMHelper {

    public static void insertLog(List<DynamicObject> logs) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
