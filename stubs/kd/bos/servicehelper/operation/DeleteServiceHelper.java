/*
 * Stand-in for the host platform's delete service: removes records from the stand-in store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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

    /** Deletes the records of the type by primary key. */
    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
