/*
 * Stand-in for the host platform's eventual-consistency session. register records the branch and
 * runs the service when the outermost transaction commits (at once when there is none). A service
 * of this module (cloud fi, app cas) is its class of that name in kd.fi.cas.business.service, as
 * the module's services are placed; any other runs the handler registered for
 * cloud / app / service / "execute" (kd.bos.standin.Registry), or nothing. A failing branch is
 * logged and recorded as "ec/failed".
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;
import java.util.function.Function;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

public class ECGlobalSession {

    private static final Log log = LogFactory.getLog(ECGlobalSession.class);

    public static void begin(String name, DBRoute route, boolean async) {
        Registry.record("ec/begin", name, route == null ? null : route.getRouteKey(), async);
    }

    public static void setBusinessType(String businessType) {
        Registry.record("ec/businessType", businessType);
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        Registry.record("ec/businessInfo", businessInfo);
    }

    public static void setAsync(boolean async) {
        Registry.record("ec/async", async);
    }

    public static void register(String cloud, String app, String service, Object param, String entity, String info) {
        Registry.record("ec/register", cloud, app, service, param, entity, info);
        Store.afterCommit(() -> {
            try {
                if ("fi".equals(cloud) && "cas".equals(app)) {
                    EventualConsistencyService ec = (EventualConsistencyService) Class
                            .forName("kd.fi.cas.business.service." + service).getDeclaredConstructor().newInstance();
                    ec.execute(param, null);
                } else {
                    Function<Object[], Object> handler = Registry.service(cloud, app, service, "execute");
                    if (handler != null) {
                        handler.apply(new Object[]{param});
                    }
                }
            } catch (Exception e) {
                log.error("ec branch {} failed", service, e);
                Registry.record("ec/failed", service, e);
            }
        });
    }
}
