/*
 * Cash-module parameters per org (app "cas"), read from the host's system-parameter service: one
 * parameter for a list of orgs (also as text), every parameter of each org (also with the defaults of
 * sysparam-default.properties for what an org has not set), and the value rules: flags, integers,
 * multi-select sets and the booking mode cs105 (1 bill booking, 2 voucher booking, 3 mixed bill +
 * voucher + manual); one parameter of one org, also of the draft module ("cdm"), a flag of an
 * org's parameter map, and the app's own custom parameters, which belong to no org.
 */
package kd.fi.cas.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParameterHelper {

    /** 出纳应用 */
    public static final String CAS_APP_ID = "cas";

    private static final String VIEW_TYPE = "08";

    /** cs105: 单据登账 / 凭证登账 / 混合登账 */
    public static final String BOOK_BY_BILL = "1";
    public static final String BOOK_BY_VOUCHER = "2";
    public static final String BOOK_BY_MIX = "3";

    private static final Map<String, Object> DEFAULTS = loadDefaults();

    private static Map<String, Object> loadDefaults() {
        Properties props = new Properties();
        try (InputStream in = SystemParameterHelper.class.getResourceAsStream("sysparam-default.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Object> out = new HashMap<>();
        props.forEach((k, v) -> out.put((String) k, "true".equals(v) || "false".equals(v) ? Boolean.valueOf((String) v) : v));
        return out;
    }

    /** 组织id(字符串) -> 该组织的全部出纳参数, 未设置的取默认值 */
    public static Map<String, Map<String, Object>> getSystemParamsByOrgIds(List<Long> orgIds) {
        Map<String, Map<String, Object>> out = new HashMap<>();
        loadBatchAppParameterByOrg(orgIds).forEach((orgId, set) -> {
            Map<String, Object> params = new HashMap<>(DEFAULTS);
            set.forEach((k, v) -> {
                if (v != null) {
                    params.put(k, v);
                }
            });
            out.put(orgId, params);
        });
        return out;
    }

    /** 参数值: org id as text -> value of the parameter (null when the org has none). */
    public static Map<String, Object> getSystemParamsByOrgIds(List<Long> orgIds, String key) {
        Map<String, Object> values = new HashMap<>();
        for (Long orgId : orgIds) {
            values.put(String.valueOf(orgId), SystemParamServiceHelper.getAppParameter(CAS_APP_ID, VIEW_TYPE, orgId, key));
        }
        return values;
    }

    /** 指定应用的一个参数: org id as text -> value, orgs without the parameter left out. */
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

    /** 批量加载组织参数: org id as text -> every parameter of that org. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrg(List<Long> orgIds) {
        Map<String, Map<String, Object>> values = new HashMap<>();
        for (Long orgId : orgIds) {
            values.put(String.valueOf(orgId), SystemParamServiceHelper.loadAppParameterFromCache(CAS_APP_ID, VIEW_TYPE, orgId));
        }
        return values;
    }

    /** 一个参数的文本值: org id as text -> value, defaults for what an org has not set ("null" when none). */
    public static Map<String, String> getBatchParameterString(List<Long> orgIds, String key) {
        Map<String, String> out = new HashMap<>();
        getSystemParamsByOrgIds(orgIds).forEach((orgId, params) -> out.put(orgId, String.valueOf(params.get(key))));
        return out;
    }

    /** 出纳应用的自定义参数 (不分组织, 记在组织 0 下), 未设置时为 null */
    public static String getAppCustomParameter(String key) {
        Object value = SystemParamServiceHelper.getAppParameter(CAS_APP_ID, VIEW_TYPE, 0L, key);
        return value == null ? null : value.toString();
    }

    /** 参数集中的布尔参数 (an org's parameters, key -> value); a missing key is false. */
    public static boolean getBoolean(Map<String, Object> params, String key) {
        return params != null && getBoolean(params.get(key));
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

    /** 组织的布尔参数, 未设置时为 false */
    public static boolean getParameterBoolean(Long orgId, String key) {
        return getBoolean(getCASParamByOrgIds(orgId, key));
    }

    /** 组织的整数参数, 未设置时取默认值, 没有默认值时为 0 */
    public static int getParameterInteger(long orgId, String key) {
        return getInteger(getSystemParamsByOrgIds(Arrays.asList(orgId)).get(String.valueOf(orgId)).get(key));
    }

    /** 单据是否记日记账: 单据登账或混合登账 */
    public static boolean isBillBookJournal(long orgId) {
        Object cs105 = getSystemParamsByOrgIds(Arrays.asList(orgId)).get(String.valueOf(orgId)).get("cs105");
        return isBillBookJournalVal(cs105) || isVoucherMixBookJournalVal(cs105);
    }

    /** 票据参数（布尔）, 未设置时为 false */
    public static boolean getCdmParameterBoolean(long orgId, String key) {
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        return getBoolean(SystemParamServiceHelper.getAppParameter(appId, VIEW_TYPE, orgId, key));
    }

    public static boolean isBillBookJournalVal(Object cs105) {
        return BOOK_BY_BILL.equals(String.valueOf(cs105));
    }

    public static boolean isVoucherBookJournalVal(Object cs105) {
        return BOOK_BY_VOUCHER.equals(String.valueOf(cs105));
    }

    public static boolean isVoucherMixBookJournalVal(Object cs105) {
        return BOOK_BY_MIX.equals(String.valueOf(cs105));
    }

    public static int getInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    /** 多选下拉的值 ",a,b," 拆为集合 */
    public static Set<String> getComboxs(Object value) {
        if (value == null) {
            return new HashSet<>();
        }
        return Arrays.stream(value.toString().split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }
}
