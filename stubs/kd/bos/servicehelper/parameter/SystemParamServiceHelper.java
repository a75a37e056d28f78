/*
 * Stand-in for the host platform's system-parameter service. The parameters of an app for an org
 * are stand-in store records of bos_sysparameter (appid, orgid, key, value), one per parameter;
 * a parameter that has none reads as null, as an unset parameter does on the host.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class SystemParamServiceHelper {

    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        QFilter filter = new QFilter("appid", "=", appId).and("orgid", "=", orgId).and("key", "=", key);
        List<DynamicObject> found = Query.find("bos_sysparameter", new QFilter[]{filter});
        return found.isEmpty() ? null : found.get(0).get("value");
    }

    /** Every parameter of the app for the org: key -> value. */
    public static Map<String, Object> loadAppParameterFromCache(String appId, String viewType, Long orgId) {
        Map<String, Object> out = new HashMap<>();
        QFilter filter = new QFilter("appid", "=", appId).and("orgid", "=", orgId);
        for (DynamicObject param : Query.find("bos_sysparameter", new QFilter[]{filter})) {
            out.put(param.getString("key"), param.get("value"));
        }
        return out;
    }
}
