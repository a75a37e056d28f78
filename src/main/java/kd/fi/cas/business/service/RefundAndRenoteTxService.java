/*
 * A deprecated eventual-consistency service whose execute does nothing and always returns null.
 */
package kd.fi.cas.business.service;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;

@Deprecated
public class RefundAndRenoteTxService extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object context) throws Exception {
        return null;
    }
}
