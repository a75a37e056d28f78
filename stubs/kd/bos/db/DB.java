/*
 * Stand-in for the host platform's database access: id generation for the stand-in store, and the
 * plain selects the code writes run on it.
 */
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.standin.SqlQuery;
import kd.bos.standin.Store;

public class DB {

    /** Runs a raw statement on the stand-in store (see kd.bos.standin.Sql for the shapes). */
    public static int execute(DBRoute route, String sql, Object[] params) {
        return kd.bos.standin.Sql.execute(sql, params);
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    /** A new id for a record of the table named by the alias (one sequence in the stand-in). */
    public static long genLongId(String tableAlias) {
        return Store.nextId();
    }

    /** A select with its parameters, on the store (see SqlQuery for the shapes it runs). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return SqlQuery.select(sql, params);
    }

    public static String genStringId(String seed) {
        return Long.toString(Store.nextId(), 36).toUpperCase();
    }

    /** A select without parameters, on the store (see SqlQuery). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return SqlQuery.select(sql, new Object[0]);
    }
}
