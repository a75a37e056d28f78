/*
 * Stand-in for the host platform's database access: id generation for the stand-in store, and the
 * plain selects the code writes run on it (a handler reads their rows through a plain ResultSet:
 * next, getString / getLong / getInt / getBigDecimal / getObject by column name or index, close).
 */
package kd.bos.db;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.standin.Values;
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

    /** A select with its parameters, on the store; its rows go to the handler. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        List<Row> rows = new ArrayList<>();
        SqlQuery.select(sql, params).forEach(rows::add);
        int[] at = {-1};
        ResultSet rs = (ResultSet) Proxy.newProxyInstance(DB.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "next":
                            return ++at[0] < rows.size();
                        case "close":
                            return null;
                        default:
                            break;
                    }
                    Row row = rows.get(at[0]);
                    Object v = args[0] instanceof Integer ? row.get((Integer) args[0] - 1) : row.get((String) args[0]);
                    switch (method.getName()) {
                        case "getString":
                            return v == null ? null : v.toString();
                        case "getLong":
                            return v == null ? 0L : Values.toLong(v);
                        case "getInt":
                            return v == null ? 0 : Values.toLong(v).intValue();
                        case "getBigDecimal":
                            return Values.toDecimal(v);
                        case "getObject":
                            return v;
                        default:
                            throw new UnsupportedOperationException("ResultSet." + method.getName());
                    }
                });
        try {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A select without parameters, on the store (see SqlQuery). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return SqlQuery.select(sql, new Object[0]);
    }
}
