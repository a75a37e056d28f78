/*
 * Stand-in for the host platform's value rules: how the store, QFilter and DataSet expressions
 * compare and convert values (numbers of any type, references as their ids, booleans as 1 / 0,
 * dates, text).
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reduces each value to a plain form before converting or comparing it: an object or reference
 * becomes its id, and a character becomes text. When one side of cmp is unset, it is replaced by
 * blank text, 0 or false to match the other side, so cmp(null, 5) compares 0 with 5 and gives -1.
 * Here compare and like add SQL-style operators and LIKE patterns on top of cmp.
 */
public final class Values {

    private Values() {
    }

    /** A reference or an object stands for its id. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).getId();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    public static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    public static BigDecimal toDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Long toLong(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Boolean toBoolean(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static boolean equal(Object a, Object b) {
        Integer c = cmp(a, b);
        return c != null && c == 0;
    }

    /** Compares two values; null when either is null. */
    public static Integer cmp(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return null;
        }
        // An unset value reads as the column default of the other side's type, as the host's
        // database stores it: blank text, 0, false.
        a = a == null ? unset(b) : a;
        b = b == null ? unset(a) : b;
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof String && b instanceof String && ((String) a).trim().isEmpty() && ((String) b).trim().isEmpty()) {
            return 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object unset(Object other) {
        if (other instanceof String) {
            return "";
        }
        if (other instanceof Number) {
            return 0;
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** SQL-like comparison; an unset date or reference is unequal to any given one. */
    public static boolean compare(Object a, String op, Object b) {
        Integer c = cmp(a, b);
        switch (op) {
            case "=": case "==":
                return c != null && c == 0;
            case "!=": case "<>":
                return c == null ? plain(a) != plain(b) : c != 0;
            case "<":
                return c != null && c < 0;
            case "<=":
                return c != null && c <= 0;
            case ">":
                return c != null && c > 0;
            case ">=":
                return c != null && c >= 0;
            default:
                throw new IllegalArgumentException("operator not supported by the stand-in: " + op);
        }
    }

    public static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    public static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
