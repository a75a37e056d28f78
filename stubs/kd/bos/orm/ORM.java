/*
 * Stand-in for the host platform's ORM entry point: queries go to the stand-in store, whole or
 * one page of rows at a time.
 */
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.MemDataSet;
import kd.bos.standin.Query;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, orderBy);
    }

    /** The rows from {@code start}, at most {@code limit} of them (all when limit <= 0). */
    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy,
                                int start, int limit) {
        Query q = Query.run(entity, select, filters, orderBy, -1);
        List<Object[]> rows = q.getRows();
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit > 0 ? Math.min(from + limit, rows.size()) : rows.size();
        return MemDataSet.of(q.getNames(), rows.subList(from, to));
    }
}
