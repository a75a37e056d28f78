/*
 * Stand-in for the host platform's save service: inserts or replaces records in the stand-in
 * store by id; new records and entry rows get ids. update writes only the values the given
 * objects hold onto the stored records.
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
        Store.update(object);
    }

    public static void update(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Store.update(obj);
        }
    }
}
