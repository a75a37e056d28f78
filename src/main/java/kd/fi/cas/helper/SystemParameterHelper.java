/*
 * Cash-module parameters per org (app "cas"), read from the host's system-parameter service: one
 * parameter for a list of orgs, every parameter of each org, one parameter of one org, and reading
 * a value as a flag.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParameterHelper {

    /** 出纳应用 */
    public static final String CAS_APP_ID = "cas";

    private static final String VIEW_TYPE = "08";

    /** 参数值: org id as text -> value of the parameter (null when the org has none). */
    public static Map<String, Object> getSystemParamsByOrgIds(List<Long> orgIds, String key) {
        Map<String, Object> values = new HashMap<>();
        for (Long orgId : orgIds) {
            values.put(String.valueOf(orgId), SystemParamServiceHelper.getAppParameter(CAS_APP_ID, VIEW_TYPE, orgId, key));
        }
        return values;
    }

    /** 批量加载组织参数: org id as text -> every parameter of that org. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(List<Long> orgIds) {
        Map<String, Map<String, Object>> values = new HashMap<>();
        for (Long orgId : orgIds) {
            values.put(String.valueOf(orgId), SystemParamServiceHelper.loadAppParameterFromCache(CAS_APP_ID, VIEW_TYPE, orgId));
        }
        return values;
    }

    /** 布尔参数: true, "true" or "1"; anything else, null included, is false. */
    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /** 组织的出纳参数值, null when the org has none. */
    public static Object getCASParamByOrgIds(Long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(CAS_APP_ID, VIEW_TYPE, orgId, key);
    }
}
