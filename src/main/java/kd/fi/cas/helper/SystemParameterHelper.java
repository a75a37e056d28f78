/*
 * Cash-management parameters of orgs (application "cas", org view "08"): read per org in one
 * batch, with the defaults of sysparam-default.properties filling what an org has not set, and
 * the value rules of the parameters: the booking mode cs105 (1 bill booking, 2 voucher booking,
 * 3 mixed bill + voucher + manual), booleans, integers and multi-select sets.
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

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParameterHelper {

    private static final String APP_ID = "cas";
    private static final String ORG_VIEW = "08";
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

    /** 组织id(字符串) -> 该组织的全部出纳参数 */
    public static Map<String, Map<String, Object>> getSystemParamsByOrgIds(List<Long> orgIds) {
        Map<String, Map<String, Object>> out = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> params = new HashMap<>(DEFAULTS);
            params.putAll(SystemParamServiceHelper.getAppParameters(APP_ID, ORG_VIEW, orgId));
            out.put(String.valueOf(orgId), params);
        }
        return out;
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

    public static boolean getBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && "true".equalsIgnoreCase(value.toString().trim());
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
