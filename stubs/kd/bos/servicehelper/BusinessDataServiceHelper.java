/*
 * Stand-in for the host platform's business-data service: new records and loads from the
 * stand-in store. Loads give copies, so an unsaved change never reaches the store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject record : Query.find(entity, filters)) {
            out.add(Store.loaded(selected(Store.copy(record), selectProperties)));
        }
        return out.toArray(new DynamicObject[0]);
    }

    /**
     * The host loads only the selected properties (a path keeps its first property) and id; the
     * stand-in's other loads give whole records.
     */
    private static DynamicObject selected(DynamicObject obj, String selectProperties) {
        if (selectProperties != null && !selectProperties.trim().isEmpty()) {
            List<String> keep = new ArrayList<>();
            for (String item : selectProperties.split(",")) {
                keep.add(item.trim().split("\\.")[0].toLowerCase());
            }
            obj.rawValues().keySet().removeIf(name -> !"id".equals(name) && !keep.contains(name.toLowerCase()));
        }
        return obj;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(type.getName(), pk);
            if (obj != null) {
                out.add(obj);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.get(entity, pk);
    }

    /**
     * Null is passed for the properties, so this overload and the filter-based cache loads give
     * whole records whatever list the caller names.
     */
    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, null, filters);
        return found.length == 0 ? null : found[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(entity, pk);
            if (obj != null) {
                out.put(obj.getPkValue(), obj);
            }
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, null, filters)) {
            out.put(obj.getPkValue(), obj);
        }
        return out;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return Store.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }
}
