/*
 * Cash-module parameters per org (app "cas"), read from the host's system-parameter service: one
 * parameter for a list of orgs, every parameter of each org, one parameter of one org (also of
 * another app, such as the draft module "cdm"), and reading a value as a flag or a number.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.AppMetadataCache;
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

    /** 指定应用的参数值: org id as text -> value, only the orgs that have it. */
    public static Map<String, Object> getSystemParamsByOrgIds(String appId, List<Long> orgIds, String key) {
        Map<String, Object> values = new HashMap<>();
        for (Long orgId : orgIds) {
            Object value = SystemParamServiceHelper.getAppParameter(appId, VIEW_TYPE, orgId, key);
            if (value != null) {
                values.put(String.valueOf(orgId), value);
            }
        }
        return values;
    }

    /** 组织的全部出纳参数: org id as text -> every parameter of that org. */
    public static Map<String, Map<String, Object>> getSystemParamsByOrgIds(List<Long> orgIds) {
        return loadBatchAppParameterByOrg(orgIds);
    }

    /** 批量加载组织参数: org id as text -> every parameter of that org. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(List<Long> orgIds) {
        Map<String, Map<String, Object>> values = new HashMap<>();
        for (Long orgId : orgIds) {
            values.put(String.valueOf(orgId), SystemParamServiceHelper.loadAppParameterFromCache(CAS_APP_ID, VIEW_TYPE, orgId));
        }
        return values;
    }

    /** 出纳参数（整数），未设置时为0 */
    public static int getParameterInteger(long orgId, String key) {
        return getInteger(SystemParamServiceHelper.getAppParameter(CAS_APP_ID, VIEW_TYPE, orgId, key));
    }

    /** 出纳参数（布尔） */
    public static boolean getParameterBoolean(long orgId, String key) {
        return getBoolean(SystemParamServiceHelper.getAppParameter(CAS_APP_ID, VIEW_TYPE, orgId, key));
    }

    /** 票据参数（布尔） */
    public static boolean getCdmParameterBoolean(long orgId, String key) {
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        return getBoolean(SystemParamServiceHelper.getAppParameter(appId, VIEW_TYPE, orgId, key));
    }

    /** 布尔参数: true, "true" or "1"; anything else, null included, is false. */
    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /** 整数参数: a number or its text; empty is 0. */
    public static int getInteger(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }
}
