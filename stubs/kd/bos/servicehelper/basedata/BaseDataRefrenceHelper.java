/*
 * Stand-in for the host platform's base-data reference check: a base-data record is referenced
 * when any other stored record (or one of its entry rows) holds a reference to it.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Ref;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entity, Long id) {
        for (String other : Store.entities()) {
            for (DynamicObject record : Store.records(other)) {
                if (refers(record, entity, id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject record, String entity, Long id) {
        for (Object v : record.rawValues().values()) {
            if (v instanceof Ref && ((Ref) v).getEntity().equals(entity) && Values.equal(((Ref) v).getId(), id)) {
                return true;
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (refers(row, entity, id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
