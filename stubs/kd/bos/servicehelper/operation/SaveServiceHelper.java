/*
 * Stand-in for the host platform's save service: inserts or replaces records in the stand-in
 * store by id; new records and entry rows get ids.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.save(obj);
        }
        return objects;
    }

    public static void update(DynamicObject object) {
        Store.save(object);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
