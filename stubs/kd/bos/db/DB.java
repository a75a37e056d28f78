/*
 * Stand-in for the host platform's database access: id generation for the stand-in store.
 */
package kd.bos.db;

import kd.bos.standin.Store;

public class DB {

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    /** A new id for a record of the table named by the alias (one sequence in the stand-in). */
    public static long genLongId(String tableAlias) {
        return Store.nextId();
    }

    public static String genStringId(String seed) {
        return Long.toString(Store.nextId(), 36).toUpperCase();
    }
}
