/*
 * 互联互通异步同步的最终一致性分支：registered by BillTransECRegister, it pushes the bills into the
 * bill's tenant and runs the receiver's operations there, as the synchronous transfer does.
 */
package kd.fi.cas.business.service;

import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.fi.cas.business.xnyos.service.EC.BillTransCtPushService;
import kd.fi.cas.business.xnyos.service.EC.BillTransOperateService;
import kd.fi.cas.xnyos.entity.BillTransSetApiEntity;
import kd.fi.cas.xnyos.entity.BillTransSetPointEntity;

public class BillTransXnyosTxService extends EventualConsistencyService {

    @Override
    @SuppressWarnings("unchecked")
    public DtxResponse execute(Object input, Object o) throws Exception {
        // The input must be a Map carrying tenant_login, tenant_bill, billType, srcIds, ruleId,
        // pushPoints and ops; any other input type fails here with a ClassCastException, and a
        // missing key becomes null.
        Map<String, Object> param = (Map<String, Object>) input;
        CtsyTenant tenant_login = (CtsyTenant) param.get("tenant_login");
        CtsyTenant tenant_bill = (CtsyTenant) param.get("tenant_bill");
        String billType = (String) param.get("billType");
        List<Long> srcIds = (List<Long>) param.get("srcIds");
        // The bills are pushed first, so they exist in the bill's tenant before the receiver's
        // operations run there.
        BillTransCtPushService.getInstance().ctPush(tenant_login, tenant_bill, billType, srcIds,
                (String) param.get("ruleId"), (List<BillTransSetPointEntity>) param.get("pushPoints"), "push-async.");
        // The operations reuse the same tenants, bill type and source ids as the push, with the
        // operation list from ops.
        BillTransOperateService.getInstance().ctOpApi(tenant_login, tenant_bill, billType, srcIds,
                (List<BillTransSetApiEntity>) param.get("ops"), "doapi-async.");
        // A failure of either call propagates out of execute as an exception; success returns null
        // rather than a DtxResponse.
        return null;
    }
}
