/*
 * Shared pieces of the cross-tenant bill transfer: the tenant of the current login, whether a
 * tenant is the main tenant (a ctsy_tenant record with ismaintenant set) and the call of an open
 * API of another tenant, handed to the host's cross-tenant service ("ctsy").
 */
package kd.fi.cas.xnyos;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillTransXnyosCommon {

    /** 当前登录租户 */
    public static CtsyTenant getLoginTenant() {
        RequestContext rc = RequestContext.get();
        return new CtsyTenant(rc.getTenantId(), rc.getAccountId());
    }

    /** 是否主租户 */
    public static boolean isMainTenant(CtsyTenant tenant) {
        if (tenant == null) {
            return false;
        }
        QFilter filter = new QFilter("tenantid", "=", tenant.getTenantId()).and("ismaintenant", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("ctsy_tenant", new QFilter[]{filter});
    }

    /**
     * 调用租户的开放接口
     *
     * @return 接口返回结果，无返回时为空Map
     */
    public static Map<String, Object> invokeApiXnyos(CtsyTenant tenant, String apiUrl, Map<String, Object> param) {
        Map<String, Object> result = DispatchServiceHelper.invokeBizService("ctsy", tenant.getTenantId(), "openapi", apiUrl, param);
        return result == null ? new HashMap<>() : result;
    }
}
