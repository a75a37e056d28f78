/*
 * Stand-in for the host platform's eventual-consistency service: a branch registered through
 * ECGlobalSession is run by calling execute with the registered parameter.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object context) throws Exception;
}
