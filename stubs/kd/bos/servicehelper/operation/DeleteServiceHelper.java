/*
 * Stand-in for the host platform's delete service: removes records from the stand-in store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject record : Query.find(entity, filters)) {
            if (Store.delete(entity, record.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static void delete(MainEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
