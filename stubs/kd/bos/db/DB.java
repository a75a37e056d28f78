/*
 * Stand-in for the host platform's database access: id generation for the stand-in store, and the
 * plain selects the code writes run on it.
 */
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.standin.SqlQuery;
import kd.bos.standin.Store;

public class DB {

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    /** A select with its parameters, on the store (see SqlQuery for the shapes it runs). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return SqlQuery.select(sql, params);
    }

    public static String genStringId(String seed) {
        return Long.toString(Store.nextId(), 36).toUpperCase();
    }
}
