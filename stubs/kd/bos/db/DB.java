/*
 * Stand-in for the host platform's database access: id generation for the stand-in store.
 */
package kd.bos.db;

import kd.bos.standin.Store;

public class DB {

    /** Runs a raw statement on the stand-in store (see kd.bos.standin.Sql for the shapes). */
    public static int execute(DBRoute route, String sql, Object[] params) {
        return kd.bos.standin.Sql.execute(sql, params);
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static String genStringId(String seed) {
        return Long.toString(Store.nextId(), 36).toUpperCase();
    }
}
