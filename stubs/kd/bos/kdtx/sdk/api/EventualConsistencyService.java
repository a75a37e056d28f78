/*
 * Stand-in for the host platform's eventual-consistency service: a branch the host runs with its
 * registered parameter once the registering transaction has committed.
 */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object input, Object o) throws Exception;
}
