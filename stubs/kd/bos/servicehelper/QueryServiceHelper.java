/*
 * Stand-in for the host platform's query service: reads the stand-in store (see Query) and gives
 * rows as plain dynamic objects keyed by the selected names, or as a DataSet.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemDataSet;
import kd.bos.standin.Query;

/**
 * Answers queries from the in-memory store through Query rather than a database. Each result row
 * becomes a dynamic object whose properties are named by the select names or aliases, so selecting
 * entry fields gives one flat object per entry row. The algoKey argument is not used, and queryOne
 * is a query limited to one row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Query q = Query.run(entity, select, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Object[] row : q.getRows()) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                obj.set(q.getNames().get(i), row[i]);
            }
            out.add(obj);
        }
        return out;
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters,
                                                String orderBy) {
        return query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.find(entity, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> out = new ArrayList<>();
        for (Object[] row : Query.run(entity, "id", filters, orderBy, top).getRows()) {
            out.add(row[0]);
        }
        return out;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy,
                                       int top) {
        Query q = Query.run(entity, select, filters, orderBy, top);
        return MemDataSet.of(q.getNames(), q.getRows());
    }
}
