/*
 * String helpers of the cash module: emptiness, keys joined from several values, and an id set
 * as an SQL "in" list.
 */
package kd.fi.cas.util;

import java.util.Set;
import java.util.stream.Collectors;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** 拼接组合键, 如 org-account-currency */
    public static String joinKeyString(String separator, Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /** id 集合转为 (1,2,3) */
    public static String setToString(Set<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"));
    }
}
