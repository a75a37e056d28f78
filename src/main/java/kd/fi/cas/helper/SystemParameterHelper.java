/*
 * Reads the org parameters of the cash module (and of the draft module) through the host's
 * system-parameter service: one parameter of one org, or one parameter for many orgs keyed by the
 * org id as text, and converts the values to boolean / int.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParameterHelper {

    /** 组织参数的视图类型 */
    private static final String ORG_VIEW_TYPE = "08";

    private static Object getParameter(String appNumber, long orgId, String key) {
        String appId = AppMetadataCache.getAppInfo(appNumber).getId();
        return SystemParamServiceHelper.getAppParameter(appId, ORG_VIEW_TYPE, orgId, key);
    }

    public static int getParameterInteger(long orgId, String key) {
        return getInteger(getParameter("cas", orgId, key));
    }

    /** 出纳参数：按组织批量取值，key 为组织id字符串 */
    public static Map<String, Map<String, Object>> getSystemParamsByOrgIds(List<Long> orgIds) {
        Map<String, Map<String, Object>> out = new HashMap<>(orgIds.size());
        String appId = AppMetadataCache.getAppInfo("cas").getId();
        for (Long orgId : orgIds) {
            Map<String, Object> params = SystemParamServiceHelper.getAppParameters(appId, ORG_VIEW_TYPE, orgId);
            if (!params.isEmpty()) {
                out.put(String.valueOf(orgId), params);
            }
        }
        return out;
    }

    /** 指定应用的一个参数：按组织批量取值，key 为组织id字符串 */
    public static Map<String, Object> getSystemParamsByOrgIds(String appId, List<Long> orgIds, String key) {
        Map<String, Object> out = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Object value = SystemParamServiceHelper.getAppParameter(appId, ORG_VIEW_TYPE, orgId, key);
            if (value != null) {
                out.put(String.valueOf(orgId), value);
            }
        }
        return out;
    }

    /** 票据参数 */
    public static boolean getCdmParameterBoolean(long orgId, String key) {
        return getBoolean(getParameter("cdm", orgId, key));
    }

    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static int getInteger(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }
}
