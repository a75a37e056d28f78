/*
 * Emptiness checks shared by the module: null, blank text, empty collections, maps and arrays,
 * and zero amounts or ids count as empty.
 */
package kd.fi.cas.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    /**
     * Only the listed types can count as empty. Text is trimmed, so "  " is empty. A BigDecimal is
     * empty at any scale (0.00 included) through signum. Only Long and Integer zero are empty, so
     * a Short or Double 0 is not. Any other object gives false.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Arrays of any component type, primitive ones included, are measured through reflection.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof BigDecimal) {
            return ((BigDecimal) obj).signum() == 0;
        }
        if (obj instanceof Long || obj instanceof Integer) {
            return ((Number) obj).longValue() == 0L;
        }
        return false;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean isBlank(String str) {
        // Unlike isEmpty, this takes only strings and has no zero-number rule.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
