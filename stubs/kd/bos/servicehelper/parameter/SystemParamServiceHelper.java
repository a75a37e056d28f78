/*
 * Stand-in for the host platform's application parameter service: an application's parameters
 * for an org are a record of "bos_appparameter" in the stand-in store (appid, org, and one field
 * per parameter key); a key the record does not set is absent.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Values;

public class SystemParamServiceHelper {

    public static final String ENTITY = "bos_appparameter";

    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        return getAppParameters(appId, viewType, orgId).get(key);
    }

    /** All parameters the application has for the org. */
    public static Map<String, Object> getAppParameters(String appId, String viewType, Long orgId) {
        Map<String, Object> out = new HashMap<>();
        QFilter filter = new QFilter("appid", "=", appId).and("org", "=", orgId);
        for (DynamicObject record : Query.find(ENTITY, filter.toArray())) {
            record.rawValues().forEach((k, v) -> {
                if (!"id".equals(k) && !"appid".equals(k) && !"org".equals(k)) {
                    out.put(k, Values.plain(v));
                }
            });
        }
        return out;
    }
}
