/*
 * Stand-in for the host platform's ORM utilities: a deep copy of a dynamic object, its entry rows
 * included, with or without the primary keys.
 */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class OrmUtils {

    public static Object clone(DynamicObject obj, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = Store.copy(obj);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(OrmUtils::clearIds);
            }
        }
    }
}
