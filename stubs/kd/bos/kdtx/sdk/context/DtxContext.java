/*
 * Stand-in for the host platform's distributed-transaction context: the global session that the
 * current transaction has begun, or null.
 */
package kd.bos.kdtx.sdk.context;

import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DtxContext {

    public static ECSession getDtxSession() {
        return ECGlobalSession.current();
    }
}
