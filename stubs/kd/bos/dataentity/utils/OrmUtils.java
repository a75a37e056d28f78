/*
 * Stand-in for the host platform's ORM utilities: a deep copy of a record, its entry rows
 * included, optionally with every primary key cleared so that saving the copy inserts new records.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class OrmUtils {

    public static Object clone(Object dataEntity, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = Store.copy((DynamicObject) dataEntity);
        if (clearPrimaryKeyValue) {
            clearPk(copy);
        }
        return copy;
    }

    private static void clearPk(DynamicObject obj) {
        obj.set("id", 0L);
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearPk(row);
                }
            }
        }
    }
}
