/*
 * Stand-in for the host platform's database access: id generation for the stand-in store.
 */
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.standin.RawSql;
import kd.bos.standin.Store;

public class DB {

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static String genStringId(String seed) {
        return Long.toString(Store.nextId(), 36).toUpperCase();
    }

    /** A select on a table the module names, read from the stand-in store (see RawSql). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return RawSql.query(sql);
    }
}
