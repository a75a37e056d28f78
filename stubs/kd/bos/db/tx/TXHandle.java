/*
 * Stand-in for the host platform's transaction handle: close commits, or undoes the store writes
 * made inside it once markRollback was called.
 */
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {

    private final Store.Frame frame;

    TXHandle(Store.Frame frame) {
        this.frame = frame;
    }

    public void markRollback() {
        Store.markRollback(frame);
    }

    public void commit() {
        Store.end(frame);
    }

    @Override
    public void close() {
        Store.end(frame);
    }
}
