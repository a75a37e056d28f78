/*
 * Records for the task, data-check and upgrade tests: a clean stand-in store and registry, and
 * records saved from property / value pairs.
 */
package kd.fi.cas.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

public final class Records {

    private Records() {
    }

    public static void reset() {
        Store.reset();
        Registry.reset();
    }

    /** A new record of the entity with the given property / value pairs ("id" keeps a fixed id). */
    public static DynamicObject make(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = make(entity, pairs);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static long id(DynamicObject obj) {
        return obj.getLong("id");
    }

    /** The stored record as it stands now. */
    public static DynamicObject stored(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    public static List<DynamicObject> rows(String entity, String select) {
        return QueryServiceHelper.query(entity, select, null, "id", -1);
    }
}
