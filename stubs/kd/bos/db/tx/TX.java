/*
 * Stand-in for the host platform's transactions over the stand-in store: required joins an open
 * transaction, requiresNew starts its own.
 */
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TX {

    public static TXHandle required() {
        return new TXHandle(Store.begin(true));
    }

    public static TXHandle required(String key) {
        return required();
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Store.begin(false));
    }

    public static TXHandle requiresNew(String key) {
        return requiresNew();
    }

    public static boolean inTX() {
        return Store.inTx();
    }
}
